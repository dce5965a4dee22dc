package me.antonio.noack.webbukkit;

import java.io.Writer;

// Collects all that a PHP page writes; ctx is the page.
public class HTMLWriter extends Writer {
	
	String ctx = "";
	
	@Override
	public void write(char[] c, int off, int len){
		ctx += new String(c, off, len);
	}
	
	@Override
	public void flush(){
	}
	
	@Override
	public void close(){
	}
	
}
