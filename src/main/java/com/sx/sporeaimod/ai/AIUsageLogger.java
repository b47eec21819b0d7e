package com.sx.sporeaimod.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.Sporeai;

import java.nio.charset.StandardCharsets;
import java.util.function.IntConsumer;

/** Logs token usage; never prompt or answer text. */
public final class AIUsageLogger {
    /**
     * Logs the usage block of a chat-completions body. A body without one logs "unknown"; this
     * never throws, since the providers call it before returning the body.
     */
    public static void logRequestUsage(String label, String body, String systemPrompt, String userPrompt, AIRequestOptions options) {
        String route = options == null ? "?" : String.valueOf(options.route());
        try {
            JsonObject usage = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("usage");
            Sporeai.LOGGER.info("[{}] {} tokens: prompt {}, completion {}, total {} (estimated input {})", label, route,
                    usage.get("prompt_tokens").getAsLong(), usage.get("completion_tokens").getAsLong(),
                    usage.get("total_tokens").getAsLong(), estimate(systemPrompt, userPrompt));
        } catch (RuntimeException e) {
            Sporeai.LOGGER.info("[{}] {} tokens: unknown (estimated input {})", label, route, estimate(systemPrompt, userPrompt));
        }
    }

    /** The estimate is the prompt's UTF-8 byte count, an upper bound for common tokenizers. */
    public static void observeEstimatedInputTokens(String systemPrompt, String userPrompt, IntConsumer observer) {
        if (observer != null) observer.accept(estimate(systemPrompt, userPrompt));
    }

    private static int estimate(String systemPrompt, String userPrompt) {
        long bytes = (long) bytes(systemPrompt) + bytes(userPrompt);
        return (int) Math.min(Integer.MAX_VALUE, bytes);
    }

    private static int bytes(String text) { return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length; }

    private AIUsageLogger() { }
}
