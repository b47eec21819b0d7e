/*
 * Sends a GLM chat request to the configured Zhipu endpoint and returns the raw response, or an
 * empty string on failure. ask and askMeasured both run askInternal, and only askMeasured reports
 * an input-token estimate before the send. The body combines profile settings with request
 * options: the output cap is the smaller limit and streaming is off for compaction. Thinking and
 * an optional reasoning_effort follow MindCompactionModelRules.thinking. Unlike the Volcengine
 * driver, the URL is used as given after trimming, and timeouts are taken from the profile
 * unclamped.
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
 * 驱动智谱开放平台 GLM 系列模型。thinking 是否开启由模型配置与请求选项共同决定。
 */
public final class ZhipuProvider implements AIProvider {

    /**
     * Sends a Zhipu/GLM chat completion request and returns the raw JSON response.
     */
    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        // A null observer means no pre-send estimate is reported to the caller.
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, null);
    }

    @Override
    public String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions, IntConsumer estimateObserver) {
        return askInternal(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, estimateObserver);
    }

    private String askInternal(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions, IntConsumer estimateObserver) {
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] Zhipu API URL 未设置。");
            return "";
        }

        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] Zhipu API Key 未设置。");
            return "";
        }

        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("zhipu", cleanModel);

        // The profile's connect timeout must be positive: the JDK builder rejects zero or negative
        // durations, and this runs outside the try.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds()))
                .build();

        JsonObject root = new JsonObject();
        root.addProperty("model", cleanModel);
        root.addProperty("temperature", profile.temperature());
        // Profile 4096 with options 800 sends 800. requestOptions must be non-null here, outside
        // the try.
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        root.addProperty("stream", profile.streamEnabled() && !MindCompactionModelRules.isCompaction(requestOptions));

        // thinking 以对象形式发送：{ "type": "enabled" | "disabled" }
        JsonObject thinking = new JsonObject();
        thinking.addProperty("type", MindCompactionModelRules.thinking(profile.thinkingEnabled(), requestOptions) ? "enabled" : "disabled");
        root.add("thinking", thinking);
        // reasoning_effort is added only when thinking resolves to enabled and the profile gives a
        // non-blank effort. With thinking disabled, the field is left out even if the profile sets
        // one.
        if (MindCompactionModelRules.thinking(profile.thinkingEnabled(), requestOptions) && !profile.reasoningEffort().isBlank()) {
            root.addProperty("reasoning_effort", profile.reasoningEffort());
        }

        JsonArray messages = new JsonArray();

        // The adapted prompt is the one sent, estimated and usage-logged, so any appended
        // instructions are counted.
        String adaptedSystemPrompt = MindCompactionModelRules.system(
                systemPrompt, "\n【实时游戏模式】这是 Minecraft 实时交互请求。请优先快速完成判断，不要进行冗长推理；只输出满足协议所需的最小 JSON，不要添加解释文本。",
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

        try {
            // URI.create runs inside the try, so a malformed URL is caught below and returns
            // empty. The request timeout, like the connect timeout, must come from a positive
            // profile value.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl.trim()))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();

            // Fires after the request is built and before sending, so the observer is notified
            // even if the send fails.
            AIUsageLogger.observeEstimatedInputTokens(adaptedSystemPrompt, userPrompt, estimateObserver);
            HttpResponse<String> response = client.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();
            // Only 2xx is success. The response body is withheld from the error log for compaction
            // requests.
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] Zhipu/GLM 请求失败，状态码：" + statusCode);
                if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                    System.err.println("[Spore AI] 返回：" + response.body());
                }
                return "";
            }

            AIUsageLogger.logRequestUsage("智谱GLM", response.body(), adaptedSystemPrompt, userPrompt, requestOptions);

            return response.body();

        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] Zhipu/GLM 请求超时。");
            return "";
        } catch (Exception e) {
            // Restores the interrupt flag that the interrupted send cleared. Other failures are
            // logged only outside compaction.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                System.err.println("[Spore AI] Zhipu/GLM 通信失败：" + e.getMessage());
            }
            return "";
        }
    }
}
