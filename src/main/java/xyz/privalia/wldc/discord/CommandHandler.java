/*
 * Listens for the whitelist slash command and for whitelist buttons. Each subcommand is first
 * gated on Discord permissions, then acts either on the Minecraft whitelist or on the admin and
 * role lists held in the shared plugin configuration. Whitelist reads and writes are handed to the
 * Bukkit scheduler so they run on the server's main thread, and the reply is sent from inside that
 * task. The check subcommand replies with a status embed carrying an add or remove button whose ID
 * encodes the action and the player. Clicking that button flips the whitelist and redraws the same
 * message through updateCheckEmbed.
 */
package xyz.privalia.wldc.discord;

import java.awt.Color;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.components.buttons.Button;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;

public class CommandHandler extends ListenerAdapter {
    // Minecraft player names are at most 16 characters.
    private static final int MAX_NAME_LENGTH = 16;
    /**
     * Same object DiscordBot was built with; admin and role edits made here with set() are stored
     * in it, and later permission checks read them back from it.
     */
    private final FileConfiguration config;

    public CommandHandler(FileConfiguration config) {
        this.config = config;
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // Interactions for any other command name get no reply from this listener.
        if (!event.getName().equals("whitelist")) return;

        String subcommand = event.getSubcommandName();
        if (subcommand == null) {
            event.reply("Invalid command usage.").setEphemeral(true).queue();
            return;
        }

        Member member = event.getMember();
        if (member == null) {
            event.reply("This command can only be used in a server.").setEphemeral(true).queue();
            return;
        }

        // Allow anyone to check whitelist status
        if (!subcommand.equals("check")) {
            // Handle admin commands first
            switch (subcommand) {
                case "addadmin", "removeadmin", "listadmins", "setgroup" -> {
                    if (!member.hasPermission(Permission.ADMINISTRATOR)) {
                        event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
                        return;
                    }
                }
                case "add", "remove", "list" -> {
                    if (!hasWhitelistPermission(member)) {
                        event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
                        return;
                    }
                }
            }
        }

        // Handle commands
        switch (subcommand) {
            case "add" -> handleAddWhitelist(event);
            case "remove" -> handleRemoveWhitelist(event);
            case "list" -> handleListWhitelist(event);
            case "addadmin" -> handleAddAdmin(event);
            case "removeadmin" -> handleRemoveAdmin(event);
            case "listadmins" -> handleListAdmins(event);
            case "setgroup" -> handleSetGroup(event);
            case "check" -> handleCheckWhitelist(event);
            default -> event.reply("Unknown subcommand.").setEphemeral(true).queue();
        }
    }

    /**
     * Grants access when the member's user ID is in admins or any of the member's role IDs is in
     * whitelisted-groups; both lists hold Discord IDs as strings. A member with ADMINISTRATOR but
     * in neither list is refused here.
     */
    private boolean hasWhitelistPermission(Member member) {
        // Check if user is an admin
        List<String> admins = config.getStringList("admins");
        if (admins.contains(member.getId())) return true;

        // Check if user has a whitelisted role
        List<String> whitelistedGroups = config.getStringList("whitelisted-groups");
        return member.getRoles().stream()
            .anyMatch(role -> whitelistedGroups.contains(role.getId()));
    }

    /**
     * Validates the name on the calling thread, then checks and edits the whitelist inside a
     * scheduler task; the reply is sent from that task, so it goes out only once the main thread
     * has run it.
     */
    private void handleAddWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        
        String player = playerOption.getAsString();
        // A name longer than Minecraft allows would overflow the reply embed and go unanswered.
        if (player.isEmpty() || player.length() > MAX_NAME_LENGTH) {
            event.reply("Please provide a valid player name.").setEphemeral(true).queue();
            return;
        }

        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            // Matching is case-insensitive, so adding Steve while steve is listed gives the
            // already-whitelisted error.
            if (Bukkit.getServer().getWhitelistedPlayers().stream()
                    .anyMatch(p -> p.getName().equalsIgnoreCase(player))) {
                // Error replies are ephemeral, seen only by the invoker, while the success reply
                // is visible to the channel.
                event.replyEmbeds(EmbedUtils.createErrorEmbed(
                    config.getString("messages.whitelist.already-whitelisted")
                        .replace("{player}", player)
                )).setEphemeral(true).queue();
                return;
            }

            Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(true);
            
            event.replyEmbeds(EmbedUtils.createSuccessEmbed(
                config.getString("messages.whitelist.add-success")
                    .replace("{player}", player)
            )).queue();
        });
    }

    /**
     * Mirror of add: the case-insensitive check must find the name, or the not-whitelisted error
     * is sent and nothing changes.
     */
    private void handleRemoveWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        
        String player = playerOption.getAsString();
        // A name longer than Minecraft allows would overflow the reply embed and go unanswered.
        if (player.isEmpty() || player.length() > MAX_NAME_LENGTH) {
            event.reply("Please provide a valid player name.").setEphemeral(true).queue();
            return;
        }

        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            if (Bukkit.getServer().getWhitelistedPlayers().stream()
                    .noneMatch(p -> p.getName().equalsIgnoreCase(player))) {
                event.replyEmbeds(EmbedUtils.createErrorEmbed(
                    config.getString("messages.whitelist.not-whitelisted")
                        .replace("{player}", player)
                )).setEphemeral(true).queue();
                return;
            }

            Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(false);
            
            event.replyEmbeds(EmbedUtils.createSuccessEmbed(
                config.getString("messages.whitelist.remove-success")
                    .replace("{player}", player)
            )).queue();
        });
    }

    /**
     * Builds one line per whitelisted player, e.g. Steve and Alex give "- Steve\n- Alex\n"; with
     * an empty whitelist the description is an empty string.
     */
    private void handleListWhitelist(SlashCommandInteractionEvent event) {
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            StringBuilder response = new StringBuilder();
            Bukkit.getServer().getWhitelistedPlayers().forEach(player -> 
                response.append("- ").append(player.getName()).append("\n"));

            event.replyEmbeds(EmbedUtils.createInfoEmbed(
                "Whitelisted Players",
                response.toString()
            )).queue();
        });
    }

    /**
     * Adds the chosen user's ID to admins; an ID already present gets an ephemeral error and the
     * list is left as it was. The caller has already passed the ADMINISTRATOR check.
     */
    private void handleAddAdmin(SlashCommandInteractionEvent event) {
        OptionMapping userOption = event.getOption("user");
        if (userOption == null) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        
        String userId = userOption.getAsUser().getId();
        if (userId.isEmpty()) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }

        List<String> admins = config.getStringList("admins");
        if (admins.contains(userId)) {
            event.replyEmbeds(EmbedUtils.createErrorEmbed(
                config.getString("messages.admin.already-admin")
                    .replace("{user}", "<@" + userId + ">")
            )).setEphemeral(true).queue();
            return;
        }

        admins.add(userId);
        // Writes the edited list back under admins, where hasWhitelistPermission and
        // handleListAdmins read it.
        config.set("admins", admins);
        
        event.replyEmbeds(EmbedUtils.createSuccessEmbed(
            config.getString("messages.admin.add-success")
                .replace("{user}", "<@" + userId + ">")
        )).queue();
    }

    /**
     * Reverse of handleAddAdmin: a user not in admins gets an ephemeral error; otherwise the ID is
     * taken out and the list stored back.
     */
    private void handleRemoveAdmin(SlashCommandInteractionEvent event) {
        OptionMapping userOption = event.getOption("user");
        if (userOption == null) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }
        
        String userId = userOption.getAsUser().getId();
        if (userId.isEmpty()) {
            event.reply("Please mention a user.").setEphemeral(true).queue();
            return;
        }

        List<String> admins = config.getStringList("admins");
        if (!admins.contains(userId)) {
            event.replyEmbeds(EmbedUtils.createErrorEmbed(
                config.getString("messages.admin.not-admin")
                    .replace("{user}", "<@" + userId + ">")
            )).setEphemeral(true).queue();
            return;
        }

        // remove(Object) drops only the first entry equal to the ID.
        admins.remove(userId);
        config.set("admins", admins);
        
        event.replyEmbeds(EmbedUtils.createSuccessEmbed(
            config.getString("messages.admin.remove-success")
                .replace("{user}", "<@" + userId + ">")
        )).queue();
    }

    private void handleListAdmins(SlashCommandInteractionEvent event) {
        StringBuilder response = new StringBuilder();
        config.getStringList("admins").forEach(adminId -> 
            response.append("- <@").append(adminId).append(">\n"));

        event.replyEmbeds(EmbedUtils.createInfoEmbed(
            "Admin Users",
            response.toString()
        )).queue();
    }

    /**
     * Handles buttons created by handleCheckWhitelist, whose IDs look like whitelist:add:Steve.
     * The clicker needs hasWhitelistPermission, so anyone may run check but only permitted members
     * can act on its button.
     */
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        String[] idParts = event.getComponentId().split(":");
        // Any other ID gets no reply; a player name containing a colon also splits into more than
        // three parts and ends here.
        if (idParts.length != 3 || !idParts[0].equals("whitelist")) {
            return;
        }

        String action = idParts[1];
        String player = idParts[2];

        // Check permissions
        Member member = event.getMember();
        if (member == null || !hasWhitelistPermission(member)) {
            event.reply(config.getString("messages.no-permission")).setEphemeral(true).queue();
            return;
        }

        // Unlike the slash add and remove, no prior whitelist check is made: the state is set
        // directly and the message redrawn, so repeating a click leaves the same state. An action
        // other than add or remove gets no reply.
        switch (action) {
            case "add" -> {
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
                    Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(true);
                    updateCheckEmbed(event, player, true);
                });
            }
            case "remove" -> {
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
                    Bukkit.getServer().getOfflinePlayer(player).setWhitelisted(false);
                    updateCheckEmbed(event, player, false);
                });
            }
        }
    }

    /**
     * Open to every server member. The name rule is stricter than for add and remove: besides
     * empty or longer than 16 characters, any whitespace is refused, e.g. "a b" fails.
     */
    private void handleCheckWhitelist(SlashCommandInteractionEvent event) {
        OptionMapping playerOption = event.getOption("player");
        if (playerOption == null) {
            event.reply("Please provide a player name.").setEphemeral(true).queue();
            return;
        }
        
        String player = playerOption.getAsString();
        // The name goes into the avatar URL and the button ID, which take no whitespace and at
        // most 100 characters.
        if (!player.matches("\\S+") || player.length() > MAX_NAME_LENGTH) {
            event.reply("Please provide a valid player name.").setEphemeral(true).queue();
            return;
        }

        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("wldc"), () -> {
            // Case-insensitive like add and remove, so the status matches what those would report.
            boolean isWhitelisted = Bukkit.getServer().getWhitelistedPlayers().stream()
                    .anyMatch(p -> p.getName().equalsIgnoreCase(player));

            EmbedBuilder embed = new EmbedBuilder()
                .setColor(isWhitelisted ? Color.GREEN : Color.RED)
                .setAuthor(player, null, "https://mc-heads.net/avatar/" + player)
                .setTitle("Whitelist Status")
                .setDescription(player + " is " + (isWhitelisted ? "whitelisted" : "not whitelisted"));

            // The button offers the opposite of the current state, and its ID carries the name as
            // typed, which onButtonInteraction splits back out.
            Button button = isWhitelisted ?
                Button.danger("whitelist:remove:" + player, "Remove from Whitelist") :
                Button.success("whitelist:add:" + player, "Add to Whitelist");

            event.replyEmbeds(embed.build())
                .addActionRow(button)
                .queue();
        });
    }

    /**
     * Rebuilds the embed and button exactly as handleCheckWhitelist does, but for the new state,
     * and edits the clicked message in place; setActionRow replaces the old row, so the message
     * keeps a single button for the next toggle.
     */
    private void updateCheckEmbed(ButtonInteractionEvent event, String player, boolean isWhitelisted) {
        EmbedBuilder embed = new EmbedBuilder()
            .setColor(isWhitelisted ? Color.GREEN : Color.RED)
            .setAuthor(player, null, "https://mc-heads.net/avatar/" + player)
            .setTitle("Whitelist Status")
            .setDescription(player + " is " + (isWhitelisted ? "whitelisted" : "not whitelisted"));

        Button button = isWhitelisted ?
            Button.danger("whitelist:remove:" + player, "Remove from Whitelist") :
            Button.success("whitelist:add:" + player, "Add to Whitelist");

        event.editMessageEmbeds(embed.build())
            .setActionRow(button)
            .queue();
    }

    /**
     * Adds a role ID to whitelisted-groups, which lets every member holding that role pass
     * hasWhitelistPermission. A role already listed gets an ephemeral error and the list is not
     * written.
     */
    private void handleSetGroup(SlashCommandInteractionEvent event) {
        OptionMapping roleOption = event.getOption("role");
        if (roleOption == null) {
            event.reply("Please select a role.").setEphemeral(true).queue();
            return;
        }

        Role role = roleOption.getAsRole();
        String roleId = role.getId();
        List<String> whitelistedGroups = config.getStringList("whitelisted-groups");

        if (!whitelistedGroups.contains(roleId)) {
            whitelistedGroups.add(roleId);
            config.set("whitelisted-groups", whitelistedGroups);
            event.replyEmbeds(EmbedUtils.createSuccessEmbed(
                "Added role " + role.getAsMention() + " to whitelisted groups."
            )).queue();
        } else {
            event.replyEmbeds(EmbedUtils.createErrorEmbed(
                "This role is already a whitelisted group."
            )).setEphemeral(true).queue();
        }
    }
}
