// Stand-in of the Bukkit API: the server that loaded the plug-in.
package org.bukkit;

public final class Bukkit {
	
	static Server server;
	
	public static Server getServer(){
		return server;
	}
	
}
