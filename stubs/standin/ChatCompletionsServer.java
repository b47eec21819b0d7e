// Stands in for the AI chat-completions API (POST a chat request, get one assistant choice and its token usage).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers any POST with one "stop" choice. A user message {"rows":[...]} is summarized by the
 * rules the compaction system prompt states; any other user message is echoed. Usage counts bytes:
 * the request body received as prompt tokens and the content sent as completion tokens.
 */
public final class ChatCompletionsServer {
    /** One request as it arrived: path, Authorization header (null when absent) and body. */
    public record Received(String path, String authorization, String body) { }

    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private ChatCompletionsServer(HttpServer server) { this.server = server; }

    /** Binds 127.0.0.1 on the port (0 picks a free one) and starts serving. */
    public static ChatCompletionsServer start(int port) throws IOException {
        ChatCompletionsServer endpoint = new ChatCompletionsServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        endpoint.server.createContext("/", endpoint::handle);
        endpoint.server.start();
        return endpoint;
    }

    public static void main(String[] args) throws IOException {
        ChatCompletionsServer endpoint = start(Integer.parseInt(args[0]));
        System.out.println("Chat-completions stand-in at http://127.0.0.1:" + endpoint.port() + "/v1/chat/completions");
    }

    public int port() { return server.getAddress().getPort(); }
    public List<Received> received() { return List.copyOf(received); }
    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String body = new String(request, StandardCharsets.UTF_8);
            received.add(new Received(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body));
            if (!"POST".equals(exchange.getRequestMethod())) { send(exchange, 405, error("method not allowed")); return; }
            JsonObject root; String system = "", user = null;
            try {
                root = JsonParser.parseString(body).getAsJsonObject();
                for (JsonElement message : root.getAsJsonArray("messages")) {
                    JsonObject m = message.getAsJsonObject();
                    if ("system".equals(m.get("role").getAsString())) system += m.get("content").getAsString();
                    if ("user".equals(m.get("role").getAsString())) user = m.get("content").getAsString();
                }
                if (user == null) throw new IllegalArgumentException("no user message");
            } catch (RuntimeException e) { send(exchange, 400, error("invalid chat request")); return; }
            // JSON mode is served only to messages that ask for JSON; others get an error, which
            // the providers answer with a plain retry.
            JsonObject format = root.has("response_format") ? root.getAsJsonObject("response_format") : null;
            if (format != null && "json_object".equals(format.get("type").getAsString())
                    && !(system + user).toLowerCase(Locale.ROOT).contains("json")) {
                send(exchange, 400, error("messages must contain the word json to use json_object")); return;
            }
            String content = summary(user);
            if (content == null) content = user;
            JsonObject message = new JsonObject(); message.addProperty("role", "assistant"); message.addProperty("content", content);
            JsonObject choice = new JsonObject(); choice.addProperty("index", 0); choice.add("message", message); choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray(); choices.add(choice);
            long prompt = request.length, completion = content.getBytes(StandardCharsets.UTF_8).length;
            JsonObject usage = new JsonObject(); usage.addProperty("prompt_tokens", prompt);
            usage.addProperty("completion_tokens", completion); usage.addProperty("total_tokens", prompt + completion);
            JsonObject answer = new JsonObject(); answer.addProperty("id", "chatcmpl-" + UUID.randomUUID());
            answer.addProperty("object", "chat.completion"); answer.addProperty("created", System.currentTimeMillis() / 1000L);
            answer.add("model", root.get("model")); answer.add("choices", choices); answer.add("usage", usage);
            send(exchange, 200, answer);
        }
    }

    /**
     * The prompt's rules: four arrays; at most 8 items, each citing its own row; the row's speaker;
     * the row's category, else uncertain for a fragment, else facts; 512 bytes an item, 2048 in all.
     * Null when the user message is not a {"rows":[...]} object.
     */
    private static String summary(String user) {
        JsonArray rows;
        try {
            JsonObject root = JsonParser.parseString(user).getAsJsonObject();
            if (root.size() != 1 || !root.has("rows")) return null;
            rows = root.getAsJsonArray("rows");
        } catch (RuntimeException e) { return null; }
        JsonObject out = new JsonObject();
        for (String category : List.of("facts", "promises", "open", "uncertain")) out.add(category, new JsonArray());
        int items = 0, left = 2048;
        for (JsonElement element : rows) {
            if (items == 8 || left == 0) break;
            JsonObject row = element.getAsJsonObject();
            String text = cut(row.get("text").getAsString().strip(), Math.min(512, left));
            if (text.isBlank()) continue;
            String category = row.has("category") ? row.get("category").getAsString() : row.has("fragment") ? "uncertain" : "facts";
            JsonObject item = new JsonObject(); item.addProperty("text", text);
            item.addProperty("speaker", row.get("speaker").getAsString());
            JsonArray sources = new JsonArray(); sources.add(row.get("seq").getAsLong()); item.add("sources", sources);
            out.getAsJsonArray(category).add(item);
            items++; left -= text.getBytes(StandardCharsets.UTF_8).length;
        }
        return JSON.toJson(out);
    }

    /** The longest prefix within the byte limit that ends on a character boundary. */
    private static String cut(String text, int limit) {
        int bytes = 0, end = 0;
        while (end < text.length()) {
            int codePoint = text.codePointAt(end);
            int size = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + size > limit) break;
            bytes += size; end += Character.charCount(codePoint);
        }
        return text.substring(0, end);
    }

    private static JsonObject error(String message) {
        JsonObject inner = new JsonObject(); inner.addProperty("message", message);
        JsonObject root = new JsonObject(); root.add("error", inner); return root;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
