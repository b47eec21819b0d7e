/*
 * Runs one mind dialogue info or export request at a time on the client. `begin` builds a `State`
 * and sends the opening frame, `receive` drops any frame that does not match that `State`, and
 * `tick`, `cancel` and `clear` end it. Info and error frames are handled on the calling thread,
 * while file frames go to a single worker thread that feeds a `MindDialogueDownload` and sends
 * acknowledgements back through the game thread. The volatile `current` field is the handle every
 * thread reads, `ioState` belongs to the worker, and `sweep` closes the worker's download once its
 * request is no longer current and active.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

/**
* Client side of mind dialogue info requests and exports.
* Frames are only accepted for the current request id, mind id and player.
* Downloaded files are written on a single background thread, so the chunks of one transfer stay in order.
**/
public final class MindDialogueClient {
    /**
     * Snapshot of progress for the UI. `phase` is loading, generating, ready, receiving, complete,
     * cancelled or error, and `error` carries the reason code only in the error phase.
     */
    public record View(JsonObject info, String phase, int file, int files, long received, Path output, String error) {

    }

    /**
     * One worker with room for eight queued tasks; once the queue is full, `execute` throws
     * `RejectedExecutionException`, which `receive` reports as invalid_transfer and the clearing
     * paths ignore.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), r -> {
        Thread t = new Thread(r, "sporeai-dialogue-download");
        t.setDaemon(true);
        return t;
    });
    private static volatile State current;
    /**
     * The `State` whose download the worker last used; only tasks on `IO` read or write it, so it
     * needs no volatile.
     */
    private static State ioState;

    /**
     * Per-request state. The random request id lets `receive` drop frames left over from an
     * earlier request, and the captured connection and player let `connected` reject frames after
     * a reconnect or a player change.
     */
    private static final class State {
        final UUID request = UUID.randomUUID();
        final MindDialogueJournal.Key key;
        final Path root;
        final Object connection;
        final long maxBytes;
        final boolean exporting;
        volatile boolean active = true;
        volatile View view;
        /**
         * Monotonic milliseconds of the last accepted frame, which `tick` compares against its
         * timeout.
         */
        volatile long last = now();
        MindDialogueDownload download;

        State(UUID mind, Path root, boolean exporting, JsonObject previous) {
            Minecraft mc = Minecraft.getInstance();
            this.key = new MindDialogueJournal.Key(mind, mc.player.getUUID());
            this.connection = mc.getConnection();
            this.root = root;
            this.exporting = exporting;
            // The config value is in MiB, so a setting of 64 gives 64 * 1024 * 1024 = 67108864
            // bytes.
            this.maxBytes = HiveConfig.DIALOGUE_EXPORT_MAX_MIB.get() * 1024L * 1024L;
            this.view = new View(previous, exporting ? "generating" : "loading", 0, 0, 0L, null, "");
        }
    }

    private MindDialogueClient() {
    }

    /**
     * Uses nanoTime rather than wall-clock time, so timeouts are unaffected by changes to the
     * system clock.
     */
    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    public static View view() {
        State s = current;
        return s == null ? new View(null, "loading", 0, 0, 0L, null, "") : s.view;
    }

    public static void begin(UUID mind, Path directory, boolean export) {
        // Info already loaded for the same mind is kept, so the UI still shows it while reloading;
        // the old request is then cleared, which also cancels its export on the server.
        JsonObject previous = current != null && current.key.mind().equals(mind) ? current.view.info() : null;
        clear();
        State s = new State(mind, directory, export, previous);
        current = s;
        MindDialoguePayloads.setClientHandler(MindDialogueClient::receive);
        // operation 1 requests an export, 0 only the info
        MindDialoguePayloads.send(new MindDialoguePayloads.Frame(s.request, mind, export ? 1 : 0, 0, 0L, new byte[0]));
    }

    /**
     * True only while `s` is still current and the connection and player are the ones captured
     * when `s` was created.
     */
    private static boolean connected(State s) {
        Minecraft mc = Minecraft.getInstance();
        return current == s && mc.getConnection() == s.connection && mc.player != null && mc.player.getUUID().equals(s.key.player());
    }

    /**
     * The worker thread calls this, so sending happens on the game thread and is rechecked there,
     * because the request may be cancelled between queuing and running.
     */
    private static void ack(State s, int op, int file, long offset) {
        Minecraft.getInstance().execute(() -> {
            if (s.active && connected(s))
                MindDialoguePayloads.send(new MindDialoguePayloads.Frame(s.request, s.key.mind(), op, file, offset, new byte[0]));
        });
    }

    /**
     * Checks the connection and player but not whether `s` is current, so the cancel frame still
     * goes out for a state that is being retired.
     */
    private static void cancelPacket(State s) {
        Minecraft mc = Minecraft.getInstance();
        // operation 2 cancels the request on the server
        if (mc.getConnection() == s.connection && mc.player != null && mc.player.getUUID().equals(s.key.player()))
            MindDialoguePayloads.send(new MindDialoguePayloads.Frame(s.request, s.key.mind(), 2, 0, 0L, new byte[0]));
    }

    /**
     * Marks the request inactive before dropping it, so queued worker tasks return early; the
     * queued `sweep` runs after them and closes the download, deleting unpublished files.
     */
    public static void clear() {
        State old = current;
        if (old != null) {
            old.active = false;
            if (old.exporting) cancelPacket(old);
        }
        current = null;
        try {
            IO.execute(MindDialogueClient::sweep);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Holds the same lock as the worker's view updates, which check `active` inside it, so a
     * receiving view can never overwrite the cancelled one.
     */
    public static void cancel() {
        State s = current;
        if (s == null) return;
        synchronized (s) {
            if (!s.active) return;
            s.active = false;
            s.view = new View(s.view.info(), "cancelled", s.view.file(), s.view.files(), s.view.received(), null, "");
        }
        if (s.exporting) cancelPacket(s);
        try {
            IO.execute(MindDialogueClient::sweep);
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Runs only on the worker thread. It leaves the download alone while its `State` is current
     * and active, and otherwise closes it and forgets it.
     */
    private static void sweep() {
        if (ioState == null) return;
        if (current == ioState && ioState.active) return;
        try {
            if (ioState.download != null) ioState.download.close();
        } catch (IOException e) {
        }
        ioState = null;
    }

    /**
     * Meant to be called regularly: 360000 ms, six minutes without a frame in a waiting phase,
     * fails the request with timeout; ready, complete and error phases are never timed out.
     */
    public static void tick() {
        State s = current;
        if (s == null || !s.active) return;
        if ((s.view.phase().equals("generating") || s.view.phase().equals("loading") || s.view.phase().equals("receiving")) && now() - s.last > 360_000L)
            fail(s, "timeout");
    }

    public static void receive(MindDialoguePayloads.Frame f) {
        State s = current;
        if (s == null || !s.active || !connected(s) || !s.request.equals(f.request()) || !s.key.mind().equals(f.mind())) return;
        s.last = now();
        // operation 11: error reported by the server
        if (f.operation() == 11) {
            String error = new String(f.data(), StandardCharsets.UTF_8);
            // Codes from the server outside the known set are shown as io, so an unknown string
            // such as "foo" reports io.
            fail(s, switch (error) {
                case "io", "disabled", "denied", "busy", "pending", "timeout", "storage_limit", "invalid_transfer" -> error;
                default -> "io";
            });
            return;
        }
        // operation 6: dialogue info
        if (f.operation() == 6) {
            try {
                JsonObject j = JsonParser.parseString(new String(f.data(), StandardCharsets.UTF_8)).getAsJsonObject();
                s.view = new View(j, "ready", 0, 0, 0, null, "");
            } catch (Exception e) {
                fail(s, "invalid_transfer");
            }
            return;
        }
        // An info-only request accepts only operations 6 and 11, so any file frame makes it fail.
        if (!s.exporting) {
            fail(s, "invalid_transfer");
            return;
        }
        try {
            // Frames are queued in arrival order onto the single thread, so chunks reach the file
            // in sequence. Each task sweeps first, so a retired earlier download is closed before
            // new work begins.
            IO.execute(() -> {
                sweep();
                if (current != s || !s.active) return;
                try {
                    ioState = s;
                    // 7: file header, 8: chunk, 9: file end, 10: bundle complete
                    if (f.operation() == 7) {
                        JsonObject j = JsonParser.parseString(new String(f.data(), StandardCharsets.UTF_8)).getAsJsonObject();
                        if (s.download == null)
                            s.download = new MindDialogueDownload(s.root, s.key, s.request, s.maxBytes);
                        s.download.start(f.file(), j.get("count").getAsInt(), j.get("name").getAsString(), j.get("bytes").getAsLong(), j.get("sha256").getAsString());
                        // Frame file indexes start at zero, while the view counts from one: index
                        // 0 of count 3 shows as file 1 of 3.
                        synchronized (s) { if (s.active) s.view = new View(s.view.info(), "receiving", f.file() + 1, j.get("count").getAsInt(), s.download.receivedBytes(), null, ""); }
                        // Op 3 acknowledges a header, op 4 returns the next expected offset (a
                        // 1000-byte chunk at offset 0 acks 1000), and op 5 acknowledges the end of
                        // a file.
                        ack(s, 3, f.file(), 0L);
                    } else if (f.operation() == 8) {
                        if (s.download == null)
                            throw new IOException("missing file header");
                        s.download.chunk(f.offset(), f.data());
                        synchronized (s) { if (s.active) s.view = new View(s.view.info(), "receiving", s.view.file(), s.view.files(), s.download.receivedBytes(), null, ""); }
                        ack(s, 4, f.file(), f.offset() + f.data().length);
                    } else if (f.operation() == 9) {
                        if (s.download == null)
                            throw new IOException("missing file header");
                        s.download.finish();
                        ack(s, 5, f.file(), f.offset());
                    } else if (f.operation() == 10) {
                        if (s.download == null)
                            throw new IOException("missing download");
                        // `publish` validates the manifest and moves the directory into place; the
                        // `close` that follows then leaves the published files alone.
                        Path path = s.download.publish();
                        s.download.close();
                        synchronized (s) { if (s.active) s.view = new View(s.view.info(), "complete", s.view.file(), s.view.files(), s.download.receivedBytes(), path, ""); }
                    } else
                        throw new IOException("unexpected file message");
                } catch (Exception e) {
                    // Turns the messages thrown by `MindDialogueDownload` into codes for the view;
                    // any other failure becomes io.
                    String code = "download size limit".equals(e.getMessage()) ? "storage_limit" : "download checksum mismatch".equals(e.getMessage()) ? "checksum" : "io";
                    // `fail` runs on the game thread, while `active` is cleared at once on the
                    // worker so the tasks already queued return early.
                    Minecraft.getInstance().execute(() -> {
                        if (current == s) fail(s, code);
                    });
                    s.active = false;
                } finally {
                    // Closes the download right away after an error; a completed request keeps
                    // `ioState` until it is cleared or replaced.
                    sweep();
                }
            });
        } catch (RejectedExecutionException e) {
            fail(s, "invalid_transfer");
        }
    }

    /**
     * Ignored for states that are no longer current, so a late error from an old request cannot
     * overwrite the view of a newer one.
     */
    private static void fail(State s, String reason) {
        if (current != s) return;
        synchronized (s) {
            s.active = false;
            s.view = new View(s.view.info(), "error", s.view.file(), s.view.files(), s.view.received(), null, reason);
        }
        if (s.exporting) cancelPacket(s);
        try {
            IO.execute(MindDialogueClient::sweep);
        } catch (RejectedExecutionException e) {
        }
    }
}
