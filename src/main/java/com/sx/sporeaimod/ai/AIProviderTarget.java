package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;

/** Where requests go, as the settings name it. */
public record AIProviderTarget(String apiUrl, String apiKey, String model) {
    public static AIProviderTarget fromConfig() {
        return new AIProviderTarget(HiveConfig.AI_API_URL.get(), HiveConfig.AI_API_KEY.get(), HiveConfig.AI_MODEL.get());
    }
}
