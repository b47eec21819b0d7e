/*
 * Sends one system-plus-user chat request to the configured DeepSeek endpoint and returns the raw
 * response text, or an empty string on failure. The model's profile from AIModelProfiles supplies
 * the timeouts, temperature, a token ceiling and the streaming flag. AIRequestOptions caps output
 * tokens and, through MindCompactionModelRules, turns off streaming and error-body logging for
 * compaction requests. Usage is logged only after a 2xx reply.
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

/**
 * 驱动 DeepSeek 官方 API，请求格式与 OpenAI Chat Completions 相同。
 */
public final class DeepSeekProvider implements AIProvider {

    /**
     * Sends a DeepSeek chat completion request and returns the raw JSON response.
     */
    @Override
    public String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions) {
        // A missing URL or key returns empty before any network work. Both checks run before
        // requestOptions is first read.
        if (apiUrl == null || apiUrl.isBlank()) {
            System.err.println("[Spore AI] DeepSeek API URL 未设置。");
            return "";
        }

        if (apiKey == null || apiKey.isBlank()) {
            System.err.println("[Spore AI] DeepSeek API Key 未设置。");
            return "";
        }

        // The trimmed name is both the profile lookup key and the "model" field sent, so
        // surrounding spaces in configuration reach neither.
        String cleanModel = model == null ? "" : model.trim();
        AIModelProfiles.Profile profile = AIModelProfiles.get("deepseek", cleanModel);

        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(profile.connectTimeoutSeconds()))
                .build();

        JsonObject root = new JsonObject();
        root.addProperty("model", cleanModel);
        root.addProperty("temperature", profile.temperature());
        // The output cap is the smaller limit: profile 4096 and options 800 send 800. This runs
        // outside the try, so a null requestOptions throws here instead of returning empty.
        root.addProperty("max_tokens", Math.min(profile.maxTokens(), requestOptions.maxOutputTokens()));
        // Streaming is requested only when the profile allows it and the request is not a
        // compaction. BodyHandlers.ofString still reads the whole body, so the caller gets the
        // complete streamed text.
        root.addProperty("stream", profile.streamEnabled() && !MindCompactionModelRules.isCompaction(requestOptions));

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
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl.trim()))
                    .header("Authorization", "Bearer " + apiKey.trim())
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(profile.requestTimeoutSeconds()))
                    .POST(HttpRequest.BodyPublishers.ofString(root.toString()))
                    .build();

            HttpResponse<String> response = client.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
            );

            int statusCode = response.statusCode();
            // Only 2xx counts as success: 200 and 204 pass, while 199 and 300 fail.
            if (statusCode < 200 || statusCode >= 300) {
                System.err.println("[Spore AI] DeepSeek 请求失败，状态码：" + statusCode);
                if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                    System.err.println("[Spore AI] 返回：" + response.body());
                }
                return "";
            }

            // 根据原始响应记录本次请求的 Token 用量。
            AIUsageLogger.logRequestUsage("DeepSeek", response.body(), systemPrompt, userPrompt, requestOptions);

            return response.body();

        } catch (HttpTimeoutException e) {
            // HttpTimeoutException is an IOException subclass, so this catch must stay above the
            // general one. It is logged even for compaction requests.
            System.err.println("[Spore AI] DeepSeek 请求超时。");
            return "";
        } catch (Exception e) {
            // Restores the interrupt flag that the interrupted send cleared, so the caller's
            // thread still sees it after the empty return. A URL rejected by URI.create also ends
            // here.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!MindCompactionModelRules.isCompaction(requestOptions)) {
                System.err.println("[Spore AI] DeepSeek 通信失败：" + e.getMessage());
            }
            return "";
        }
    }
}
