// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit.plugin;

import org.bukkit.command.CommandExecutor;

public interface Plugin extends CommandExecutor {
    void onEnable();

    void onDisable();
}
