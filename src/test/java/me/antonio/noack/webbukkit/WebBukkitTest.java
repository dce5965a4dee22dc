/*
 * Runs the plugin against the stub server in a fresh temporary folder per test: enable loads it,
 * data writes into its data folder, get sends a GET event through the plugin manager, and console
 * captures the printed output. Each test calls enable first because get reaches the plugin through
 * the static Bukkit server that enable sets. The 404 page is a static field, so its value carries
 * over between tests in one run.
 */
package me.antonio.noack.webbukkit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.webbukkit.HTTPRequestEvent;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebBukkitTest {
	
	@TempDir
	File server;
	
	interface Job {
		void run() throws Exception;
	}
	
	// what the job prints on the console
	static String console(Job job) throws Exception {
		// System.out is global, so the finally block restores it even when the job fails;
		// otherwise later output would land in this buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}
	
	WebBukkit enable() throws Exception {
		// Each call builds a new Server and plugin, so enabling again rereads config.txt and
		// 404.html.
		return (WebBukkit) Server.load(server);
	}
	
	File data(String name, String text) throws IOException {
		// This is the data folder only while plugin.yml names the plugin WebBukkit, since load
		// uses plugins/ plus that name.
		File f = new File(server, "plugins/WebBukkit/" + name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}
	
	static HTTPRequestEvent get(String path){
		// Request line and headers joined by newlines, the shape the stub server's listen builds
		// from a socket.
		HTTPRequestEvent event = new HTTPRequestEvent("GET " + path + " HTTP/1.1\nHost: localhost\nUser-Agent: tester");
		Bukkit.getServer().getPluginManager().callEvent(event);
		return event;
	}
	
	@Test
	void enableWritesAndAppliesConfig() throws Exception {
		String log = console(() -> assertTrue(enable().out && Bukkit.getServer() != null));
		assertTrue(log.contains("[UniportWebserver] Set logMissingPages to true.\n[UniportWebserver] Set use_PHP_basics to true."));
		data("config.txt", "logMissingPages: false");
		WebBukkit plugin = enable();
		assertFalse(plugin.out || plugin.basics);
		// Unreadable YAML must leave both settings off, the same as an explicit false.
		data("config.txt", "logMissingPages: [true");
		plugin = enable();
		assertFalse(plugin.out || plugin.basics);
	}
	
	@Test
	void missingPagesAnswer404() throws Exception {
		enable();
		assertEquals(HTTPRequestEvent.getCase404(), Files.readString(new File(server, "plugins/WebBukkit/404.html").toPath()));
		new File(server, "plugins/WebBukkit2").mkdirs();
		Files.writeString(new File(server, "plugins/x").toPath(), "x");
		Files.writeString(new File(server, "plugins/WebBukkit2/x").toPath(), "x");
		// A missing file, an escape into plugins, an escape into a sibling folder whose name
		// begins with WebBukkit, and the root without an index must each give no answer.
		for(String path:new String[]{"/missing", "/../x", "/../WebBukkit2/x", "/"}){
			String log = console(() -> {
				HTTPRequestEvent event = get(path);
				assertNull(event.getImage());
				assertNull(event.getMessage());
			});
			assertTrue(log.contains("File not found: \"" + path + "\""), log);
		}
		data("404.html", "<h1>gone</h1>");
		data("config.txt", "logMissingPages: false");
		assertTrue(console(this::enable).contains("Loaded 404.html"));
		// The loaded page ends with a newline although the file has none.
		assertEquals("<h1>gone</h1>\n", HTTPRequestEvent.getCase404());
		assertEquals("", console(() -> get("/missing")));
	}
	
	@Test
	void helpCommandOnlyForConsoleAndOperators() throws Exception {
		WebBukkit plugin = enable();
		// The console gets the help text, while foo is rejected by the stub server before reaching
		// the plugin.
		assertTrue(console(() -> Bukkit.getServer().command("webbukkit")).startsWith("[UniportWebserver] [Issue:How to solve]"));
		assertEquals("Unknown command: foo\n", console(() -> Bukkit.getServer().command("foo")));
		List<String> got = new ArrayList<>();
		Player player = new Player(){
			public boolean isOp(){
				return false;
			}
			public void sendMessage(String message){
				got.add(message);
			}
		};
		// A non-operator still gets true back but receives no message.
		assertTrue(plugin.onCommand(player, new Command(), "webbukkit", new String[0]));
		assertTrue(got.isEmpty());
	}
	
	@Test
	void staticFiles() throws Exception {
		enable();
		data("page.html", "<p>page</p>");
		data("a b\u00e9.txt", "notes");
		data("docs/index.html", "<h1>docs</h1>");
		HTTPRequestEvent event = get("/page.html");
		assertEquals("<p>page</p>", new String(event.getImage()));
		assertEquals("text/html", event.getContentType());
		event = get("/a%20b%C3%A9.txt");
		assertEquals("notes", new String(event.getImage()));
		assertEquals("*/*", event.getContentType());
		// A folder path ending in / serves index.html, and index.php takes over once present,
		// answering through the message.
		assertEquals("<h1>docs</h1>", new String(get("/docs/").getImage()));
		data("docs/index.php", "<?php echo 'php'; ?>");
		assertEquals("php", get("/docs/").getMessage());
	}
	
	@Test
	void downloadsAreAttachments() throws Exception {
		enable();
		data("notes.txt", "notes");
		for(String flag:new String[]{"download", "download=true", "download=1"}){
			HTTPRequestEvent event = get("/notes.txt?" + flag);
			assertEquals("notes", new String(event.getImage()));
			assertEquals("*/*\nContent-Disposition: attachment", event.getContentType());
		}
		assertEquals("*/*", get("/notes.txt?download=2").getContentType());
	}
	
	@Test
	void phpPagesGetRequest() throws Exception {
		enable();
		data("hello.php", "<p><?php echo $_GET['name'] . $_POST['x'] . '|' . $_SERVER['REQUEST_METHOD'] . '|' . $_SERVER['SERVER_IP'] . '|' . $_REQUEST['User-Agent']; ?></p>");
		// %26%3D%3F decode to &=?, the quote and backslash pass unchanged, x from the query also
		// fills $_POST, and the header value keeps the space after its colon.
		assertEquals("<p>O'Ann\\&=?\u00e91|GET|" + Bukkit.getServer().getIp() + "| tester</p>", get("/hello.php?name=O'Ann\\%26%3D%3F%C3%A9&x=1").getMessage());
	}
	
	@Test
	void phpErrorGivesErrorPage() throws Exception {
		enable();
		data("bad.php", "<?php echo ( ; ?>");
		// A PHP syntax error still answers with an error page, and the console names the path.
		String log = console(() -> assertTrue(get("/bad.php").getMessage().contains("This is an php error xD.")));
		assertTrue(log.contains("You should use the Quercus/Java methods instead | /bad.php"));
	}
	
	@Test
	void mainFindsChannelPipeline() throws Exception {
		// Where paths have no drive letters, this folder resolves relative to the working folder.
		File dir = new File("C:/Users/user/Desktop/Plugins/_Server/1.10/bukkit/x/sub");
		dir.mkdirs();
		Files.writeString(new File(dir, "hit.java").toPath(), "import io.netty.channel.ChannelPipeline;");
		Files.writeString(new File(dir, "miss.java").toPath(), "Channel Pipeline");
		assertEquals(new File(dir, "hit.java").getAbsolutePath() + "\n", console(() -> WebBukkit.main(new String[0])));
	}
	
}
