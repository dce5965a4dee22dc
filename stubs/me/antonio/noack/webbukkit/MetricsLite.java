// Stand-in of the plug-in statistics client: no statistics service can be reached here, so it sends nothing.
package me.antonio.noack.webbukkit;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class MetricsLite {
	
	public MetricsLite(JavaPlugin plugin){
	}
	
	public void start() throws IOException {
	}
	
}
