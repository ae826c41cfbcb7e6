// Stand-in for Bukkit's Event: what PluginManager.callEvent passes to listeners
package org.bukkit.event;

public abstract class Event {
}
