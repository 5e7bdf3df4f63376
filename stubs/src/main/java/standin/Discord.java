// Stand-in for Discord's gateway and REST API (v10), on loopback: one bot, its guild commands,
// channel messages and interactions. A user name stands for a Discord user with a stable id.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Discord {
    /** Every message posted to a channel, in order. */
    public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    /** The data of every interaction reply, in order. */
    public final List<JsonObject> replies = new CopyOnWriteArrayList<>();
    /** Guild commands registered by the bot, by name. */
    public final Map<String, JsonObject> commands = new ConcurrentHashMap<>();
    private final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();
    /** Interactions waiting for their reply: id -> token. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    private final AtomicLong nextId = new AtomicLong(1100000000000000000L);
    private final CountDownLatch started = new CountDownLatch(1);
    private final WebSocketServer gateway;
    private final HttpServer rest;
    private volatile String guildId;

    public Discord() throws Exception {
        gateway = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                int op = msg.get("op").getAsInt();
                // Only heartbeat and identify get an answer; unlike Discord, resume (op 6) and
                // other opcodes are ignored, and a client that misses heartbeats is never closed.
                if (op == 1) {
                    conn.send("{\"op\":11}");
                } else if (op == 2) {
                    // Unlike Discord, the token is not checked against a bot: any token whose
                    // first segment decodes to digits identifies, and intents are ignored.
                    String appId = appId(msg.getAsJsonObject("d").get("token").getAsString());
                    if (appId == null) {
                        conn.close(4004, "Authentication failed");
                        return;
                    }
                    sessions.add(conn);
                    // READY holds only session_id and user, fewer fields than Discord sends.
                    JsonObject ready = new JsonObject();
                    ready.addProperty("session_id", UUID.randomUUID().toString());
                    ready.add("user", user(appId, "bot"));
                    conn.send(frame("READY", ready));
                    System.out.println("[discord] bot " + appId + " identified; open sessions: " + sessions.size());
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                sessions.remove(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[discord] gateway error: " + ex);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        gateway.setReuseAddr(true);
        gateway.start();
        started.await();
        rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        rest.createContext("/api/v10/", this::handle);
        rest.start();
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort() + "/?v=10&encoding=json";
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10";
    }

    /** Gateway sessions that identified and are still open. */
    public int sessions() {
        return (int) sessions.stream().filter(WebSocket::isOpen).count();
    }

    /** Closes every gateway session from Discord's side, as on a gateway restart. */
    public void disconnect() {
        sessions.forEach(session -> session.close(4000, "Unknown error"));
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop(1000);
    }

    /** The application id a bot token names: its first segment, Base64 of a number; else null. */
    private static String appId(String token) {
        try {
            String id = new String(Base64.getDecoder().decode(token.split("\\.")[0]), StandardCharsets.UTF_8);
            return id.matches("\\d+") ? id : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JsonObject user(String id, String name) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", name);
        return user;
    }

    /** A user named on the console, with an id that stays the same for that name. */
    private static JsonObject user(String name) {
        return user(Long.toString(200000000000000000L + (name.hashCode() & 0xffffffffL)), name);
    }

    private String frame(String type, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("op", 0);
        frame.addProperty("t", type);
        // One counter is shared by all sessions, whereas Discord numbers each session's events
        // separately.
        frame.addProperty("s", sequence.incrementAndGet());
        frame.add("d", data);
        return frame.toString();
    }

    private void dispatch(String type, JsonObject data) {
        for (WebSocket session : sessions)
            if (session.isOpen())
                session.send(frame(type, data));
    }

    /** Console lines: {@code say <channel-id> <user> <text>} and {@code cmd <user> <command> [value]}. */
    public void console(String line) {
        String[] words = line.split(" +", 4);
        if (words[0].equals("say") && words.length == 4) {
            JsonObject message = new JsonObject();
            message.addProperty("content", words[3]);
            post(words[1], message, user(words[2]));
        } else if (words[0].equals("cmd") && words.length >= 3) {
            command(user(words[1]), words[2], words.length > 3 ? words[3] : null);
        } else {
            System.out.println("[discord] unknown line");
        }
    }

    private void command(JsonObject user, String name, String value) {
        JsonObject command = commands.get(name);
        if (command == null) {
            System.out.println("[discord] no command /" + name + " is registered");
            return;
        }
        JsonObject data = new JsonObject();
        // This id is new on each use, while on Discord data.id is the registered command's id.
        data.addProperty("id", Long.toString(nextId.incrementAndGet()));
        data.addProperty("name", name);
        data.addProperty("type", 1);
        if (command.has("options")) {
            // Only the first declared option is filled, and fields Discord sends such as
            // application_id and channel_id are absent.
            JsonObject spec = command.getAsJsonArray("options").get(0).getAsJsonObject();
            if (value == null) {
                System.out.println("[discord] /" + name + " needs its option " + spec.get("name").getAsString());
                return;
            }
            JsonObject option = new JsonObject();
            option.add("name", spec.get("name"));
            option.add("type", spec.get("type"));
            if (spec.get("type").getAsInt() == 6) { // USER
                JsonObject target = user(value);
                value = target.get("id").getAsString();
                JsonObject users = new JsonObject();
                users.add(value, target);
                JsonObject resolved = new JsonObject();
                resolved.add("users", users);
                data.add("resolved", resolved);
            }
            option.addProperty("value", value);
            JsonArray options = new JsonArray();
            options.add(option);
            data.add("options", options);
        }
        JsonObject member = new JsonObject();
        member.add("user", user);
        JsonObject interaction = new JsonObject();
        String id = Long.toString(nextId.incrementAndGet());
        String token = UUID.randomUUID().toString();
        pending.put(id, token);
        interaction.addProperty("id", id);
        interaction.addProperty("token", token);
        interaction.addProperty("type", 2);
        interaction.addProperty("guild_id", guildId);
        interaction.add("member", member);
        interaction.add("data", data);
        dispatch("INTERACTION_CREATE", interaction);
    }

    private JsonObject post(String channelId, JsonObject message, JsonObject author) {
        message.addProperty("id", Long.toString(nextId.incrementAndGet()));
        message.addProperty("channel_id", channelId);
        message.add("author", author);
        messages.add(message);
        System.out.println("[discord #" + channelId + "] " + author.get("username").getAsString() + ": "
                + (message.has("content") ? message.get("content").getAsString() : message.get("embeds")));
        dispatch("MESSAGE_CREATE", message);
        return message;
    }

    /** REST routes: interaction callbacks, then the bot routes, which need the bot's token. */
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String appId = auth != null && auth.startsWith("Bot ") ? appId(auth.substring(4)) : null;
        JsonObject answer = null;
        int status = 200;
        // The HTTP method is not checked, and a callback is accepted once at any delay, with no
        // time limit as on Discord.
        if (path.length == 4 && path[0].equals("interactions") && path[3].equals("callback")) {
            if (pending.remove(path[1], path[2])) {
                replies.add(body.getAsJsonObject("data"));
                System.out.println("[discord reply] " + body.get("data"));
                status = 204;
            } else {
                status = 404;
            }
        } else if (appId == null) {
            status = 401;
        } else if (path.length == 3 && path[0].equals("channels") && path[2].equals("messages")) {
            JsonObject bot = user(appId, "bot");
            bot.addProperty("bot", true);
            answer = post(path[1], body, bot);
        } else if (path.length == 5 && path[0].equals("applications") && path[4].equals("commands")) {
            // The application and guild segments of the path are not checked against the token,
            // and the last guild registered to is put on every interaction.
            guildId = path[3];
            commands.put(body.get("name").getAsString(), body);
            System.out.println("[discord] command /" + body.get("name").getAsString() + " registered for guild " + guildId);
            // The body is echoed as is with status 200; Discord adds an id and answers 201 for a
            // new command.
            answer = body;
        } else {
            status = 404;
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
