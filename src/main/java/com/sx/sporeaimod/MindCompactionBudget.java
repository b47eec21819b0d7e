package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Daily token budgets, one per player's Mind and one for the server, kept in memory. A request
 * reserves its worst case first; settling replaces the reservation with the reported usage.
 * Days are UTC days of the millisecond clock passed in, and the budgets are read live.
 */
public final class MindCompactionBudget {
    public enum Reason { GRANTED, MIND_BUDGET, SERVER_BUDGET }
    public record Reservation(UUID id, MindDialogueJournal.Key key, long tokens, long day) { }
    public record Decision(Reservation reservation, Reason reason) { }
    /** usageKnown is false once a charge of the Mind today stayed at its reservation because usage was unknown. */
    public record Figures(long mindUsed, long mindBudget, long serverUsed, long serverBudget, boolean usageKnown) { }

    private final Map<MindDialogueJournal.Key, Long> used = new HashMap<>();
    private final Set<MindDialogueJournal.Key> unknown = new HashSet<>();
    private final Map<UUID, Reservation> open = new HashMap<>();
    private long day = Long.MIN_VALUE, serverUsed;

    /** A new day forgets the old counts; reservations of the old day settle against nothing. */
    private void roll(long now) {
        long today = Math.floorDiv(now, 86_400_000L);
        if (today == day) return;
        day = today; used.clear(); unknown.clear(); serverUsed = 0L;
    }

    public synchronized Decision reserve(MindDialogueJournal.Key key, long tokens, long now) {
        if (tokens < 1L) throw new IllegalArgumentException("reservation tokens");
        roll(now);
        long mind = used.getOrDefault(key, 0L);
        if (mind + tokens > HiveConfig.COMPACTION_MIND_DAILY_TOKENS.get()) return new Decision(null, Reason.MIND_BUDGET);
        if (serverUsed + tokens > HiveConfig.COMPACTION_SERVER_DAILY_TOKENS.get()) return new Decision(null, Reason.SERVER_BUDGET);
        Reservation reservation = new Reservation(UUID.randomUUID(), key, tokens, day);
        open.put(reservation.id(), reservation);
        used.put(key, mind + tokens); serverUsed += tokens;
        return new Decision(reservation, Reason.GRANTED);
    }

    /** Null usage keeps the whole reservation charged. An unknown or already settled id is ignored. */
    public synchronized void settle(UUID id, Long usedOrNull, long now) {
        Reservation reservation = open.remove(id);
        roll(now);
        if (reservation == null || reservation.day() != day) return;
        if (usedOrNull == null) { unknown.add(reservation.key()); return; }
        long change = Math.max(0L, usedOrNull) - reservation.tokens();
        used.merge(reservation.key(), change, Long::sum); serverUsed += change;
    }

    public synchronized Figures figures(MindDialogueJournal.Key key, long now) {
        roll(now);
        return new Figures(used.getOrDefault(key, 0L), HiveConfig.COMPACTION_MIND_DAILY_TOKENS.get(), serverUsed,
                HiveConfig.COMPACTION_SERVER_DAILY_TOKENS.get(), !unknown.contains(key));
    }
}
