package com.sx.sporeaimod;

import java.util.List;

/**
 * A Mind's saved memory for one player: its name, the memory epoch ("" before any epoch was
 * recorded) and the remembered turns, whose speaker is "PLAYER" or the Mind's name.
 */
public record MindMemoryArchive(String sourceName, String memoryEpoch, List<Turn> conversation) {
    public record Turn(String speaker, String message) {}
    public MindMemoryArchive { conversation = List.copyOf(conversation); }
}
