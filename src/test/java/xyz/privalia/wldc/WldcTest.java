package xyz.privalia.wldc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;
import standin.StandInServer;

// Runs the jobs through the plug-in as the stand-in server loads it, with the bot logged into the
// Discord stand-in. alice holds the Administrator role and is the only admin in config.yml.
class WldcTest {
    private static final String ALICE = "1100000000000000021", CAROL = "1100000000000000023";
    private static final String NO_PERMISSION = "You don't have permission to use this command.";
    private DiscordStandIn discord;
    private StandInServer server;
    private Path config;
    private String defaults;

    @BeforeEach
    void start(@TempDir Path folder) throws Exception {
        // Free ports; the picked ports reach the plug-in only through the settings written into
        // the config below.
        discord = new DiscordStandIn(0, 0);
        // WATCHING lets the first test tell the configured activity (type 3) from a default. Both
        // replacements are plain text matches, so if the resource no longer holds exactly these
        // strings nothing changes and only later assertions fail.
        defaults = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
            .replace("type: PLAYING", "type: WATCHING").replace("admins: []", "admins: [\"" + ALICE + "\"]");
        for (Map.Entry<String, String> setting : discord.settings().entrySet()) {
            defaults = defaults.replace(setting.getKey() + ": \"\"", setting.getKey() + ": \"" + setting.getValue() + "\"");
        }
        config = folder.resolve("plugins/wldc/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, defaults);
        server = new StandInServer(folder.toFile());
        server.start();
        await(() -> discord.command("whitelist").hasKey("options"));
    }

    @AfterEach
    void stop() throws Exception {
        console("stop", true);
        discord.stop();
    }

    @Test
    void enableLogsInWithActivityAndRegistersWhitelistAndStopLogsOut() throws Exception {
        assertEquals(3, discord.activity.getInt("type"));
        assertEquals("Minecraft", discord.activity.getString("name"));
        assertEquals(List.of("add", "remove", "list", "addadmin", "removeadmin", "listadmins", "setgroup", "check"),
            discord.command("whitelist").getArray("options").stream(DataArray::getObject).map(o -> o.getString("name")).toList());
        console("stop", true);
        // The bot's socket closes some time after stop returns, hence the poll.
        await(() -> !discord.botConnected());
    }

    @Test
    void reloadRereadsConfigAndAnythingElseGetsUsage() throws Exception {
        Files.writeString(config, defaults.replace("type: WATCHING", "type: watching").replace("text: Minecraft", "text: Reloaded"));
        assertEquals(List.of("§aWLDC configuration reloaded successfully!"), console("wldc reload", true));
        await(() -> discord.activity.getString("name").equals("Reloaded"));
        // The type was written in lower case as watching, and the reloaded activity is expected to
        // end as type 0, not 3.
        assertEquals(0, discord.activity.getInt("type"));
        assertEquals(List.of("§cUsage: /wldc reload"), console("wldc", true));
        assertEquals(List.of("§cUsage: /wldc reload"), console("wldc reload now", true));
        assertEquals(List.of("§cYou don't have permission to use this command."), console("wldc reload", false));
    }

    @Test
    void whitelistAddRemoveListCheckAndButtons() throws Exception {
        assertEquals("Steve has been added to the whitelist.", reply("alice /whitelist add player:Steve"));
        // A duplicate is found whatever its case, and the answer repeats the name as given.
        assertEquals("steve is already whitelisted.", reply("alice /whitelist add player:steve"));
        assertEquals(List.of("Whitelisted players: Steve"), console("whitelist list", true));
        // carol is not an admin, yet check still answers; its button id carries the name as typed,
        // STEVE.
        assertTrue(discord.send("carol /whitelist check player:STEVE").toString().contains("whitelist:remove:STEVE"));
        // A click replaces the message's buttons: after removing, the button offers add, and after
        // adding, remove again.
        assertTrue(discord.send("alice click whitelist:remove:STEVE").toString().contains("whitelist:add:STEVE"));
        assertEquals(List.of("Whitelisted players: "), console("whitelist list", true));
        assertTrue(discord.send("alice click whitelist:add:STEVE").toString().contains("whitelist:remove:STEVE"));
        assertEquals("Alex is not whitelisted.", reply("alice /whitelist remove player:Alex"));
        reply("alice /whitelist add player:Alex");
        assertEquals("- Steve\n- Alex\n", reply("alice /whitelist list"));
        assertEquals("alex has been removed from the whitelist.", reply("alice /whitelist remove player:alex"));
        assertEquals(List.of("Whitelisted players: Steve"), console("whitelist list", true));
    }

    @Test
    void adminsAndGroupsGateWhitelistEdits() throws Exception {
        assertEquals(NO_PERMISSION, reply("carol /whitelist add player:Steve"));
        assertEquals("<@" + CAROL + "> is now an admin.", reply("alice /whitelist addadmin user:carol"));
        assertEquals("Steve has been added to the whitelist.", reply("carol /whitelist add player:Steve"));
        assertEquals("- <@" + ALICE + ">\n- <@" + CAROL + ">\n", reply("alice /whitelist listadmins"));
        assertEquals("<@" + CAROL + "> is no longer an admin.", reply("alice /whitelist removeadmin user:carol"));
        assertEquals("<@" + CAROL + "> is not an admin.", reply("alice /whitelist removeadmin user:carol"));
        assertEquals(NO_PERMISSION, reply("carol /whitelist remove player:Steve"));
        // bob holds only the Player role, which is not yet a whitelisted group, so each of these
        // is refused.
        assertEquals(NO_PERMISSION, reply("bob /whitelist addadmin user:bob"));
        assertEquals(NO_PERMISSION, reply("bob /whitelist setgroup role:Player"));
        assertEquals(NO_PERMISSION, reply("bob /whitelist add player:Alex"));
        assertTrue(reply("alice /whitelist setgroup role:Player").startsWith("Added role"));
        assertEquals("Alex has been added to the whitelist.", reply("bob /whitelist add player:Alex"));
        assertEquals("This role is already a whitelisted group.", reply("alice /whitelist setgroup role:Player"));
        assertEquals("This command can only be used in a server.", reply("dm alice /whitelist list"));
    }

    // The text of the answer: its first embed's description, else its content.
    private String reply(String line) throws Exception {
        DataObject data = discord.send(line).getObject("data");
        // An empty embeds array counts as no embed; with neither an embed nor content the text is
        // empty.
        return data.optArray("embeds").filter(embeds -> !embeds.isEmpty())
            .map(embeds -> embeds.getObject(0).getString("description")).orElse(data.getString("content", ""));
    }

    private List<String> console(String line, boolean permitted) throws Exception {
        List<String> messages = new ArrayList<>();
        // get() waits until the command has run, so messages sent while it ran are in the list.
        server.dispatch(new StandInServer.Console(permitted, messages::add), line).get();
        return messages;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 100 checks 100 ms apart, about ten seconds; the last assert checks once more, so
        // a condition that never holds fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
