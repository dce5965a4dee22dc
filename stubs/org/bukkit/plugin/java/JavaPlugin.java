// Stand-in of the Bukkit API: a plug-in as the stand-in server loads it.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public class JavaPlugin {
	
	private Server server;
	private File dataFolder;
	private final FileConfiguration config = new FileConfiguration();
	
	public final void init(Server server, File dataFolder){
		this.server = server;
		this.dataFolder = dataFolder;
	}
	
	public Server getServer(){
		return server;
	}
	
	public File getDataFolder(){
		return dataFolder;
	}
	
	/**
	 * Never loaded here; Bukkit's first call reads config.yml from the data folder.
	 */
	public FileConfiguration getConfig(){
		return config;
	}
	
	public void onEnable(){
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		return false;
	}
	
}
