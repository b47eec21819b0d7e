package com.sx.sporeaimod;

public final class MindDialogueArchive {
    /**
     * One turn of a Mind's saved memory, handed to the repository when an archive is started.
     */
    public record Seed(MindDialogueJournal.Kind kind, String text) { }
    private MindDialogueArchive() { }
}
