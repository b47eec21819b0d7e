/*
 * Sends chat requests to OpenAI-style Chat Completions endpoints. It first asks for JSON mode and
 * falls back to a plain request when that attempt returns nothing. ask picks the mode from a
 * process-wide cache keyed by URL and model. send builds the body, posts it through one shared
 * HttpClient with fixed 10 s connect and 30 s request timeouts, and returns the raw body or an
 * empty string. The official OpenAI host gets an extra prompt cache key, and providerLabel names
 * the service for usage logs.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 驱动 OpenAI 兼容的 Chat Completions 接口，包括官方 OpenAI API 与其它兼容服务。
 */
public class OpenAICompatibleProvider implements AIProvider {

    // 所有实例共享同一个 HttpClient
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    // 运行时能力缓存：记录每个 apiUrl+model 组合是否支持 JSON mode（response_format json_object）
    // 先尝试 JSON mode，失败时降级并写入此缓存，后续请求跳过尝试直接降级
    private static final Map<String, Boolean> JSON_MODE_SUPPORT = new ConcurrentHashMap<>();

    /**
     * Sends a chat completion request and returns the provider JSON response.
     */
    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        // Unlike the other drivers, only the URL is required here. A missing key just leaves out
        // the Authorization header.
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] ❌ API URL 未设置。");
            return "";
        }

        // When the options do not allow the JSON retry path, one plain request is made and the
        // capability cache is neither read nor written.
        if (!MindCompactionModelRules.allowJsonRetry(requestOptions)) {
            return send(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, false);
        }

        // The key joins the trimmed URL and model with a bar: " u " with a null model gives "u|".
        // Only false is ever stored, so a missing entry means JSON mode is still tried.
        String capabilityKey = apiUrl.trim() + "|" + (model == null ? "" : model.trim());
        if (Boolean.FALSE.equals(JSON_MODE_SUPPORT.get(capabilityKey))) {
            return send(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, false);
        }
        String result = send(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, true);
        // Any empty result counts as JSON mode being unsupported, whether it came from a non-2xx
        // status, a timeout or a network error. The key then stays false for the life of the
        // process, since nothing here removes entries, and this call spends a second request on
        // the plain retry.
        if (!result.isEmpty()) {
            return result;
        }
        // JSON 模式失败：视为不支持 json_object，降级重试
        JSON_MODE_SUPPORT.put(capabilityKey, false);
        return send(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions, false);
    }

    /**
     * 发送请求。jsonMode=true 时附加 response_format json_object。
     * 失败时返回空字符串，由调用方决定是否降级重试。
     */
    private String send(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions, boolean jsonMode) {
        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("openai_compatible", model);

        JsonObject root = new JsonObject();
        root.addProperty("model", cleanModel);

        // Same smaller-of-two cap as the other drivers. Here no temperature or stream field is
        // sent, and the profile only bounds max_tokens.
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));

        // Compaction and gameplay requests get different cache key strings, so the two prompt
        // families are cached apart. No other host receives this field.
        if (isOfficialOpenAI(apiUrl)) {
            root.addProperty("prompt_cache_key", MindCompactionModelRules.isCompaction(requestOptions)
                    ? "spore-ai-memory-compaction-v1"
                    : "spore-ai-gameplay-v2");
        }

        // A failure caused by this field must surface as an empty string, because that is what
        // makes ask fall back.
        if (jsonMode) {
            JsonObject responseFormat = new JsonObject();
            responseFormat.addProperty("type", "json_object");
            root.add("response_format", responseFormat);
        }

        JsonArray messages = new JsonArray();

        JsonObject systemMessage = new JsonObject();
        systemMessage.addProperty("role", "system");
        systemMessage.addProperty("content", systemPrompt);
        messages.add(systemMessage);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", userPrompt);
        messages.add(userMessage);

        root.add("messages", messages);

        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl.trim()))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(30));

            // A null or blank key sends no Authorization header rather than an empty Bearer token.
            if (apiKey != null && !apiKey.isBlank()) {
                builder.header("Authorization", "Bearer " + apiKey.trim());
            }

            HttpResponse<String> response = CLIENT.send(
                    builder.POST(HttpRequest.BodyPublishers.ofString(root.toString())).build(),
                    HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();
            // The JSON-mode tag tells the two attempts apart in the log, since a failed JSON
            // attempt is followed by a plain one.
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] ❌ AI API 请求失败，状态码：" + statusCode
                        + (jsonMode ? "（JSON模式）" : ""));
                if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                    System.err.println("[Spore AI] 返回：" + response.body());
                }
                return "";
            }

            AIUsageLogger.logRequestUsage(providerLabel(apiUrl), response.body(), systemPrompt, userPrompt, requestOptions);

            return response.body();

        } catch (HttpTimeoutException e) {
            System.err.println("[Spore AI] ❌ AI API 请求超时。");
            return "";
        } catch (Exception e) {
            // Restores the interrupt flag before returning empty, so ask's fallback send runs on a
            // thread still marked as interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                System.err.println("[Spore AI] ❌ AI API 通信失败：" + e.getMessage());
            }
            return "";
        }
    }

    /**
     * 通过 Host 而不是路径判断兼容服务，避免把大模型网关、本地代理或第三方路径误识别为官方 OpenAI。
     */
    private static boolean isOfficialOpenAI(String apiUrl) {
        try {
            // A null URL throws on trim and an unparseable one throws in URI.create, and both are
            // caught as not official. A URL without a scheme parses with a null host, which also
            // gives false.
            return "api.openai.com".equalsIgnoreCase(URI.create(apiUrl.trim()).getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 只用于日志展示；官方 OpenAI 以 Host 为准，其它常见兼容端点按关键词识别。
     */
    private static String providerLabel(String apiUrl) {
        if (isOfficialOpenAI(apiUrl)) {
            return "OpenAI";
        }
        // After the host test, plain substring matches on the lowercased URL pick the Gemini or 千问
        // label. A null URL or any unmatched URL gets the generic label.
        String lowerUrl = apiUrl == null ? "" : apiUrl.toLowerCase();
        if (lowerUrl.contains("generativelanguage.googleapis.com")) {
            return "Gemini";
        }
        if (lowerUrl.contains("dashscope.aliyuncs.com")) {
            return "千问";
        }
        return "兼容接口";
    }
}
