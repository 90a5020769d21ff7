// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit;

import java.util.Set;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Set<OfflinePlayer> getWhitelistedPlayers();

    OfflinePlayer getOfflinePlayer(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
