package com.sx.sporeaimod.ai;

/** Request settings per provider. Streaming is off everywhere: callers read one whole body. */
public final class AIModelProfiles {
    public record Profile(int maxTokens, double temperature, boolean streamEnabled, boolean thinkingEnabled,
                          String reasoningEffort, int connectTimeoutSeconds, int requestTimeoutSeconds) { }

    private static final Profile PLAIN = new Profile(4096, 0.7, false, false, "", 10, 60);
    /** These two services think by default; the rules turn it off for compaction. */
    private static final Profile THINKING = new Profile(4096, 0.7, false, true, "", 10, 120);

    /** The model does not change the defaults; it may be null. */
    public static Profile get(String provider, String model) {
        return "volcengine".equals(provider) || "zhipu".equals(provider) ? THINKING : PLAIN;
    }

    private AIModelProfiles() { }
}
