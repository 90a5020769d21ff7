/*
 * Wraps a JDA client configured from the plugin config. The constructor builds the client with the
 * token, an activity status and optional REST and gateway endpoints. start() waits until the
 * client is ready, registers the whitelist slash command on one guild and attaches a
 * CommandHandler sharing the same config. start() must follow construction and blocks, so callers
 * run it on its own thread; stop() shuts the client down.
 */
package xyz.privalia.wldc.discord;

import java.util.Objects;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordBot {
    private final JDA jda;
    private final String guildId;
    private final FileConfiguration config;

    public DiscordBot(FileConfiguration config) {
        this.config = config;
        // Read once; if it is missing or names a guild the bot is not in, registerCommands returns
        // without registering anything.
        this.guildId = config.getString("discord.guild-id");
        
        // A missing token fails here with a NullPointerException before any client is built.
        JDABuilder builder = JDABuilder.createDefault(Objects.requireNonNull(config.getString("discord.token")));
        
        // Set bot status from config
        String statusType = config.getString("discord.status.type", "PLAYING");
        String statusText = config.getString("discord.status.text", "Minecraft");
        
        // valueOf is exact and case-sensitive, so "watching" in lower case or an unknown word
        // falls back to a PLAYING status with the same text, while WATCHING is used as given.
        try {
            Activity.ActivityType type = Activity.ActivityType.valueOf(statusType);
            builder.setActivity(Activity.of(type, statusText));
        } catch (IllegalArgumentException e) {
            // Default to PLAYING if invalid type is provided
            builder.setActivity(Activity.playing(statusText));
        }

        // Both empty by default, so JDA talks to Discord itself; set, they point the bot at another
        // Discord such as the stand-in. JDA asks the session controller, not REST, for the gateway.
        String apiUrl = config.getString("discord.api-url", "");
        String gatewayUrl = config.getString("discord.gateway-url", "");
        if (!apiUrl.isEmpty()) builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl));
        // The anonymous subclass overrides only getGateway; all other session handling comes from
        // ConcurrentSessionController.
        if (!gatewayUrl.isEmpty()) builder.setSessionController(new ConcurrentSessionController() {
            @Override
            public String getGateway() {
                return gatewayUrl;
            }
        });
        
        this.jda = builder.build();
    }

    public void start() {
        try {
            // Blocks until JDA has connected and loaded its guild cache, which getGuildById relies
            // on. If interrupted, the flag is restored and both setup steps are skipped, leaving
            // the bot with no command handler.
            jda.awaitReady();
            registerCommands();
            setupEventHandlers();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * updateCommands replaces this guild's whole command set with the one whitelist command.
     * MANAGE_SERVER only sets who sees it by default, so CommandHandler still checks each member's
     * permissions.
     */
    private void registerCommands() {
        Guild guild = jda.getGuildById(guildId);
        if (guild == null) return;

        // Register slash commands with restricted permissions
        guild.updateCommands().addCommands(
            Commands.slash("whitelist", "Manage server whitelist")
                .setDefaultPermissions(DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER))
                .addSubcommands(
                    new SubcommandData("add", "Add a player to the whitelist")
                        .addOption(OptionType.STRING, "player", "The player to whitelist", true),
                    new SubcommandData("remove", "Remove a player from the whitelist")
                        .addOption(OptionType.STRING, "player", "The player to remove from whitelist", true),
                    new SubcommandData("list", "List all whitelisted players"),
                    new SubcommandData("addadmin", "Add a Discord user as an admin")
                        .addOption(OptionType.USER, "user", "The user to add as admin", true),
                    new SubcommandData("removeadmin", "Remove a Discord user from admins")
                        .addOption(OptionType.USER, "user", "The user to remove from admins", true),
                    new SubcommandData("listadmins", "List all admin users"),
                    new SubcommandData("setgroup", "Set a Discord role as a whitelisted group")
                        .addOption(OptionType.ROLE, "role", "The role to add as a whitelisted group", true),
                    new SubcommandData("check", "Check if a player is whitelisted")
                        .addOption(OptionType.STRING, "player", "The player to check whitelist status", true)
                )
        ).queue();
    }

    private void setupEventHandlers() {
        // Each start() attaches its own handler, built on this bot's config object.
        jda.addEventListener(new CommandHandler(config));
    }

    public void stop() {
        if (jda != null) {
            jda.shutdown();
        }
    }
}
