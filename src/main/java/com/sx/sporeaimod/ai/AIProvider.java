package com.sx.sporeaimod.ai;

import java.util.function.IntConsumer;

/** A chat-completions service: every failure answers "", never throws for a failed request. */
public interface AIProvider {
    String ask(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt, AIRequestOptions requestOptions);

    /**
     * Reports the estimated input tokens, then asks. Providers that adapt the prompt override
     * this so the estimate covers what is really sent.
     */
    default String askMeasured(String apiUrl, String apiKey, String model, String systemPrompt, String userPrompt,
                               AIRequestOptions requestOptions, IntConsumer estimateObserver) {
        AIUsageLogger.observeEstimatedInputTokens(systemPrompt, userPrompt, estimateObserver);
        return ask(apiUrl, apiKey, model, systemPrompt, userPrompt, requestOptions);
    }
}
