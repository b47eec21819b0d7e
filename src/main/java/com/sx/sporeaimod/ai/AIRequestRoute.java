/*
 * Names the two routes a request can take: GAMEPLAY or MEMORY_COMPACTION.
 */
package com.sx.sporeaimod.ai;

public enum AIRequestRoute { GAMEPLAY, MEMORY_COMPACTION }
