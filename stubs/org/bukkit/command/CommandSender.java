// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String name);

    void sendMessage(String message);
}
