/*
 * Runs as the Bukkit plugin entry point: it saves the default config, builds a DiscordBot from it,
 * starts that bot on its own thread and binds the wldc command to this class. The reload
 * subcommand stops the current bot, rereads the config and starts a new bot the same way.
 * Disabling the plugin shuts the bot down.
 */
package xyz.privalia.wldc;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.privalia.wldc.discord.DiscordBot;

public final class Wldc extends JavaPlugin {
    private DiscordBot discordBot;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Construction builds the JDA client, but start() blocks until it is ready, so start()
        // runs on a separate thread instead of holding up the server.
        discordBot = new DiscordBot(getConfig());
        System.out.println("WLDC bot started | Made by examplecoder");
        
        // Start Discord bot in a separate thread
        new Thread(() -> discordBot.start(), "DiscordBot-Thread").start();
        getCommand("wldc").setExecutor(this);
    }

    @Override
    public void onDisable() {
        if (discordBot != null) {
            discordBot.stop();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("wldc")) {
            return false;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("wldc.reload")) {
                sender.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }

            // Reload configuration and restart bot
            if (discordBot != null) {
                discordBot.stop();
            }
            
            reloadConfig();
            discordBot = new DiscordBot(getConfig());
            new Thread(() -> discordBot.start(), "DiscordBot-Thread").start();
            
            sender.sendMessage("§aWLDC configuration reloaded successfully!");
            return true;
        }

        // Reached for no arguments, extra arguments or any word other than reload, in any letter
        // case.
        sender.sendMessage("§cUsage: /wldc reload");
        return true;
    }
}
