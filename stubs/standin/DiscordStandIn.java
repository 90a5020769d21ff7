// Stand-in for Discord, which these machines cannot reach: REST and a gateway on 127.0.0.1 for one
// guild, enough for JDA to log in, register commands and take interactions. Its console, and send()
// for tests, acts as a guild member: "<member> /whitelist <sub> [name:value ...]", "dm <member> ..."
// from a direct message, or "<member> click <custom_id>"; every answer is printed.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {
    public static final String GUILD = "1100000000000000001", CHANNEL = "1100000000000000002",
        DM_CHANNEL = "1100000000000000003", BOT = "1100000000000000004";
    private final DataObject bot = user(BOT, "wldc-bot");
    private final Map<String, DataObject> roles = new LinkedHashMap<>();
    private final Map<String, DataObject> members = new LinkedHashMap<>();
    private final List<DataObject> messages = new CopyOnWriteArrayList<>();
    private final Map<String, DataObject> clicked = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<DataObject>> answers = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final HttpServer rest;
    private final Gateway gateway;
    private volatile DataObject registered = DataObject.empty();
    private volatile WebSocket session;
    // The activity of the newest login, as the bot sent it in IDENTIFY.
    public volatile DataObject activity;

    // Port 0 takes a free port.
    public DiscordStandIn(int restPort, int gatewayPort) throws Exception {
        role(GUILD, "@everyone", 0);
        role("1100000000000000011", "Admin", 8);
        role("1100000000000000012", "Player", 0);
        member("1100000000000000021", "alice", "Admin");
        member("1100000000000000022", "bob", "Player");
        member("1100000000000000023", "carol", null);
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/", this::handle);
        rest.start();
        gateway = new Gateway(gatewayPort);
        gateway.start();
        gateway.started.await();
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
            args.length > 1 ? Integer.parseInt(args[1]) : 8096);
        System.out.println("[Discord] guild " + GUILD + "; roles " + discord.roles.values().stream()
            .map(role -> role.getString("name") + " " + role.getString("id")).collect(Collectors.joining(", ")));
        discord.members.forEach((name, member) -> System.out.println("[Discord] member " + name + " "
            + member.getObject("user").getString("id") + " roles " + member.getArray("roles")));
        System.out.println("[Discord] under discord: in plugins/wldc/config.yml put");
        discord.settings().forEach((key, value) -> System.out.println("  " + key + ": \"" + value + "\""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!line.isBlank()) discord.send(line);
            } catch (Exception e) {
                System.out.println("[Discord] " + e);
            }
        }
    }

    // The config.yml values under discord: that point a bot at this stand-in.
    public Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("token", "stand-in-token");
        settings.put("guild-id", GUILD);
        settings.put("api-url", "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/");
        settings.put("gateway-url", "ws://127.0.0.1:" + gateway.getPort());
        return settings;
    }

    // The command as the bot last registered it, or an empty object.
    public DataObject command(String name) {
        return named(registered, "options", name);
    }

    public boolean botConnected() {
        return session != null && session.isOpen();
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop();
    }

    // Sends one console line as an interaction and returns the callback that answered it.
    public DataObject send(String line) throws Exception {
        List<String> words = new ArrayList<>(List.of(line.trim().split("\\s+")));
        boolean direct = words.get(0).equals("dm");
        if (direct) words.remove(0);
        DataObject member = members.get(words.remove(0));
        if (member == null) throw new IllegalArgumentException("no such member: " + line);
        String id = snowflake();
        DataObject interaction = DataObject.empty().put("id", id).put("application_id", BOT)
            .put("token", "token" + id).put("version", 1).put("locale", "en-US")
            .put("authorizing_integration_owners", DataObject.empty());
        if (direct) {
            interaction.put("user", member.getObject("user")).put("context", 1).put("channel_id", DM_CHANNEL)
                .put("channel", DataObject.empty().put("id", DM_CHANNEL).put("type", 1)
                    .put("recipients", DataArray.empty().add(bot)));
        } else {
            interaction.put("guild_id", GUILD).put("guild", DataObject.empty().put("id", GUILD))
                .put("member", member).put("context", 0).put("channel_id", CHANNEL)
                .put("channel", DataObject.empty().put("id", CHANNEL).put("type", 0));
        }
        if (words.get(0).equals("click")) {
            click(interaction, words.get(1));
        } else {
            slash(interaction, words);
        }
        CompletableFuture<DataObject> answer = new CompletableFuture<>();
        answers.put(id, answer);
        dispatch("INTERACTION_CREATE", interaction);
        return answer.get(5, TimeUnit.SECONDS);
    }

    // Option values are typed by the registered command: users and roles are given by name.
    private void slash(DataObject interaction, List<String> words) {
        String name = words.get(0).substring(1);
        DataObject command = command(name);
        DataObject subcommand = named(command, "options", words.get(1));
        DataObject users = DataObject.empty(), resolvedMembers = DataObject.empty(), resolvedRoles = DataObject.empty();
        DataArray options = DataArray.empty();
        for (String word : words.subList(2, words.size())) {
            String[] pair = word.split(":", 2);
            int type = named(subcommand, "options", pair[0]).getInt("type", 3);
            String value = pair[1];
            if (type == 6) {
                DataObject member = members.get(value);
                value = member.getObject("user").getString("id");
                users.put(value, member.getObject("user"));
                resolvedMembers.put(value, DataObject.empty().put("roles", member.getArray("roles")));
            } else if (type == 8) {
                DataObject role = roles.get(value);
                value = role.getString("id");
                resolvedRoles.put(value, role);
            }
            options.add(DataObject.empty().put("name", pair[0]).put("type", type).put("value", value));
        }
        interaction.put("type", 2).put("data", DataObject.empty()
            .put("id", command.getString("id", snowflake())).put("name", name).put("type", 1)
            .put("options", DataArray.empty().add(DataObject.empty().put("name", words.get(1)).put("type", 1).put("options", options)))
            .put("resolved", DataObject.empty().put("users", users).put("members", resolvedMembers).put("roles", resolvedRoles)));
    }

    // Clicks the button on the newest message that carries it.
    private void click(DataObject interaction, String customId) {
        DataObject message = null;
        for (DataObject candidate : messages) {
            if (buttons(candidate).anyMatch(b -> customId.equals(b.getString("custom_id", null)))) {
                message = candidate;
            }
        }
        if (message == null) throw new IllegalArgumentException("no message has the button " + customId);
        clicked.put(interaction.getString("id"), message);
        interaction.put("type", 3).put("message", message)
            .put("data", DataObject.empty().put("custom_id", customId).put("component_type", 2));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Answers with the bot user for any request, whatever its method or token; Discord turns
        // away a request without a valid bot token with 401.
        if (path.endsWith("/users/@me")) {
            respond(exchange, 200, bot.toString());
        } else if (path.endsWith("/commands") && exchange.getRequestMethod().equals("PUT")) {
            // Any PUT whose path ends in /commands replaces the one stored list, so global and
            // guild registrations overwrite each other here, where Discord keeps them apart;
            // nothing in the commands is validated as Discord does.
            respond(exchange, 200, register(DataArray.fromJson(body)).toString());
        } else if (path.endsWith("/callback")) {
            String[] parts = path.split("/");
            // Every callback gets 204, also a second one for the same interaction or one sent long
            // after it; Discord refuses an interaction already answered and one not answered
            // within three seconds.
            answer(parts[parts.length - 3], DataObject.fromJson(body));
            respond(exchange, 204, null);
        } else {
            // Follow-up and original-response webhook routes are not served and end here with 404,
            // though Discord serves them for interactions.
            System.out.println("[Discord] no route for " + exchange.getRequestMethod() + " " + path);
            respond(exchange, 404, "{\"message\": \"404: Not Found\", \"code\": 0}");
        }
    }

    private DataArray register(DataArray commands) {
        for (int i = 0; i < commands.length(); i++) {
            DataObject command = commands.getObject(i).put("id", snowflake()).put("application_id", BOT).put("version", snowflake());
            System.out.println("[Discord] registered /" + command.getString("name") + " with " + names(command));
        }
        registered = DataObject.empty().put("options", commands);
        return commands;
    }

    // Records the answer: a reply (type 4) becomes a new message, an update (type 7) edits the clicked one.
    private void answer(String interactionId, DataObject callback) {
        DataObject data = callback.optObject("data").orElse(DataObject.empty());
        data.optArray("embeds").ifPresent(embeds -> embeds.stream(DataArray::getObject).forEach(embed -> embed.put("type", "rich")));
        // Only reply (4) and update (7) callbacks change the stored messages; deferred answers are
        // printed but leave no message, while Discord shows a deferred reply as a loading message.
        if (callback.getInt("type") == 4) {
            messages.add(DataObject.empty().put("id", snowflake()).put("type", 0).put("channel_id", CHANNEL)
                .put("author", bot).put("content", data.getString("content", "")).put("mentions", DataArray.empty())
                .put("mention_roles", DataArray.empty()).put("embeds", data.optArray("embeds").orElse(DataArray.empty()))
                .put("components", data.optArray("components").orElse(DataArray.empty())));
        } else if (callback.getInt("type") == 7) {
            DataObject message = clicked.remove(interactionId);
            data.optArray("embeds").ifPresent(embeds -> message.put("embeds", embeds));
            data.optArray("components").ifPresent(components -> message.put("components", components));
        }
        StringBuilder out = new StringBuilder("[Discord] answer: type " + callback.getInt("type")
            + ((data.getInt("flags", 0) & 64) != 0 ? ", ephemeral" : ""));
        if (!data.getString("content", "").isEmpty()) out.append("\n  content: ").append(data.getString("content"));
        data.optArray("embeds").ifPresent(embeds -> embeds.stream(DataArray::getObject).forEach(embed -> out
            .append("\n  embed \"").append(embed.getString("title", "")).append("\": ").append(embed.getString("description", ""))
            .append(String.format(" (colour #%06x)", embed.getInt("color", 0)))));
        buttons(data).forEach(button -> out.append("\n  button \"").append(button.getString("label"))
            .append("\" id ").append(button.getString("custom_id")));
        System.out.println(out);
        CompletableFuture<DataObject> waiting = answers.remove(interactionId);
        if (waiting != null) waiting.complete(callback);
    }

    private void identify(WebSocket socket, DataObject identify) {
        // Requires a presence with at least one activity, where Discord accepts an IDENTIFY
        // without one; the token is not checked, whereas Discord closes the connection with code
        // 4004 on a bad token.
        activity = identify.getObject("presence").getArray("activities").getObject(0);
        System.out.println("[Discord] bot logged in, activity type " + activity.getInt("type") + ": " + activity.getString("name"));
        session = socket;
        dispatch("READY", DataObject.empty().put("v", 10).put("user", bot).put("session_id", "session" + snowflake())
            .put("guilds", DataArray.empty().add(DataObject.empty().put("id", GUILD).put("unavailable", true)))
            .put("private_channels", DataArray.empty()).put("resume_gateway_url", settings().get("gateway-url")));
        DataArray guildMembers = DataArray.empty().add(DataObject.empty().put("user", bot).put("roles", DataArray.empty()));
        members.values().forEach(guildMembers::add);
        DataArray guildRoles = DataArray.empty();
        roles.values().forEach(guildRoles::add);
        dispatch("GUILD_CREATE", DataObject.empty().put("id", GUILD).put("name", "Stand-in guild")
            .put("owner_id", members.get("alice").getObject("user").getString("id"))
            .put("member_count", guildMembers.length()).put("afk_timeout", 300).put("roles", guildRoles)
            .put("channels", DataArray.empty().add(DataObject.empty().put("id", CHANNEL).put("type", 0)
                .put("name", "general").put("position", 0).put("permission_overwrites", DataArray.empty())))
            .put("members", guildMembers).put("threads", DataArray.empty()).put("emojis", DataArray.empty())
            .put("guild_scheduled_events", DataArray.empty()).put("voice_states", DataArray.empty()));
    }

    private void dispatch(String type, DataObject data) {
        session.send(DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString());
    }

    private void role(String id, String name, int permissions) {
        roles.put(name, DataObject.empty().put("id", id).put("name", name).put("permissions", String.valueOf(permissions))
            .put("position", roles.size()).put("color", 0));
    }

    private void member(String id, String name, String role) {
        DataArray memberRoles = DataArray.empty();
        if (role != null) memberRoles.add(roles.get(role).getString("id"));
        members.put(name, DataObject.empty().put("user", user(id, name)).put("roles", memberRoles));
    }

    private static DataObject user(String id, String name) {
        return DataObject.empty().put("id", id).put("username", name);
    }

    // A snowflake of the current time, as Discord gives new interactions and messages.
    private String snowflake() {
        return String.valueOf(((System.currentTimeMillis() - 1420070400000L) << 22) | (sequence.incrementAndGet() & 0xFFF));
    }

    // The element of parent's array under key whose name matches, or an empty object.
    private static DataObject named(DataObject parent, String key, String name) {
        return objects(parent, key).filter(o -> o.getString("name", "").equals(name)).findFirst().orElse(DataObject.empty());
    }

    private static Stream<DataObject> objects(DataObject parent, String key) {
        return parent.optArray(key).stream().flatMap(array -> array.stream(DataArray::getObject));
    }

    private static Stream<DataObject> buttons(DataObject message) {
        return objects(message, "components").flatMap(row -> objects(row, "components"));
    }

    private static String names(DataObject command) {
        return objects(command, "options").map(o -> o.getString("name")).collect(Collectors.joining(", "));
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private class Gateway extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);

        Gateway(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        // JDA sends IDENTIFY as soon as the socket opens, so HELLO does not wait for it.
        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            socket.send("{\"op\": 10, \"d\": {\"heartbeat_interval\": 41250}}");
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            DataObject message = DataObject.fromJson(text);
            // Only heartbeats and IDENTIFY are answered; RESUME, presence updates and other
            // opcodes are dropped without reply, where Discord acts on them.
            switch (message.getInt("op")) {
                case 1 -> socket.send("{\"op\": 11}");
                case 2 -> identify(socket, message.getObject("d"));
                default -> { }
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            System.out.println("[Discord] gateway connection closed (" + code + ")");
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            System.out.println("[Discord] gateway error: " + e);
        }
    }
}
