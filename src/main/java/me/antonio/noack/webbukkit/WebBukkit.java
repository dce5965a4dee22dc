/*
 * Serves files from the plugin's data folder in answer to HTTP request events. onEnable registers
 * the listener, writes a default config.txt and 404.html when they are absent, and reads the
 * logging and PHP-basics flags. onHTTPRequest takes the path from the request line, strips a
 * download marker and the query string, percent-decodes the path, and falls back to index.php and
 * then index.html for directories. Only files whose canonical path lies under the data folder are
 * served: PHP files are run through a Quercus engine with generated variable arrays prepended, and
 * other files are sent as raw bytes.
 */
package me.antonio.noack.webbukkit;

import com.caucho.quercus.script.QuercusScriptEngine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.webbukkit.HTTPRequestEvent;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class WebBukkit extends JavaPlugin implements Listener {
	
	/**
	 * sites counts PHP and HTML pages served; files counts requests and stays -1 until the first
	 * one arrives.
	 */
	static int sites = 0;
	
	static int files = -1;
	
	/**
	 * Recurses through every file under f, reading one character at a time until the accumulated
	 * text ends with "ChannelPipeline", then prints that file's path.
	 */
	static void search(File f) throws IOException {
		if(f.isDirectory()){
			for(File f2:f.listFiles()){
				search(f2);
			}
			return;
		}
		FileReader read = new FileReader(f);
		String s = "";
		int i  = 0;
		while((i = read.read()) >= 0){
			s += (char)i;
			if(s.endsWith("ChannelPipeline")){
				System.out.println(f.getAbsolutePath());
				break;
			}
		}
		read.close();
	}
	
	public static void main(String[] args) throws IOException {
		search(new File("C:/Users/user/Desktop/Plugins/_Server/1.10/bukkit/x"));
	}
	
	/**
	 * Both flags stay false unless config.txt sets them: out enables logging of missing files,
	 * basics enables the $_REQUEST/$_SERVER prelude.
	 */
	boolean out;
	boolean basics;
	
	String logMissing = "logMissingPages";
	String phpBasics = "use_PHP_basics";
	String prefix = "[UniportWebserver] ";
	
	public void onEnable(){
		getServer().getPluginManager().registerEvents(this, this);
		File f = getDataFolder();
		if(!f.exists()){
			f.mkdirs();
		}
		File con = new File(f, "config.txt");
		if(!con.exists()) try{
			FileWriter write = new FileWriter(con);
			write.write(logMissing + ": true\n" + phpBasics +  ": true");
			write.flush();
			write.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		try {
			// config.txt is parsed as "key: value" YAML lines, so a missing key leaves the
			// matching flag false.
			getConfig().load(con);
			if(getConfig().isSet(logMissing)) {
				out = getConfig().getBoolean(logMissing);
				System.out.println(prefix + "Set " + logMissing + " to " + out + ".");
			}
			if(getConfig().isSet(phpBasics)) {
				basics = getConfig().getBoolean(phpBasics);
				System.out.println(prefix + "Set " + phpBasics + " to " + basics + ".");
			}
		} catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
		}
		// f is reused here, so 404.html lives inside the data folder.
		f = new File(f, "404.html");
		if(f.exists()){
			try {
				String r = "";
				BufferedReader read = new BufferedReader(new FileReader(f));
				String s = read.readLine();
				while(s != null){
					r += s + "\n";
					s = read.readLine();
				}
				read.close();
				// The page is rebuilt line by line with "\n" endings before being handed over as
				// the 404 body.
				HTTPRequestEvent.setCase404(r);
				System.out.println(prefix + "Loaded 404.html");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try{
				FileWriter write = new FileWriter(f);
				write.write(HTTPRequestEvent.getCase404());
				write.flush();
				write.close();
				System.out.println(prefix + "Wrote default 404.html");
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		try {
			new MetricsLite(this).start();
		} catch (IOException e) {
			System.out.println(prefix + "Couldn't sent metrics :(");
		}
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		// Only the console or an operator gets the help text; true is returned in every case, so
		// Bukkit never prints a usage message.
		if(label.equalsIgnoreCase("webbukkit")) if(!(sender instanceof Player) || ((Player)sender).isOp()) {
			sender.sendMessage(prefix + "[Issue:How to solve]\n"
					+ "Error + Website offline:put 'net'-folder from download.zip into your jar\n"
					+ "Error + Website online:files >256kB should be splitted/uploaded elsewhere\n"
					+ "PHP-Error:Use Quercus/Java-Syntax\n"
					+ "Want to support? Paypal: donate@mail.example");
		}
		return true;
	}
	
	/**
	 * Maps '0'-'9' to 0-9 and letters of either case from 10 upward, so 'f' and 'F' both give 15;
	 * any other character gives 0.
	 */
	int charToHex(char c){
		if(c >= '0' && c <= '9') return c-'0';
		if(c >= 'A' && c <= 'Z') return c-'A'+10;
		if(c >= 'a' && c <= 'z') return c-'a'+10;
		return 0;
	}
	
	// decodes %XX escapes; the bytes are read as UTF-8, so a character sent as several bytes stays whole
	String decode(String req){
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		byte[] d = req.getBytes(StandardCharsets.UTF_8);
		for(int i=0;i<d.length;i++){
			// Two bytes must follow the '%', so a trailing "%4" is copied unchanged. For "a%20b",
			// the digits 2 and 0 give 2*16+0 = 32, a space.
			if(d[i] == '%' && i < d.length-2){
				int a = charToHex((char)d[++i]);
				int b = charToHex((char)d[++i]);
				decoded.write(a*16+b);
			} else {
				decoded.write(d[i]);
			}
		}
		return new String(decoded.toByteArray(), StandardCharsets.UTF_8);
	}
	
	@EventHandler
	public void onHTTPRequest(HTTPRequestEvent event){
		if(files == -1){
			files = 1;
		} else files++;
		// Takes the second space-separated token of the request line, e.g. "GET /x.php?a=1
		// HTTP/1.1" gives "/x.php?a=1".
		String req = event.getRequest().split(" ")[1];
		boolean download = false;
		if(req.endsWith("?download") || req.endsWith("?download=true") || req.endsWith("?download=1")){
			// indexOf finds the first '?', so "/f.zip?x=1?download" becomes "/f.zip" and x=1 is
			// dropped too.
			req = req.substring(0, req.indexOf('?'));
			download = true;
		}
		String para = "";
		if(req.contains("?")){
			int i  = req.indexOf('?');
			para = req.substring(i+1);
			req = req.substring(0, i);
		}
		// Decoding happens after the query split, so an encoded %3F stays part of the file name.
		req = decode(req);
		File f = new File(getDataFolder(), req);
		if(f.isDirectory()){
			File dir = f;
			f = new File(dir, "index.php");
			if(!f.exists()){
				f = new File(dir, "index.html");
			}
		}
		// A decoded path that resolves outside the data folder fails this check and reaches the
		// missing-file log branch.
		if(isInside(getDataFolder(), f) && f.exists() && !f.isDirectory()){
			try{
				if(f.getName().endsWith(".php")){
					sites++;
					String source = "";
					BufferedReader read = new BufferedReader(new FileReader(f));
					String s = read.readLine();
					while(s != null){
						// Each line is prefixed with "\n", so the source starts with a newline
						// right after the prepended "?>".
						source += "\n" + s;
						s = read.readLine();
					}
					read.close();
					event.setMessage(php(source,event.getRequest(), para));
					return;
				} else {
					event.setImage(fromFile(f));
					if(download){
						event.setContentType("*/*\nContent-Disposition: attachment");
					} else if(f.getName().endsWith(".html") || f.getName().endsWith(".htm")){
						sites++;
					} else {
						event.setContentType("*/*");
					}
				}
			} catch(IOException e){
				e.printStackTrace();
			}
		} else if(out) System.out.println(prefix + "File not found: \"" + req + "\" '" + f.getAbsolutePath() + "'.");
	}

	public String php(String txt, String request, String parameter){
		QuercusScriptEngine e = new QuercusScriptEngine();
		HTMLWriter writer = new HTMLWriter();
		e.getContext().setWriter(writer);
		if(basics){
			// The prelude is a separate PHP block placed before the page, so the page's own code
			// already sees these arrays.
			txt = "<?php " + parameter(parameter) + basics(request) + "?>" + txt;
		} else {
			txt = "<?php " + parameter(parameter) + "?>" + txt;
		}
		try{
			e.eval(txt);
		} catch(Exception ev){
			System.out.println("[UniportWebserver/Resin/4.0.47]  | You should use the Quercus/Java methods instead | " + request.split(" ")[1]);
			ev.printStackTrace();
			return "<!DOCTYPE html><html><body><h1 style='color:#f00;'>This is an php error xD. Please inform your website admin about this. (see the server log)</h1></body></html>";
		}
		// On success, returns the text the writer collected from the script's output.
		return writer.ctx;
	}
	
	private static boolean isInside(File base, File f){
		try{
			String b = base.getCanonicalPath();
			String p = f.getCanonicalPath();
			// The separator is appended so that a sibling such as "/data/web2" does not count as
			// inside "/data/web".
			return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch(IOException e){
			return false;
		}
	}
	
	// escapes text for use inside a single-quoted PHP string
	private static String escape(String s){
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private String parameter(String args){
		String ret = "";
		// Both '?' and '&' separate pairs; pairs without '=' are dropped, and the value keeps any
		// later '='. Key and value are decoded after the split. The same array becomes $_GET and $_POST.
		for(String s:args.split("[?&]")){
			if(s.contains("=")){
				// Splitting at the first '=' means "a=b=c" gives key "a" and value "b=c".
				String key = escape(decode(s.substring(0, s.indexOf('='))));
				String value = escape(decode(s.substring(s.indexOf('=') + 1)));
				if(ret.length() == 0){
					ret = "'" + key + "'=>'" + value + "'";
				} else ret += ", '" + key + "'=>'" + value + "'";
			}
		}
		return "$_GET=array(" + ret + ");$_POST=array(" + ret + ");";
	}
	
	public static final String basics(String request){
		String req = "";
		String[] r = request.split("[\n]");
		for(int i=1;i<r.length;i++){
			if(r[i].contains(": ")){ 
				if(req.length() == 0){
					int c;
					req = "'" + escape(r[i].substring(0, c = r[i].indexOf(':'))) + "'=>'" + escape(r[i].substring(c + 1)) + "'";
				} else {
					int c;
					req += ", '" + escape(r[i].substring(0, c = r[i].indexOf(':'))) + "'=>'" + escape(r[i].substring(c + 1)) + "'";
				}
			}
		}
		// The request line's first word, the method, becomes REQUEST_METHOD.
		String method = escape(r[0].split(" ")[0]);
		// SERVER_IP is the server's configured address from Bukkit, inserted without escaping.
		return "$_REQUEST = array(" + req + ");" +
				"$_SERVER = array('REQUEST_METHOD'=>'" + method + "', 'SERVER_IP'=>'" + Bukkit.getServer().getIp() + "');";
	}
	
	public static byte[] fromFile(File file) throws IOException{
		ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            // Reads in 4096-byte chunks until read returns -1; both streams are closed in finally,
            // and errors from closing are ignored.
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }

            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return ous.toByteArray();
	}
	
}
