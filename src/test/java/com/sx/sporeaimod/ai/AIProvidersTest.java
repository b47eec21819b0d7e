/*
 * Drives four chat-completion providers against a local ChatCompletionsServer, started fresh on a
 * free port (port 0) for each test and stopped afterwards. The tests then check the body, path and
 * Authorization header of every request it recorded. The two shared option sets cover the gameplay
 * and memory-compaction routes, which arrive as different max_tokens values. The tests also check
 * when no request is made at all: when a provider returns "", the recorded request count stays the
 * same.
 */
package com.sx.sporeaimod.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ChatCompletionsServer;

/** Each provider's request as the endpoint stand-in receives it. */
class AIProvidersTest {
    /**
     * The 1_000 is what gameplay requests are expected to send as max_tokens; the other numbers
     * are not checked here.
     */
    static final AIRequestOptions GAME = new AIRequestOptions(AIRequestRoute.GAMEPLAY, 1_000, 8, 8, 0, "s", null);
    /**
     * The 384 becomes max_tokens for compaction requests; the UUID is fresh on each run.
     */
    static final AIRequestOptions COMPACT = new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0, "s", UUID.randomUUID());
    ChatCompletionsServer endpoint;

    @BeforeEach void start() throws IOException { endpoint = ChatCompletionsServer.start(0); }
    @AfterEach void stop() { endpoint.stop(); }

    private String url(String path) { return " http://127.0.0.1:" + endpoint.port() + path + " "; }
    /**
     * Parses the body of the index-th recorded request; it throws if fewer requests were recorded.
     */
    private JsonObject sent(int index) { return JsonParser.parseString(endpoint.received().get(index).body()).getAsJsonObject(); }
    /**
     * The first message's content is the system prompt.
     */
    private static String system(JsonObject body) { return body.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString(); }
    /**
     * Reads choices[0].message.content. The assertions expect this to equal the user message that
     * was sent, such as "hello" or "hi there".
     */
    private static String content(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();
    }
    /**
     * The UTF-8 length of the joined texts. For example, "Summarize." (10) plus "rows" (4) gives
     * 14, the estimate askMeasured is expected to report.
     */
    private static int bytes(String... texts) { return String.join("", texts).getBytes(StandardCharsets.UTF_8).length; }

    @Test void openAICompatibleTriesJsonModeOnceAndNeverForCompaction() {
        OpenAICompatibleProvider provider = new OpenAICompatibleProvider();
        // This endpoint refuses JSON mode when no message mentions JSON; the plain retry answers.
        assertEquals("hello", content(provider.ask(url("/v1/chat/completions"), "", " m1 ", "Answer briefly.", "hello", GAME)));
        // The first request asks for JSON mode and is refused; the second is the plain retry.
        assertEquals(2, endpoint.received().size());
        assertEquals("json_object", sent(0).getAsJsonObject("response_format").get("type").getAsString());
        assertFalse(sent(1).has("response_format"));
        // The padded " m1 " is sent trimmed.
        assertEquals("m1", sent(1).get("model").getAsString());
        assertEquals(1_000, sent(1).get("max_tokens").getAsInt());
        // The plain retry carries none of the optional fields.
        assertFalse(sent(1).has("prompt_cache_key") || sent(1).has("stream") || sent(1).has("temperature"));
        // An empty key sends no Authorization header.
        assertNull(endpoint.received().get(1).authorization());
        // The refusal is remembered for that URL and model.
        provider.ask(url("/v1/chat/completions"), "", "m1", "Answer briefly.", "again", GAME);
        assertFalse(sent(2).has("response_format"));
        // A different model whose prompt mentions JSON gets JSON mode on the first try, so only
        // one request is added.
        provider.ask(url("/v1/chat/completions"), "k", "m2", "Reply in JSON.", "{}", GAME);
        assertTrue(sent(3).has("response_format"));
        assertEquals("Bearer k", endpoint.received().get(3).authorization());
        AtomicInteger estimate = new AtomicInteger();
        // A compaction request is sent once without JSON mode, even though no refusal is
        // remembered for m3.
        provider.askMeasured(url("/v1/chat/completions"), "", "m3", "Summarize.", "rows", COMPACT, estimate::set);
        assertEquals(5, endpoint.received().size());
        assertFalse(sent(4).has("response_format"));
        assertEquals(384, sent(4).get("max_tokens").getAsInt());
        assertEquals(bytes("Summarize.", "rows"), estimate.get());
        // A blank URL returns "" without sending anything, so the count stays at 5.
        assertEquals("", provider.ask(" ", "k", "m", "s", "u", GAME));
        assertEquals(5, endpoint.received().size());
    }

    @Test void deepSeekSendsItsProfileAndNeedsAKey() {
        DeepSeekProvider provider = new DeepSeekProvider();
        // The padded key and model arrive trimmed, as "Bearer key" and "ds".
        String answer = provider.ask(url("/chat/completions"), " key ", " ds ", "Be brief.", "hi there", COMPACT);
        assertEquals("hi there", content(answer));
        JsonObject body = sent(0);
        assertEquals("ds", body.get("model").getAsString());
        assertEquals(0.7, body.get("temperature").getAsDouble());
        assertEquals(384, body.get("max_tokens").getAsInt());
        assertFalse(body.get("stream").getAsBoolean());
        assertEquals("Bearer key", endpoint.received().get(0).authorization());
        // A blank key and then a null URL each return "" without a request, which leaves the count
        // at 1.
        assertEquals("", provider.ask(url("/chat/completions"), " ", "ds", "s", "u", COMPACT));
        assertEquals("", provider.ask(null, "k", "ds", "s", "u", COMPACT));
        assertEquals(1, endpoint.received().size());
    }

    @Test void volcengineAndZhipuThinkOnlyOutsideCompaction() {
        VolcengineProvider volcengine = new VolcengineProvider();
        ZhipuProvider zhipu = new ZhipuProvider();
        AtomicInteger estimate = new AtomicInteger();
        // Volcengine completes a base URL to the chat path; Zhipu uses the URL as given.
        volcengine.ask(url("/api/v3//"), "k", "v", "Play.", "hi", GAME);
        volcengine.askMeasured(url("/api/v3/chat/completions/"), "k", "v", "Summarize.", "rows", COMPACT, estimate::set);
        assertEquals(bytes("Summarize.", "rows"), estimate.get());
        zhipu.ask(url("/api/paas/v4/chat/completions"), "k", "glm", "Play.", "hi", GAME);
        zhipu.askMeasured(url("/api/paas/v4/chat/completions"), "k", "glm", "Summarize.", "rows", COMPACT, estimate::set);
        assertEquals(bytes("Summarize.", "rows"), estimate.get());
        assertEquals(List.of("/api/v3/chat/completions", "/api/v3/chat/completions", "/api/paas/v4/chat/completions", "/api/paas/v4/chat/completions"),
                endpoint.received().stream().map(ChatCompletionsServer.Received::path).toList());
        // Requests come in pairs at i = 0 (Volcengine) and i = 2 (Zhipu), gameplay first and
        // compaction second.
        for (int i = 0; i < 4; i += 2) {
            JsonObject game = sent(i), compact = sent(i + 1);
            assertEquals("enabled", game.getAsJsonObject("thinking").get("type").getAsString());
            assertEquals("disabled", compact.getAsJsonObject("thinking").get("type").getAsString());
            // A gameplay system prompt keeps the given text, then a newline and more. "Play.\n"
            // alone is 6 characters, so a length over 10 proves text was appended.
            assertTrue(system(game).startsWith("Play.\n") && system(game).length() > 10);
            assertEquals("Summarize.", system(compact));
            assertEquals(1_000, game.get("max_tokens").getAsInt());
            assertFalse(game.get("stream").getAsBoolean() || game.has("reasoning_effort"));
        }
        // An empty key gives "" and sends no request.
        assertEquals("", volcengine.ask(url("/api/v3"), "", "v", "s", "u", GAME));
        // A blank URL gives "" from askMeasured as well; the count stays at 4.
        assertEquals("", zhipu.askMeasured(" ", "k", "glm", "s", "u", GAME, estimate::set));
        assertEquals(4, endpoint.received().size());
    }
}
