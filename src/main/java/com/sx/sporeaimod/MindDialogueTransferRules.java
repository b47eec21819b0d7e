/*
 * Checks and orders a chunked export of several files from server to one client. A Ticket ties a
 * transfer to an actor, mind, request and session with an expiry, and authorized accepts it only
 * when all of them match and it has not expired. Flow is a state machine over the file lengths.
 * For each file a header is sent and acknowledged, chunks are taken, sent and acknowledged until
 * the file is complete, and then an end marker is sent and acknowledged. Every Flow method
 * requires one exact stage and throws otherwise, so callers must alternate send and
 * acknowledgement calls in that order.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MindDialogueTransferRules {
    /**
     * Upper bound for one data chunk; a 20000-byte file is read as ranges of 8192, 8192 and 3616
     * bytes.
     */
    public static final int CHUNK_BYTES = 8192;

    /** Binds an export transfer to its actor, mind, request and server session. */
    public record Ticket(UUID actor, UUID mind, UUID request, UUID session, long expiresAt) {
        public Ticket { Objects.requireNonNull(actor); Objects.requireNonNull(mind); Objects.requireNonNull(request); Objects.requireNonNull(session); }
    }

    /** Checks every identity held by the ticket as well as its expiry. */
    public static boolean authorized(
            Ticket t, UUID actor, UUID mind, UUID request, UUID session,
            boolean permitted, long now) {
        // A null ticket or permitted false fails at once; expiry is strict, so now equal to
        // expiresAt is already rejected.
        return t != null && permitted && t.actor().equals(actor) && t.mind().equals(mind)
                && t.request().equals(request) && t.session().equals(session) && now < t.expiresAt();
    }

    /**
     * Per file the stages run HEADER_READY, HEADER_SENT, then READ_READY, READING, DATA_SENT
     * repeated per chunk, then END_READY, END_SENT; DONE follows the last file.
     */
    public enum Stage { HEADER_READY, HEADER_SENT, READ_READY, READING, DATA_SENT, END_READY, END_SENT, DONE }
    public record Range(int file, long offset, int bytes) {}

    public static final class Flow {
        private final List<Long> lengths;
        private Stage stage = Stage.HEADER_READY;
        private int index, reading;
        /**
         * expected is the position the next data acknowledgement must report; lastSentTick starts
         * at Long.MIN_VALUE so the first dataSent passes for any ordinary tick.
         */
        private long offset, expected, lastSentTick = Long.MIN_VALUE;

        public Flow(List<Long> lengths, long maximumBytes) {
            this.lengths = List.copyOf(lengths);
            // The bounds are at least one file, at most 65536 files and a positive byte limit;
            // they are checked after copying.
            if (lengths.isEmpty() || lengths.size() > 65536 || maximumBytes < 1)
                throw new IllegalArgumentException("transfer bounds");
            long total = 0;
            for (long n : this.lengths) {
                // Comparing against maximumBytes - total avoids overflowing total + n; with a
                // limit of 10 and lengths 6 and 5, the second check is 5 > 4 and throws.
                if (n < 0 || n > maximumBytes - total) throw new IllegalArgumentException("transfer storage limit");
                total += n;
            }
        }

        public Stage stage() { return stage; }
        public int index() { return index; }
        public long offset() { return offset; }
        public void headerSent() { require(Stage.HEADER_READY); stage = Stage.HEADER_SENT; }
        public void ackHeader(int file, long position) {
            require(Stage.HEADER_SENT); exact(file, position, 0);
            // A zero-length file skips reading and goes straight to END_READY.
            stage = lengths.get(index) == 0 ? Stage.END_READY : Stage.READ_READY;
        }
        public Range takeRange() {
            require(Stage.READ_READY);
            // READ_READY is only reached while offset is below the length, so the chunk is
            // positive, and the cast is exact because it never exceeds CHUNK_BYTES.
            reading = (int) Math.min(CHUNK_BYTES, lengths.get(index) - offset);
            stage = Stage.READING;
            return new Range(index, offset, reading);
        }
        public void dataSent(int bytes, long tick) {
            require(Stage.READING);
            if (bytes != reading) throw new IllegalArgumentException("short transfer read");
            // Allows at most one chunk per tick; a second dataSent with the same tick value
            // throws.
            if (tick == lastSentTick) throw new IllegalStateException("tick byte allowance already used");
            expected = offset + bytes; lastSentTick = tick; stage = Stage.DATA_SENT;
        }
        public void ackData(int file, long position) {
            require(Stage.DATA_SENT); exact(file, position, expected); offset = expected;
            // offset only advances when the client acknowledges, not when data is sent.
            stage = offset == lengths.get(index) ? Stage.END_READY : Stage.READ_READY;
        }
        public void endSent() { require(Stage.END_READY); stage = Stage.END_SENT; }
        public void ackFile(int file, long position) {
            require(Stage.END_SENT); exact(file, position, lengths.get(index));
            // The file acknowledgement must report the full length; offset resets for the next
            // file.
            index++; offset = 0; stage = index == lengths.size() ? Stage.DONE : Stage.HEADER_READY;
        }
        private void require(Stage expected) { if (stage != expected) throw new IllegalStateException("unexpected transfer phase"); }
        private void exact(int file, long position, long expected) {
            if (file != index || position != expected) throw new IllegalArgumentException("unexpected transfer acknowledgement");
        }
    }

    private MindDialogueTransferRules() {}
}
