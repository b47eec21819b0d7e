/*
 * Carries the settings for one request: its route, caps, reasoning tokens and telemetry
 * identifiers.
 */
package com.sx.sporeaimod.ai;

import java.util.UUID;

public record AIRequestOptions(AIRequestRoute route, int maxOutputTokens, int contextMessages, int memoryRows,
                               int reasoningTokens, String telemetrySession, UUID telemetryMindId) { }
