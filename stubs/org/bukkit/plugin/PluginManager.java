// Stand-in of the Bukkit API: calls the @EventHandler methods of the registered listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	
	private final Map<Method, Listener> handlers = new LinkedHashMap<>();
	
	/**
	 * Ignores the plugin argument; Bukkit throws if that plugin is not enabled.
	 */
	public void registerEvents(Listener listener, JavaPlugin plugin){
		for(Method m:listener.getClass().getMethods()){
			if(m.isAnnotationPresent(EventHandler.class)) handlers.put(m, listener);
		}
	}
	
	public void callEvent(Event event){
		handlers.forEach((m, listener) -> {
			if(m.getParameterTypes()[0].isInstance(event)) try {
				m.invoke(listener, event);
			} catch(ReflectiveOperationException e){
				e.printStackTrace();
			}
		});
	}
	
}
