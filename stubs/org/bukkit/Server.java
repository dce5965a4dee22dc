// Stand-in of the Bukkit server, not a rebuild of it. main, started in the server's folder, loads the
// plug-in that plugin.yml names, enables it and hands it the console's commands; like the web patch in
// the real server's network code, it turns each HTTP request on the port into an HTTPRequestEvent.
// Settings (system properties): server-ip (default 127.0.0.1) and server-port (default 8080).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import net.webbukkit.HTTPRequestEvent;

import org.bukkit.command.Command;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	
	private final PluginManager pluginManager = new PluginManager();
	private final String ip = System.getProperty("server-ip", "127.0.0.1");
	private JavaPlugin plugin;
	private Set<String> commands;
	
	public PluginManager getPluginManager(){
		return pluginManager;
	}
	
	public String getIp(){
		return ip;
	}
	
	@SuppressWarnings("unchecked")
	public static JavaPlugin load(File folder) throws ReflectiveOperationException {
		Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		Server server = Bukkit.server = new Server();
		// Only command names count; aliases listed in plugin.yml are not matched here, unlike
		// Bukkit.
		server.commands = ((Map<String, Object>) yml.get("commands")).keySet();
		server.plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
		server.plugin.init(server, new File(folder, "plugins/" + yml.get("name")));
		// Bukkit runs a plugin's onLoad before onEnable; this stub has no onLoad step.
		server.plugin.onEnable();
		return server.plugin;
	}
	
	public void command(String line){
		String[] words = line.trim().replaceFirst("^/", "").split(" +");
		if(commands.contains(words[0].toLowerCase())){
			// The sender only prints and Command is empty; Bukkit passes its console sender and
			// the plugin's PluginCommand.
			plugin.onCommand(System.out::println, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else System.out.println("Unknown command: " + words[0]);
	}
	
	private void listen(ServerSocket socket){
		while(true) try(Socket client = socket.accept()){
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			String head = in.readLine();
			if(head == null) continue;
			for(String line; (line = in.readLine()) != null && !line.isEmpty();) head += "\n" + line;
			HTTPRequestEvent event = new HTTPRequestEvent(head);
			pluginManager.callEvent(event);
			String status = "200 OK", type = "text/html";
			byte[] body;
			if(event.getMessage() != null){
				body = event.getMessage().getBytes(StandardCharsets.UTF_8);
			} else if(event.getImage() != null){
				body = event.getImage();
				type = event.getContentType();
			} else {
				status = "404 Not Found";
				body = HTTPRequestEvent.getCase404().getBytes(StandardCharsets.UTF_8);
			}
			OutputStream out = client.getOutputStream();
			out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		Server server = load(new File("").getAbsoluteFile()).getServer();
		ServerSocket socket = new ServerSocket(Integer.getInteger("server-port", 8080), 50, InetAddress.getByName(server.ip));
		new Thread(() -> server.listen(socket)).start();
		System.out.println("Listening on " + socket.getLocalSocketAddress());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = console.readLine()) != null;) server.command(line);
	}
	
}
