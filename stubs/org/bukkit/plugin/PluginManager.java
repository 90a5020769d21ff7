// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);
}
