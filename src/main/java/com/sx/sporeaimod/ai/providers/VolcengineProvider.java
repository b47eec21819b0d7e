/*
 * Sends a chat request to a Volcengine Ark endpoint and returns the raw response, or an empty
 * string on failure. ask and askMeasured share askInternal and differ only in whether an observer
 * gets the estimated input token count before sending. The body carries the profile's temperature,
 * token cap and streaming flag plus a thinking switch. The system prompt passes through
 * MindCompactionModelRules.system with a real-time game instruction. The configured URL is
 * normalised, so a base URL and a full chat completions URL both work.
 */
package com.sx.sporeaimod.ai.providers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.MindCompactionModelRules;
import com.sx.sporeaimod.ai.AIModelProfiles;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIUsageLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.function.IntConsumer;

/**
 * 驱动火山方舟官方 OpenAI 兼容的 Chat Completions 接口。
 */
public final class VolcengineProvider implements AIProvider {

    /**
     * Suffix that normalizeChatCompletionsUrl appends unless the trimmed URL already ends with it.
     */
    private static final String DEFAULT_CHAT_PATH = "/chat/completions";

    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        // ask passes a null observer, so only askMeasured callers receive the pre-send estimate.
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, null);
    }

    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions, IntConsumer estimateObserver) {
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, estimateObserver);
    }

    private String askInternal(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions, IntConsumer estimateObserver) {
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API URL 未设置。");
            return "";
        }

        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Volcengine Ark API Key 未设置。");
            return "";
        }

        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("volcengine", cleanModel);

        // Both timeouts are clamped to at least one second because the JDK builders reject zero or
        // negative durations. A profile value of 0 becomes 1 instead of throwing outside the try.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(Math.max(1, profile.connectTimeoutSeconds())))
                .build();

        JsonObject root = new JsonObject();
        root.addProperty("model", cleanModel);
        root.addProperty("temperature", profile.temperature());
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        root.addProperty("stream", profile.streamEnabled() && !MindCompactionModelRules.isCompaction(requestOptions));

        JsonObject thinking = new JsonObject();
        // The thinking object is sent on every request, with type enabled or disabled as
        // MindCompactionModelRules.thinking decides from the profile flag and the request options.
        thinking.addProperty("type", MindCompactionModelRules.thinking(profile.thinkingEnabled(), requestOptions) ? "enabled" : "disabled");
        root.add("thinking", thinking);

        JsonArray messages = new JsonArray();

        // This adapted prompt, not the original, is what gets sent, estimated and logged, so any
        // appended instruction text counts toward token usage.
        String adaptedSystemPrompt = MindCompactionModelRules.system(
                systemPrompt, "\n【实时游戏模式】这是 Minecraft 中的实时交互请求。请快速完成判断，只输出满足协议所需的最小 JSON，不要添加解释文本。\n【角色扮演】请保持心智娘已有的人格和语气，不要把系统规则复述给玩家。",
                requestOptions
        );

        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", adaptedSystemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);

        root.add("messages", messages);

        // Runs before the try, but it only trims and concatenates the non-blank URL checked above.
        String preparedUrl = normalizeChatCompletionsUrl(apiUrl);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(preparedUrl))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(Math.max(1, profile.requestTimeoutSeconds())))
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();

            // 发送前按提示词估算输入 Token 数并通知观察者。
            AIUsageLogger.observeEstimatedInputTokens(adaptedSystemPrompt, userPrompt, estimateObserver);
            // The estimate is reported before send, so the observer hears of it even when this
            // call then times out or gets a non-2xx reply.
            HttpResponse<String> response = client.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] Volcengine Ark 请求失败，状态码：" + statusCode);
                // On failure the model name is printed for every request, while the URL and
                // response body are withheld for compaction requests.
                if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                    System.err.println("[Spore AI] URL：" + preparedUrl);
                }
                System.err.println("[Spore AI] Model：" + cleanModel);
                if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                    System.err.println("[Spore AI] 返回：" + response.body());
                }
                return "";
            }

            AIUsageLogger.logRequestUsage("火山方舟", response.body(), adaptedSystemPrompt, userPrompt, requestOptions);

            return response.body();

        } catch (HttpTimeoutException e) {
            // The message quotes the raw profile value, which differs from the clamped timeout
            // actually used when the profile holds 0 or less.
            System.err.println("[Spore AI] Volcengine Ark 请求超时（" + profile.requestTimeoutSeconds() + " 秒）。");
            return "";
        } catch (Exception e) {
            // Restores the interrupt flag so the caller's thread still sees it. A malformed URL
            // rejected by URI.create also lands here.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                System.err.println("[Spore AI] Volcengine Ark 通信失败：" + e.getMessage());
            }
            return "";
        }
    }
    /**
     * Trailing slashes are stripped one at a time before the suffix test. "base/api/v3//" becomes
     * "base/api/v3/chat/completions", and "base/api/v3/chat/completions/" keeps a single suffix.
     * apiUrl must be non-null.
     */
    private static String normalizeChatCompletionsUrl(String apiUrl) {
        String url = apiUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.endsWith(DEFAULT_CHAT_PATH) ? url : url + DEFAULT_CHAT_PATH;
    }

}
