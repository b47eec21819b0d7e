package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Memory-epoch fences split a journal into scopes. Summaries belong to the scope after the latest
 * fence, and only while the saved memory agrees with that fence.
 */
public final class MindCompactionBoundaryRules {
    /** The epoch of rows before any recorded fence; a fence may not name it. */
    public static final UUID LEGACY_EPOCH = new UUID(0L, 0L);
    public record Fence(long sequence, UUID epoch, boolean valid) { }
    /** MISMATCH: the journal's latest fence is invalid or names another epoch than the saved memory. */
    public enum Status { READY, INVALID_EPOCH, MISMATCH }
    public record Boundary(Status status, UUID epoch, long afterSequence) { }

    private MindCompactionBoundaryRules() { }

    /** A canonical UUID (either case), else null. */
    private static UUID uuid(String text) {
        try {
            UUID value = UUID.fromString(text);
            return value.toString().equalsIgnoreCase(text) ? value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Null for rows that are not fences; an unreadable epoch gives an invalid fence. */
    public static Fence fence(MindDialogueJournal.Entry entry) {
        if (entry.kind() != MindDialogueJournal.Kind.MEMORY_EPOCH) return null;
        UUID epoch = entry.text() == null ? null : uuid(entry.text());
        return new Fence(entry.sequence(), epoch, epoch != null && !epoch.equals(LEGACY_EPOCH));
    }

    /** Keeps the latest fence of rows fed in order; before any, the legacy epoch at sequence 0. */
    public static final class Tracker {
        private Fence latest = new Fence(0L, LEGACY_EPOCH, true);

        public void accept(MindDialogueJournal.Entry entry) {
            Fence found = fence(entry);
            if (found != null) latest = found;
        }

        /** A blank saved epoch is the legacy epoch. */
        public Boundary resolve(String savedEpoch) {
            UUID saved = savedEpoch == null || savedEpoch.isBlank() ? LEGACY_EPOCH : uuid(savedEpoch);
            if (saved == null) return new Boundary(Status.INVALID_EPOCH, null, latest.sequence());
            if (!latest.valid() || !latest.epoch().equals(saved)) return new Boundary(Status.MISMATCH, latest.epoch(), latest.sequence());
            return new Boundary(Status.READY, latest.epoch(), latest.sequence());
        }
    }

    public static boolean sameBoundary(Boundary boundary, UUID epoch, long fence) {
        return boundary.status() == Status.READY && boundary.epoch().equals(epoch) && boundary.afterSequence() == fence;
    }
}
