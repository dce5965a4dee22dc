/*
 * Carries the raw request head from the server to each handler, which fills in a message or an
 * image and, for an image, its content type. case404 is static, so one page serves every request
 * and setCase404 replaces it for all later events.
 */
package net.webbukkit;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

// One HTTP request: the server fires it and answers with the message, else the image with its
// content type, else 404 with the 404 page.
public class HTTPRequestEvent extends Event {
	
	private static final HandlerList handlers = new HandlerList();
	
	private static String case404 = "<!DOCTYPE html><html><body><h1>404 Not Found</h1><p>The requested page does not exist.</p></body></html>";
	
	private final String request;
	private String message;
	private byte[] image;
	/**
	 * Defaults to text/html; the stub server reads it only when an image is answered, and sends a
	 * message as text/html regardless.
	 */
	private String contentType = "text/html";
	
	public HTTPRequestEvent(String request){
		this.request = request;
	}
	
	public String getRequest(){
		return request;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public byte[] getImage(){
		return image;
	}
	
	public void setImage(byte[] image){
		this.image = image;
	}
	
	public String getContentType(){
		return contentType;
	}
	
	public void setContentType(String contentType){
		this.contentType = contentType;
	}
	
	public static String getCase404(){
		return case404;
	}
	
	public static void setCase404(String page){
		case404 = page;
	}
	
	@Override
	public HandlerList getHandlers(){
		return handlers;
	}
	
	public static HandlerList getHandlerList(){
		return handlers;
	}
	
}
