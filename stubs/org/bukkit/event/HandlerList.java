// Stand-in of the Bukkit API: the stand-in's PluginManager finds handlers itself.
package org.bukkit.event;

public class HandlerList {
}
