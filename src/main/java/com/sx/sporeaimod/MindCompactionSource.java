/*
 * Chooses the next slice of a dialogue journal to archive and packages it as a size-capped, hashed
 * JSON batch. select calls the Reader twice: a Scan pass resolves the compaction boundary, counts
 * speech since the last fence and checks the saved cursor. A Packer pass then copies whole or
 * split utterances until the encoded JSON would exceed maxBytes. Both passes use the same encode
 * routine, so the size measured while packing is the size of the returned payload. When select
 * stops early, the Selection status says why no batch was produced.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Selects one bounded, ordered archive batch from the durable local source.
 *
 * <p>The visitor is deliberately streaming: the source must deliver exactly one live snapshot in
 * ascending sequence order, while this class retains only scalar cursors, boundary state, the
 * small recency window and the already-budgeted packed fragments. A split move is accepted only
 * after the complete batch plus its cursor still fits the hard limit.
 */
public final class MindCompactionSource {
    /**
     * Outcomes of select; only READY carries a Batch, and WAITING and OVERSIZED_METADATA also
     * report the old-utterance count, while the others report 0.
     */
    public enum Status { READY, WAITING, NEEDS_RECOVERY, INVALID_EPOCH, STALE_PROGRESS, INVALID_CURSOR, OVERSIZED_METADATA }
    /**
     * Resume point: a journal sequence plus a byte offset into that entry's UTF-8 text, where (n,
     * 0) means entry n has not been started; packing the whole of entry n moves the cursor to (n +
     * 1, 0).
     */
    public record Cursor(long sequence, int utf8Offset) {
        public Cursor {
            if (sequence < 1L || utf8Offset < 0) throw new IllegalArgumentException("invalid source cursor");
        }
    }
    /**
     * Saved progress, resumable only while its epoch and fence still name the boundary resolved
     * from the journal.
     */
    public record Progress(UUID epoch, long fence, Cursor cursor) {
        public Progress {
            Objects.requireNonNull(epoch);
            Objects.requireNonNull(cursor);
            if (fence < 0L) throw new IllegalArgumentException("invalid fence");
        }
    }
    /**
     * One archived utterance or a slice of it: utf8Start and utf8End are byte offsets into the
     * entry's UTF-8 text, and a slice is partial when it does not span 0 to originalUtf8Bytes.
     */
    public record Fragment(UUID id, long sequence, long epochMillis, long revision, String speaker,
                           boolean legacy, int utf8Start, int utf8End, int originalUtf8Bytes, String text) { }
    /**
     * json is the exact encoded payload and sha256 the lowercase hex SHA-256 of its UTF-8 bytes.
     */
    public record Batch(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                        Cursor from, Cursor to, List<Fragment> fragments, String json, String sha256) {
        public Batch { fragments = List.copyOf(fragments); }
    }
    public record Selection(Status status, long oldUtterances, Batch batch) { }
    @FunctionalInterface
    public interface Reader {
        /**
         * Must push entries in ascending sequence order; select calls visit twice per selection
         * and needs the last entry of the first pass to be the snapshot's throughSequence.
         */
        void visit(Consumer<MindDialogueJournal.Entry> visitor) throws IOException;
    }

    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private MindCompactionSource() { }

    /**
     * Player and hive lines, legacy or not, are the only kinds counted, retained or archived.
     */
    private static boolean speech(MindDialogueJournal.Kind kind) {
        return kind == MindDialogueJournal.Kind.PLAYER || kind == MindDialogueJournal.Kind.HIVE
                || kind == MindDialogueJournal.Kind.LEGACY_PLAYER
                || kind == MindDialogueJournal.Kind.LEGACY_HIVE;
    }

    /**
     * True when offset lies inside the text and does not point at a UTF-8 continuation byte
     * (10xxxxxx); offset 0 qualifies for any non-empty text, and an offset equal to the length is
     * rejected.
     */
    private static boolean utf8Boundary(byte[] text, int offset) {
        return offset >= 0 && offset < text.length && (offset == 0 || (text[offset] & 0xC0) != 0x80);
    }

    public static Selection select(MindDialogueJournal.Snapshot snapshot, Reader reader, String savedEpoch,
                                   Progress progress, int retain, int threshold, int maxBytes)
            throws IOException {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(reader);
        // Ranges: retain 0 to 100 newest utterances kept out of the batch, threshold 1 to 10 000
        // old utterances before compacting, and a JSON budget of 1 024 to 8 192 bytes.
        if (retain < 0 || retain > 100 || threshold < 1 || threshold > 10_000
                || maxBytes < 1_024 || maxBytes > 8_192) {
            throw new IllegalArgumentException("invalid compaction limits");
        }
        Cursor requested = progress == null ? new Cursor(1L, 0) : progress.cursor();
        // Without progress the scan counts from (1, 0); fences reset the counts anyway, so only
        // speech after the last fence is tallied.
        Scan scan = new Scan(requested, retain, snapshot.throughSequence());
        reader.visit(scan::accept);
        // The last visited sequence must equal the snapshot cutoff; an empty visit leaves 0, which
        // matches only a snapshot through 0.
        if (scan.sequence != snapshot.throughSequence())
            throw new IOException("source snapshot cutoff changed");
        MindCompactionBoundaryRules.Boundary boundary = scan.tracker.resolve(savedEpoch);
        if (boundary.status() == MindCompactionBoundaryRules.Status.INVALID_EPOCH)
            return new Selection(Status.INVALID_EPOCH, 0L, null);
        if (boundary.status() != MindCompactionBoundaryRules.Status.READY)
            return new Selection(Status.NEEDS_RECOVERY, 0L, null);
        // Progress saved under a different epoch or fence belongs to an earlier boundary and is
        // not resumed.
        if (progress != null && !MindCompactionBoundaryRules.sameBoundary(boundary, progress.epoch(), progress.fence()))
            return new Selection(Status.STALE_PROGRESS, 0L, null);
        // A fresh start begins just after the boundary's afterSequence; saved progress resumes at
        // its own cursor.
        Cursor from = progress == null ? new Cursor(Math.addExact(boundary.afterSequence(), 1L), 0) : requested;
        // A saved cursor must have landed on a speech entry at a character start, or sit at
        // throughSequence + 1 with offset 0, and must lie after the fence.
        if (progress != null && (!scan.cursorValid || from.sequence() <= boundary.afterSequence()))
            return new Selection(Status.INVALID_CURSOR, 0L, null);
        // Recent utterances at or past the start stay for live context and are not old; for
        // example 12 pending with 4 retained gives old = 8.
        long retainedPending = scan.recent.stream().filter(seq -> seq >= from.sequence()).count();
        long old = scan.pending - retainedPending;
        // With threshold 10, old = 8 waits; a cursor inside an entry (offset > 0) skips the
        // threshold so a split utterance is completed without waiting for more old lines.
        if (old <= 0L || (old < threshold && from.utf8Offset() == 0))
            return new Selection(Status.WAITING, Math.max(0L, old), null);
        // Packing stops before the oldest retained utterance; with nothing retained every later
        // entry is eligible.
        long before = scan.recent.isEmpty() ? Long.MAX_VALUE : scan.recent.getFirst();
        Packer pack = new Packer(snapshot.key(), boundary, from, before, maxBytes);
        reader.visit(pack::accept);
        // Rows stay empty when, for example, not one character of the first eligible utterance
        // fits beside the batch metadata within maxBytes.
        if (pack.rows.isEmpty())
            return new Selection(Status.OVERSIZED_METADATA, old, null);
        // Re-encoding the final rows and cursors reproduces the JSON whose size the packer last
        // accepted, so the hash covers the checked payload.
        String json = encode(snapshot.key(), boundary, from, pack.to, pack.rows);
        return new Selection(Status.READY, old, new Batch(snapshot.key(), boundary, from, pack.to,
                pack.rows, json, hash(json)));
    }

    /**
     * First pass: feeds the boundary tracker, counts speech since the last fence, keeps the
     * sequence numbers of the newest retain speech entries and checks where the requested cursor
     * lands.
     */
    private static final class Scan {
        final MindCompactionBoundaryRules.Tracker tracker = new MindCompactionBoundaryRules.Tracker();
        final ArrayDeque<Long> recent = new ArrayDeque<>();
        final Cursor cursor;
        final int retain;
        long pending, sequence;
        boolean cursorValid;
        Scan(Cursor cursor, int retain, long through) {
            this.cursor = cursor; this.retain = retain;
            // A cursor just past the snapshot (throughSequence + 1, offset 0) is valid even though
            // no entry will match it.
            cursorValid = cursor.sequence() == through + 1L && cursor.utf8Offset() == 0;
        }
        void accept(MindDialogueJournal.Entry e) {
            tracker.accept(e);
            sequence = e.sequence();
            // A nonzero offset is accepted only on a speech entry and only at a UTF-8 character
            // start.
            if (e.sequence() == cursor.sequence()) {
                cursorValid = cursor.utf8Offset() == 0
                        || (MindCompactionSource.speech(e.kind()) && MindCompactionSource.utf8Boundary(
                        e.text().getBytes(StandardCharsets.UTF_8), cursor.utf8Offset()));
            }
            // A fence starts a new compaction span, so counts and the recency window restart after
            // it.
            if (MindCompactionBoundaryRules.fence(e) != null) {
                pending = 0L;
                recent.clear();
                return;
            }
            if (!MindCompactionSource.speech(e.kind())) return;
            // Only utterances at or after the cursor count as pending, while the recency window
            // still takes earlier ones.
            if (e.sequence() >= cursor.sequence()) pending++;
            if (retain > 0) {
                // recent never exceeds retain entries and holds the newest sequence numbers in
                // ascending order.
                recent.addLast(e.sequence());
                if (recent.size() > retain) recent.removeFirst();
            }
        }
    }

    /**
     * Second pass: appends contiguous speech from from up to before while the encoded batch fits
     * limit, and once an entry does not fit it stops for good, so no entry is ever skipped.
     */
    private static final class Packer {
        final MindDialogueJournal.Key key;
        final MindCompactionBoundaryRules.Boundary boundary;
        final Cursor from;
        final long before;
        final int limit;
        final List<Fragment> rows = new ArrayList<>();
        Cursor to;
        boolean finished;
        Packer(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, Cursor from,
               long before, int limit) {
            this.key = key; this.boundary = boundary; this.from = from; this.before = before;
            this.limit = limit; to = from;
        }
        void accept(MindDialogueJournal.Entry e) {
            if (finished || e.sequence() < from.sequence() || e.sequence() >= before
                    || !MindCompactionSource.speech(e.kind())) return;
            byte[] text = e.text().getBytes(StandardCharsets.UTF_8);
            // Only the starting entry resumes mid-text; later entries start at byte 0.
            int start = e.sequence() == from.sequence() ? from.utf8Offset() : 0;
            Fragment whole = MindCompactionSource.fragment(e, text, start, text.length);
            Cursor end = new Cursor(Math.addExact(e.sequence(), 1L), 0);
            ArrayList<Fragment> attempt = new ArrayList<>(rows);
            attempt.add(whole);
            // Trial-encodes the whole batch with the cursor moved past this entry and measures its
            // UTF-8 bytes against the hard limit.
            if (MindCompactionSource.bytes(MindCompactionSource.encode(key, boundary, from, end, attempt)) <= limit) {
                rows.add(whole); to = end; return;
            }
            // Entries after the first are never split; the batch ends before this one, leaving it
            // for a batch starting at to.
            if (!rows.isEmpty()) { finished = true; return; }
            // Binary search for the longest prefix, cut on a UTF-8 character boundary, that still fits.
            int low = start + 1, high = text.length, best = start;
            while (low <= high) {
                int probe = low + (high - low) / 2;
                // Each probe is moved back to its character's first byte, so a split never cuts a
                // multi-byte character; a probe that falls back to start yields nothing and the
                // search moves higher.
                int at = probe;
                while (at > start && at < text.length && (text[at] & 0xC0) == 0x80) at--;
                if (at <= start) { low = probe + 1; continue; }
                // A prefix reaching the full length is the whole entry, so the cursor moves to the
                // next entry rather than to an offset equal to the length, which Scan would
                // reject.
                Cursor candidate = at == text.length ? end : new Cursor(e.sequence(), at);
                if (MindCompactionSource.bytes(MindCompactionSource.encode(key, boundary, from, candidate,
                        List.of(MindCompactionSource.fragment(e, text, start, at)))) <= limit) {
                    best = at; low = probe + 1;
                } else high = probe - 1;
            }
            // If no prefix fits, nothing is added and select reports OVERSIZED_METADATA.
            if (best > start) {
                rows.add(MindCompactionSource.fragment(e, text, start, best));
                to = best == text.length ? end : new Cursor(e.sequence(), best);
            }
            // A split or empty outcome ends the batch at this point.
            finished = true;
        }
    }

    /**
     * Copies entry metadata, collapses the kind to PLAYER or HIVE plus a legacy flag, and decodes
     * the byte slice, whose ends are character starts or the text end.
     */
    private static Fragment fragment(MindDialogueJournal.Entry e, byte[] bytes, int start, int end) {
        boolean player = e.kind() == MindDialogueJournal.Kind.PLAYER
                || e.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER;
        boolean legacy = e.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER
                || e.kind() == MindDialogueJournal.Kind.LEGACY_HIVE;
        return new Fragment(e.id(), e.sequence(), e.epochMillis(), e.personalityRevision(),
                player ? "PLAYER" : "HIVE", legacy, start, end, bytes.length,
                new String(bytes, start, end - start, StandardCharsets.UTF_8));
    }

    private static JsonObject cursor(Cursor c) {
        JsonObject j = new JsonObject(); j.addProperty("seq", c.sequence());
        j.addProperty("utf8Offset", c.utf8Offset()); return j;
    }
    /**
     * Builds the version-1 payload; Packer calls this for every trial, so any field added here
     * counts against maxBytes.
     */
    private static String encode(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary,
                                 Cursor from, Cursor to, List<Fragment> rows) {
        JsonObject j = new JsonObject(); j.addProperty("v", 1);
        j.addProperty("mind", key.mind().toString()); j.addProperty("player", key.player().toString());
        // fence records the boundary's afterSequence, the value sameBoundary later compares with
        // saved progress.
        j.addProperty("epoch", boundary.epoch().toString()); j.addProperty("fence", boundary.afterSequence());
        j.add("from", cursor(from)); j.add("to", cursor(to));
        JsonArray array = new JsonArray();
        for (Fragment f : rows) {
            JsonObject row = new JsonObject(); row.addProperty("id", f.id().toString());
            row.addProperty("seq", f.sequence()); row.addProperty("at", f.epochMillis());
            row.addProperty("revision", f.revision()); row.addProperty("speaker", f.speaker());
            row.addProperty("legacy", f.legacy()); row.addProperty("utf8Start", f.utf8Start());
            row.addProperty("utf8End", f.utf8End()); row.addProperty("originalUtf8Bytes", f.originalUtf8Bytes());
            row.addProperty("text", f.text()); array.add(row);
        }
        j.add("utterances", array); return JSON.toJson(j);
    }
    /**
     * Sizes are UTF-8 byte counts, not String lengths: a character like é counts as 2.
     */
    private static int bytes(String s) { return s.getBytes(StandardCharsets.UTF_8).length; }
    /**
     * SHA-256 is a MessageDigest algorithm every Java platform must provide, so the catch is not
     * expected to run.
     */
    private static String hash(String s) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(s.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
