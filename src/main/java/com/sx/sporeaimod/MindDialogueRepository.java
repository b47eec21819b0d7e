package com.sx.sporeaimod;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The durable dialogue journal: one file of encoded rows per player and Mind,
 * {@code <root>/<player>/<mind>.jsonl}, with sequences 1, 2, 3… Every write runs on one writer
 * thread, so a snapshot's cutoff sees all writes queued before it.
 */
public final class MindDialogueRepository implements AutoCloseable {
    public record Queue(long omitted, int pending) {}
    public record Snapshot(MindDialogueJournal.Snapshot journal, Queue queue, int previousSessionWarnings, boolean metadataFault) {}

    private final Path root, marker;
    /**
     * One thread with a bounded queue; a task refused because the queue is full counts as omitted.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1024), r -> {
        Thread t = new Thread(r, "sporeai-dialogue-journal"); t.setDaemon(true); return t;
    });
    private final AtomicLong omitted = new AtomicLong();
    private final int previousSessionWarnings;

    /**
     * A marker present at open means the last session never closed the journal; the server-wide
     * count of such sessions is kept beside it.
     */
    public MindDialogueRepository(Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories(this.root);
        this.marker = this.root.resolve("session.open");
        Path count = this.root.resolve("session-warnings.txt");
        int warnings = Files.exists(count) ? Integer.parseInt(Files.readString(count).trim()) : 0;
        if (Files.exists(marker)) Files.writeString(count, Integer.toString(++warnings));
        else Files.createFile(marker);
        this.previousSessionWarnings = warnings;
    }

    private Path file(MindDialogueJournal.Key key) {
        return root.resolve(key.player().toString()).resolve(key.mind() + ".jsonl");
    }

    public CompletableFuture<Snapshot> snapshot(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds, long now) {
        CompletableFuture<Snapshot> result = new CompletableFuture<>();
        try {
            writer.execute(() -> {
                try { result.complete(take(key, seeds, now)); } catch (Throwable e) { result.completeExceptionally(e); }
            });
        } catch (RejectedExecutionException e) {
            omitted.incrementAndGet();
            result.completeExceptionally(new IOException("archive writes pending"));
        }
        return result;
    }

    /**
     * Runs on the writer thread. A key without a journal is started with ARCHIVE_START, then the
     * memory turns as legacy rows whose time and revision are unknown. The cutoff stops before
     * the first row that does not decode or breaks the sequence.
     */
    private Snapshot take(MindDialogueJournal.Key key, List<MindDialogueArchive.Seed> seeds, long now) throws IOException {
        Path path = file(key);
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(path.getParent());
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            rows.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), 1L, now, MindDialogueJournal.Kind.ARCHIVE_START, -1L, "")));
            long sequence = 1L;
            for (MindDialogueArchive.Seed seed : seeds)
                rows.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), ++sequence, -1L,
                        seed.kind() == MindDialogueJournal.Kind.PLAYER ? MindDialogueJournal.Kind.LEGACY_PLAYER : MindDialogueJournal.Kind.LEGACY_HIVE, -1L, seed.text())));
            try (FileChannel out = FileChannel.open(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer data = ByteBuffer.wrap(rows.toByteArray());
                while (data.hasRemaining()) out.write(data);
                out.force(true);
            }
        }
        long through = 0L;
        boolean fault = false;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS))) {
            while (true) {
                try {
                    String line = line(in);
                    if (line == null) break;
                    if (MindDialogueJournal.decode(key, line).sequence() != through + 1L) throw new IOException("journal sequence");
                } catch (IOException e) {
                    fault = true;
                    break;
                }
                through++;
            }
        }
        return new Snapshot(new MindDialogueJournal.Snapshot(key, through), new Queue(omitted.get(), writer.getQueue().size()), previousSessionWarnings, fault);
    }

    /**
     * Streams rows 1 to the snapshot's cutoff in order. Rows after the cutoff are never read.
     */
    public void visit(Snapshot snapshot, Consumer<MindDialogueJournal.Entry> visitor) throws IOException {
        MindDialogueJournal.Key key = snapshot.journal().key();
        if (snapshot.journal().throughSequence() < 1L) return;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file(key), LinkOption.NOFOLLOW_LINKS))) {
            for (long sequence = 1L; sequence <= snapshot.journal().throughSequence(); sequence++) {
                String line = line(in);
                if (line == null) throw new EOFException("journal ended before cutoff");
                MindDialogueJournal.Entry entry = MindDialogueJournal.decode(key, line);
                if (entry.sequence() != sequence) throw new IOException("journal sequence");
                visitor.accept(entry);
            }
        }
    }

    /**
     * One row, decoded strictly as UTF-8; null at the end of the file. A row without its newline
     * was torn by a crash and counts as damaged.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            if (b == '\n') return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            bytes.write(b);
        }
        if (bytes.size() == 0) return null;
        throw new EOFException("torn journal row");
    }

    @Override
    public void close() throws IOException {
        writer.shutdown();
        try {
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Files.deleteIfExists(marker);
    }
}
