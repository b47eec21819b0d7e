/*
 * Declares the mod's shared settings in three sections, dialogue, compaction and ai, and builds
 * one spec from them in the static block. Callers read each value live through get(), and the
 * settings server writes COMPACTION_ENABLED through set(). Integer settings are defined with
 * ranges, such as retained between 0 and 100.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Settings shared by client and server, in config/spore_ai-common.toml. */
public final class HiveConfig {
    /**
     * One builder holds every value; each push opens a section and its pop closes it, so keys sit
     * under dialogue, compaction or ai.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue DIALOGUE_ARCHIVE_ENABLED;
    public static final ModConfigSpec.IntValue DIALOGUE_EXPORT_MAX_MIB;
    public static final ModConfigSpec.BooleanValue COMPACTION_ENABLED;
    public static final ModConfigSpec.IntValue COMPACTION_THRESHOLD;
    public static final ModConfigSpec.IntValue COMPACTION_RETAINED;
    public static final ModConfigSpec.IntValue COMPACTION_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue COMPACTION_MIND_DAILY_TOKENS;
    public static final ModConfigSpec.IntValue COMPACTION_SERVER_DAILY_TOKENS;
    public static final ModConfigSpec.ConfigValue<String> SUMMARY_LANGUAGE;
    public static final ModConfigSpec.ConfigValue<String> AI_PROVIDER;
    public static final ModConfigSpec.ConfigValue<String> AI_API_URL;
    public static final ModConfigSpec.ConfigValue<String> AI_API_KEY;
    public static final ModConfigSpec.ConfigValue<String> AI_MODEL;
    /**
     * Built after every section is closed, from everything defined on the builder.
     */
    public static final ModConfigSpec SPEC;

    static {
        BUILDER.push("dialogue");
        DIALOGUE_ARCHIVE_ENABLED = BUILDER.comment("Keep and serve the dialogue archive").define("archive_enabled", true);
        DIALOGUE_EXPORT_MAX_MIB = BUILDER.comment("Largest dialogue export, in MiB").defineInRange("export_max_mib", 64, 1, 4096);
        BUILDER.pop();
        BUILDER.push("compaction");
        // Off by default; while it is false, runs are refused and the live check of a running step
        // turns false.
        COMPACTION_ENABLED = BUILDER.comment("Compact old dialogue into AI-written summaries (costs tokens)").define("enabled", false);
        COMPACTION_THRESHOLD = BUILDER.comment("Old utterances needed before a run").defineInRange("threshold", 24, 1, 10_000);
        COMPACTION_RETAINED = BUILDER.comment("Newest utterances never compacted").defineInRange("retained", 12, 0, 100);
        COMPACTION_COOLDOWN_SECONDS = BUILDER.comment("Seconds between runs for one player and Mind").defineInRange("cooldown_seconds", 300, 0, 86_400);
        // Zero is allowed here and for the server budget; with zero, every reservation is refused,
        // since any reservation asks for at least one token.
        COMPACTION_MIND_DAILY_TOKENS = BUILDER.comment("Tokens one Mind may spend a day").defineInRange("mind_daily_tokens", 50_000, 0, 100_000_000);
        COMPACTION_SERVER_DAILY_TOKENS = BUILDER.comment("Tokens the server may spend a day").defineInRange("server_daily_tokens", 500_000, 0, 1_000_000_000);
        SUMMARY_LANGUAGE = BUILDER.comment("Language tag of the summaries, such as en or pt-BR").define("language", "en");
        BUILDER.pop();
        BUILDER.push("ai");
        // Matched exactly in MindCompactionServer.provider; any other text makes a run fail with
        // an unknown-provider error.
        AI_PROVIDER = BUILDER.comment("openai_compatible, deepseek, volcengine or zhipu").define("provider", "openai_compatible");
        AI_API_URL = BUILDER.comment("Chat-completions endpoint").define("api_url", "");
        AI_API_KEY = BUILDER.define("api_key", "");
        // When blank, summaries record the provider id as their model name.
        AI_MODEL = BUILDER.define("model", "");
        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private HiveConfig() { }
}
