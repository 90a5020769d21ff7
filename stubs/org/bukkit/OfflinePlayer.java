// Stand-in for the Bukkit API (not served on Maven Central): only the members this plug-in calls.
package org.bukkit;

public interface OfflinePlayer {
    String getName();

    void setWhitelisted(boolean value);
}
