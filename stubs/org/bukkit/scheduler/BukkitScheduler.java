// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    // Runs the task on the server thread at its next turn.
    void runTask(Plugin plugin, Runnable task);
}
