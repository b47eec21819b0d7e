/*
 * Keeps compacted dialogue summaries on disk, one JSON file for each contiguous source range,
 * under root/player/mind/fence, where the fence is written in base 36. state replays the files in
 * name order, requires each record's start to equal the previous record's end, and caches the
 * resulting head cursor in a bounded LRU map. prepare writes a synced temporary file against that
 * head, and Prepared.publish moves it into place only if the head has not moved. Every read goes
 * through one strict decoder that checks canonical form, checksum and scope identity. The merge
 * and export paths walk the same files without creating directories, and export turns a bad scope
 * into a warning instead of an error.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class MindCompactionSummaryStore {
    /**
     * Language must look like a tag such as "en" or "pt-BR" and be at most 35 characters. The
     * model must be non-blank and at most 256 UTF-8 bytes. Both revision and timestamp must be
     * non-negative.
     */
    public record Metadata(long generatedAt, String language, String publicModel, long personalityRevision) {
        public Metadata {
            if (generatedAt < 0 || personalityRevision < 0 || language == null || language.length() > 35 || !language.matches("[A-Za-z]{2,8}(-[A-Za-z0-9]{1,8})*") || publicModel == null || publicModel.isBlank() || publicModel.getBytes(StandardCharsets.UTF_8).length > 256) throw new IllegalArgumentException("invalid summary metadata");
        }
    }
    /**
     * cursor is the next source position expected: the end of the last committed part, or
     * (afterSequence + 1, 0) when there are none. files counts the committed parts.
     */
    public record State(MindCompactionSource.Cursor cursor, int files) {}
    public record Stored(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to, String sourceSha256, Metadata metadata, MindCompactionSummary summary) {}
    public record ExportPart(String name, Path path, long bytes, String sha256) {}
    /**
     * id is MindSummaryMergeRules.hash of the exact bytes that were validated, so readMergeSource
     * can detect a file rewritten since listing.
     */
    public record MergeSource(Path path, String id, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to) {}
    public static final class ExportSnapshot {
        private final MindDialogueJournal.Key key; private final long throughSequence; private final List<ExportPart> parts; private final List<String> warnings;
        /**
         * throughSequence is copied from the journal snapshot so export results record the cutoff
         * they were checked against.
         */
        private ExportSnapshot(MindDialogueJournal.Snapshot snapshot, List<ExportPart> parts, List<String> warnings) { this.key = snapshot.key(); this.throughSequence = snapshot.throughSequence(); this.parts = List.copyOf(parts); this.warnings = List.copyOf(warnings); }
        static ExportSnapshot empty(MindDialogueJournal.Snapshot snapshot) { return new ExportSnapshot(snapshot, List.of(), List.of()); }
        public MindDialogueJournal.Key key() { return key; }
        public long throughSequence() { return throughSequence; }
        public List<ExportPart> parts() { return parts; }
        public List<String> warnings() { return warnings; }
    }
    /**
     * The directory path uses only the key and afterSequence, so two boundaries that differ only
     * in epoch share a directory. The epoch is enforced by read's identity check.
     */
    private record Scope(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) {}
    @FunctionalInterface interface Mover { void move(Path from, Path to) throws IOException; }

    /**
     * heads is access-ordered and evicts the least recently used scope once it holds more than
     * 256. An evicted or removed entry only makes the next state call rescan the disk, but a
     * pending publish for that scope then fails.
     */
    private final Path root; private final Mover mover; private final Map<Scope, State> heads = new LinkedHashMap<>(16, 0.75f, true) { @Override protected boolean removeEldestEntry(Map.Entry<Scope, State> e) { return size() > 256; } };
    public MindCompactionSummaryStore(Path root) { this(root, (from, to) -> Files.move(from, to, java.nio.file.StandardCopyOption.ATOMIC_MOVE)); }
    MindCompactionSummaryStore(Path root, Mover mover) { this.root = root.toAbsolutePath().normalize(); this.mover = Objects.requireNonNull(mover); }

    /**
     * Only READY boundaries with an epoch and a non-negative afterSequence may address storage.
     * Anything else is rejected before any filesystem access.
     */
    private static Scope scope(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) { Objects.requireNonNull(key); if (boundary == null || boundary.status() != MindCompactionBoundaryRules.Status.READY || boundary.epoch() == null || boundary.afterSequence() < 0) throw new IllegalArgumentException("unverified summary boundary"); return new Scope(key, boundary); }
    /**
     * Creates each missing level, then rejects it if it is a symlink, not a directory, or resolves
     * outside the real root. The check runs after creation, so an existing bad entry is still
     * caught.
     */
    private Path directory(Scope scope) throws IOException {
        if (Files.isSymbolicLink(root)) throw new IOException("symbolic summary root");
        Files.createDirectories(root);
        Path base = root.toRealPath();
        Path dir = base;
        // For example, afterSequence 1000 becomes the directory "rs", since 27 × 36 + 28 = 1000.
        for (String name : List.of(scope.key().player().toString(), scope.key().mind().toString(), Long.toString(scope.boundary().afterSequence(), 36))) { dir = dir.resolve(name); if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(dir); if (Files.isSymbolicLink(dir) || !Files.isDirectory(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS) || !dir.toRealPath().startsWith(base)) throw new IOException("invalid summary directory"); }
        return dir;
    }
    /**
     * Zero-padding base-36 digits makes name order match numeric order. For example, padded(35, 6)
     * is "00000z". Width 13 covers every non-negative long, and width 6 covers offsets up to
     * 65536.
     */
    private static String padded(long number, int width) { String s = Long.toString(number, 36); return "0".repeat(width - s.length()) + s; }
    /**
     * For example, a cursor at sequence 5, offset 0 gives "r-0000000000005-000000.json".
     */
    private static String name(MindCompactionSource.Cursor from) { return "r-" + padded(from.sequence(), 13) + "-" + padded(from.utf8Offset(), 6) + ".json"; }
    /**
     * One bad entry fails the whole directory: a name off the pattern, a symlink, a non-regular
     * file, or a 100001st part. Sorting by name yields cursor order, thanks to padding.
     */
    private static List<Path> files(Path dir) throws IOException { ArrayList<Path> result = new ArrayList<>(); try (var stream = Files.newDirectoryStream(dir, "r-*.json")) { for (Path p : stream) { if (result.size() >= 100_000 || !p.getFileName().toString().matches("r-[0-9a-z]{13}-[0-9a-z]{6}\\.json") || Files.isSymbolicLink(p) || !Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("invalid summary part"); result.add(p); } } result.sort(Comparator.comparing(path -> path.getFileName().toString())); return result; }

    /**
     * On a cache miss, every part is re-read and chained. With a fence at 9, the first part must
     * start at (10,0), the next at that part's end, and so on. A gap or overlap throws and nothing
     * is cached.
     */
    public synchronized State state(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        Scope scope = scope(key, boundary); State cached = heads.get(scope); if (cached != null) return cached;
        // addExact throws instead of wrapping when afterSequence is Long.MAX_VALUE.
        MindCompactionSource.Cursor cursor = new MindCompactionSource.Cursor(Math.addExact(boundary.afterSequence(), 1), 0); int count = 0;
        for (Path p : files(directory(scope))) { Stored record = read(p, scope); if (!record.from().equals(cursor)) throw new IOException("noncontiguous summary commits"); cursor = record.to(); count++; }
        State result = new State(cursor, count); heads.put(scope, result); return result;
    }
    /**
     * Returns up to limit parts, newest first. The state call first proves the whole chain
     * contiguous, and warms the cache, before any rows are returned.
     */
    public synchronized List<Stored> recent(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, int limit) throws IOException {
        if (limit < 1 || limit > 64) throw new IllegalArgumentException("summary retrieval limit");
        Scope scope = scope(key, boundary); state(key, boundary); List<Path> parts = files(directory(scope));
        ArrayList<Stored> rows = new ArrayList<>();
        // With 10 parts and limit 3, this reads indexes 9, 8 and 7.
        for (int i = parts.size() - 1; i >= Math.max(0, parts.size() - limit); i--) rows.add(read(parts.get(i), scope));
        return List.copyOf(rows);
    }

    /**
     * Unlike state, this creates nothing, bypasses the head cache and is not synchronized. An
     * absent scope directory gives an empty list, and cancellation is checked before each file.
     */
    public List<MergeSource> mergeSources(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary, BooleanSupplier cancelled) throws IOException {
        Scope scope = scope(key, boundary); Path dir = existingDirectory(scope); if (dir == null) return List.of();
        ArrayList<MergeSource> out = new ArrayList<>(); MindCompactionSource.Cursor next = new MindCompactionSource.Cursor(boundary.afterSequence() + 1, 0);
        // The bytes are read once and used for both parsing and the id, so the id describes
        // exactly the content that passed validation.
        for (Path p : files(dir)) { checkCapture(cancelled); byte[] bytes = readBytes(p); Stored record = read(p, scope, bytes); if (!record.from().equals(next)) throw new IOException("noncontiguous merge source"); next = record.to(); out.add(new MergeSource(p, MindSummaryMergeRules.hash(bytes), record.from(), record.to())); }
        return List.copyOf(out);
    }
    /**
     * Re-reads a listed source and accepts it only if it still sits directly in the scope
     * directory, hashes to the listed id, and covers the same range.
     */
    Stored readMergeSource(MergeSource source, MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException {
        Scope scope = scope(key, boundary); Path dir = existingDirectory(scope); if (dir == null || !source.path().getParent().equals(dir)) throw new IOException("merge source path");
        byte[] bytes = readBytes(source.path()); if (!source.id().equals(MindSummaryMergeRules.hash(bytes))) throw new IOException("merge source changed");
        Stored record = read(source.path(), scope, bytes); if (!record.from().equals(source.from()) || !record.to().equals(source.to())) throw new IOException("merge source range");
        return record;
    }
    /**
     * Returns null when any level of the scope directory is absent.
     */
    Path mergeDirectory(MindDialogueJournal.Key key, MindCompactionBoundaryRules.Boundary boundary) throws IOException { return existingDirectory(scope(key, boundary)); }
    public ExportSnapshot snapshotForExport(MindDialogueRepository.Snapshot snapshot, MindCompactionSource.Reader reader) throws IOException { return snapshotForExport(snapshot.journal(), reader); }
    public ExportSnapshot snapshotForExport(MindDialogueRepository.Snapshot snapshot, MindCompactionSource.Reader reader, BooleanSupplier cancelled) throws IOException { return snapshotForExport(snapshot.journal(), reader, cancelled); }
    public ExportSnapshot snapshotForExport(MindDialogueJournal.Snapshot snapshot, MindCompactionSource.Reader reader) throws IOException { return snapshotForExport(snapshot, reader, () -> false); }

    /**
     * Reads the interrupt flag without clearing it, so a caller further up still sees the
     * interruption.
     */
    private static void checkCapture(BooleanSupplier cancelled) throws java.io.InterruptedIOException { if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException("summary export cancelled"); }

    /**
     * Replays the journal to find fences, then for each valid fence collects the parts of that
     * scope that end at or before the next fence. Directory or parse problems in one scope become
     * warnings, while cancellation always propagates.
     */
    public ExportSnapshot snapshotForExport(MindDialogueJournal.Snapshot snapshot, MindCompactionSource.Reader reader, BooleanSupplier cancelled) throws IOException {
        Objects.requireNonNull(cancelled); checkCapture(cancelled);
        var tracker = new MindCompactionBoundaryRules.Tracker(); ArrayList<MindCompactionBoundaryRules.Fence> fences = new ArrayList<>(); boolean[] overflow = {false}; long[] count = {0};
        // The visitor cannot throw checked exceptions, so cancellation is wrapped and unwrapped
        // around visit. count keeps the last visited sequence. Fences beyond 10,000 set overflow
        // instead of growing the list.
        try { reader.visit(row -> { try { checkCapture(cancelled); } catch (IOException error) { throw new java.io.UncheckedIOException(error); } tracker.accept(row); count[0] = row.sequence(); var found = MindCompactionBoundaryRules.fence(row); if (found != null) { if (fences.size() >= 10_000) overflow[0] = true; else fences.add(found); } }); } catch (java.io.UncheckedIOException e) { throw e.getCause(); }
        checkCapture(cancelled);
        // The last visited row must be the snapshot's cutoff. An empty journal leaves count at 0,
        // which then matches only throughSequence 0.
        if (count[0] != snapshot.throughSequence()) throw new IOException("summary source cutoff changed");
        // On fence overflow no parts are exported at all, only the limit warning.
        if (overflow[0]) return new ExportSnapshot(snapshot, List.of(), List.of("SUMMARY_EXPORT_LIMIT"));
        ArrayList<ExportPart> parts = new ArrayList<>(); ArrayList<String> warnings = new ArrayList<>();
        // A fence at sequence 0 with the legacy epoch is put first, so summaries that predate the
        // first recorded fence are still covered.
        ArrayList<MindCompactionBoundaryRules.Fence> all = new ArrayList<>(); all.add(new MindCompactionBoundaryRules.Fence(0, MindCompactionBoundaryRules.LEGACY_EPOCH, true)); all.addAll(fences);
        for (int i = 0; i < all.size(); i++) {
            checkCapture(cancelled);
            // end is exclusive and comes from the next entry even when that entry is invalid. With
            // fences at 0 and 40 and a cutoff of 99, the scopes end at 40 and 100.
            var fence = all.get(i); if (!fence.valid()) continue; long end = i + 1 < all.size() ? all.get(i + 1).sequence() : snapshot.throughSequence() + 1L;
            Scope scope = new Scope(snapshot.key(), new MindCompactionBoundaryRules.Boundary(MindCompactionBoundaryRules.Status.READY, fence.epoch(), fence.sequence()));
            try {
            Path dir = existingDirectory(scope); if (dir == null) continue;
            MindCompactionSource.Cursor cursor = new MindCompactionSource.Cursor(fence.sequence() + 1, 0);
            // The loop stops at the first part whose end passes (end, 0), so a part ending exactly
            // at (end, 0) is included. read has already required valid UTF-8, so hashing the
            // decoded string equals hashing the file bytes.
            for (Path p : files(dir)) { checkCapture(cancelled); byte[] bytes = readBytes(p); Stored record = read(p, scope, bytes); if (!record.from().equals(cursor)) throw new IOException("noncontiguous export summaries"); if (compare(record.to(), new MindCompactionSource.Cursor(end, 0)) > 0) break; if (parts.size() >= 100_000) { warnings.add("SUMMARY_EXPORT_LIMIT"); return new ExportSnapshot(snapshot, parts, warnings); } parts.add(new ExportPart("f-" + Long.toString(fence.sequence(), 36) + "/" + p.getFileName(), p, bytes.length, hash(new String(bytes, StandardCharsets.UTF_8)))); cursor = record.to(); }
            // A symlink named levels also takes this branch, so the hierarchy loader sees it and
            // can fail on it instead of it being silently skipped.
            Path levels = dir.resolve("levels"); if (Files.exists(levels, java.nio.file.LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(levels)) {
                // Merged exports count toward the same 100,000-part cap. Any non-interrupt failure
                // here is reduced to SUMMARY_MERGE_INVALID, and the scope's flat parts are kept.
                try { var merged = new MindSummaryHierarchy(root).load(snapshot.key(), scope.boundary(), cancelled).exports(end, cancelled); if (parts.size() + merged.size() > 100_000) { warnings.add("SUMMARY_EXPORT_LIMIT"); return new ExportSnapshot(snapshot, parts, warnings); } parts.addAll(merged); }
                catch (java.io.InterruptedIOException error) { throw error; }
                catch (IOException | RuntimeException error) { warnings.add("SUMMARY_MERGE_INVALID"); }
            }
            } catch (java.io.InterruptedIOException error) { throw error; } catch (IOException | IllegalArgumentException | IllegalStateException error) { warnings.add("SUMMARY_SCOPE_INVALID"); }
        }
        return new ExportSnapshot(snapshot, parts, warnings);
    }
    /**
     * Read-only counterpart of directory. The empty first name checks the root itself and fixes
     * its real path as the base. It returns null at the first missing level and throws on a
     * symlink or non-directory at any level.
     */
    private Path existingDirectory(Scope scope) throws IOException {
        Path dir = root; Path base = null;
        for (String name : List.of("", scope.key().player().toString(), scope.key().mind().toString(), Long.toString(scope.boundary().afterSequence(), 36))) { if (!name.isEmpty()) dir = dir.resolve(name); if (Files.isSymbolicLink(dir)) throw new IOException("symbolic export summary directory"); if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return null; if (!Files.isDirectory(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("invalid export summary directory"); if (base == null) base = dir.toRealPath(); else if (!dir.toRealPath().startsWith(base)) throw new IOException("summary export path escaped"); }
        return dir;
    }

    /**
     * The batch must begin exactly at the current head and end after it, and the summary must
     * carry the batch's digest. The synced temp file is returned inside a Prepared, which the
     * caller must publish or close.
     */
    public synchronized Prepared prepare(MindCompactionSource.Batch batch, MindCompactionSummary summary, Metadata metadata) throws IOException {
        Objects.requireNonNull(metadata);
        if (!batch.sha256().equals(summary.sourceSha256())) throw new IllegalArgumentException("summary belongs to another source batch");
        Scope scope = scope(batch.key(), batch.boundary()); State state = state(batch.key(), batch.boundary());
        if (!state.cursor().equals(batch.from()) || compare(batch.to(), batch.from()) <= 0) throw new IOException("stale summary source cursor");
        // The target name comes from batch.from, so a retried batch maps to the same file and
        // publish can recognise it.
        byte[] bytes = encode(batch, summary, metadata); Path dir = directory(scope); Path target = dir.resolve(name(batch.from())); Path temp = dir.resolve(".summary-" + UUID.randomUUID() + ".tmp");
        try {
            // Written and synced under a temporary name; publish moves it into place.
            try (FileChannel out = FileChannel.open(temp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { ByteBuffer data = ByteBuffer.wrap(bytes); while (data.hasRemaining()) out.write(data); out.force(true); }
            return new Prepared(scope, batch.from(), batch.to(), target, temp, bytes);
        } catch (IOException e) { Files.deleteIfExists(temp); throw e; }
    }

    /**
     * Single use: publish always closes in its finally block. After a successful move the temp
     * file no longer exists, so the delete in close does nothing.
     */
    public final class Prepared implements AutoCloseable {
        private final Scope scope; private final MindCompactionSource.Cursor from, to; private final Path file, temp; private final byte[] bytes; private boolean closed;
        private Prepared(Scope scope, MindCompactionSource.Cursor from, MindCompactionSource.Cursor to, Path file, Path temp, byte[] bytes) { this.scope = scope; this.from = from; this.to = to; this.file = file; this.temp = temp; this.bytes = bytes; }
        public Path file() { return file; }
        /**
         * Returns false without moving when current reports false. If the target already exists
         * and is byte-identical, it also returns false, so a repeated commit is harmless, while
         * differing content is a conflict. Otherwise the cached head must still equal from, and an
         * evicted head counts as changed. Any IOException drops the cached head, so the next state
         * call rescans the disk.
         */
        public boolean publish(BooleanSupplier current) throws IOException { synchronized (MindCompactionSummaryStore.this) { if (closed) throw new IllegalStateException("summary preparation closed"); try { if (!current.getAsBoolean()) return false; if (Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { read(file, scope); if (!Arrays.equals(bytes, readBytes(file))) throw new IOException("conflicting committed source range"); return false; } State head = heads.get(scope); if (head == null || !head.cursor().equals(from)) throw new IOException("summary cursor changed during preparation"); mover.move(temp, file); heads.put(scope, new State(to, Math.addExact(head.files(), 1))); return true; } catch (IOException e) { heads.remove(scope); throw e; } finally { close(); } } }
        /**
         * Idempotent; only the first call deletes the temp file.
         */
        @Override public void close() throws IOException { if (!closed) { closed = true; Files.deleteIfExists(temp); } }
    }

    /**
     * Orders by sequence, then by UTF-8 offset within that sequence.
     */
    private static int compare(MindCompactionSource.Cursor a, MindCompactionSource.Cursor b) { int n = Long.compare(a.sequence(), b.sequence()); return n == 0 ? Integer.compare(a.utf8Offset(), b.utf8Offset()) : n; }
    private static JsonObject cursor(MindCompactionSource.Cursor c) { JsonObject j = new JsonObject(); j.addProperty("seq", c.sequence()); j.addProperty("offset", c.utf8Offset()); return j; }
    /**
     * Offsets outside 0..65536 are rejected here. Sequence ranges are checked by the caller
     * against the fence.
     */
    private static MindCompactionSource.Cursor cursor(JsonObject j) { long seq = j.get("seq").getAsLong(); int offset = j.get("offset").getAsInt(); if (offset < 0 || offset > 65_536) throw new IllegalArgumentException("invalid summary offset"); return new MindCompactionSource.Cursor(seq, offset); }
    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, which is what read's 64-character digest pattern
     * expects.
     */
    private static String hash(String s) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))); } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }
    /**
     * Keys are added in a fixed order with sha256 last, over the JSON without it. read removes
     * that final key and re-serialises, which reproduces the hashed text exactly.
     */
    private static byte[] encode(MindCompactionSource.Batch batch, MindCompactionSummary summary, Metadata metadata) {
        JsonObject j = new JsonObject(); j.addProperty("v", 1); j.addProperty("mind", batch.key().mind().toString()); j.addProperty("player", batch.key().player().toString()); j.addProperty("epoch", batch.boundary().epoch().toString()); j.addProperty("fence", batch.boundary().afterSequence()); j.add("from", cursor(batch.from())); j.add("to", cursor(batch.to())); j.addProperty("sourceSha256", batch.sha256()); j.addProperty("at", metadata.generatedAt()); j.addProperty("language", metadata.language()); j.addProperty("model", metadata.publicModel()); j.addProperty("revision", metadata.personalityRevision());
        // Only each fragment's sequence and speaker are persisted; read rebuilds placeholder
        // fragments from them.
        JsonArray roles = new JsonArray(); for (MindCompactionSource.Fragment f : batch.fragments()) { JsonObject role = new JsonObject(); role.addProperty("seq", f.sequence()); role.addProperty("speaker", f.speaker()); roles.add(role); } j.add("roles", roles); j.add("summary", JsonParser.parseString(summary.toJson())); j.addProperty("sha256", hash(j.toString())); return (j.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    }
    /**
     * Reading one byte past the 32768 limit detects oversized files without loading them whole.
     */
    private static byte[] readBytes(Path p) throws IOException { if (Files.isSymbolicLink(p) || !Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("invalid summary file"); try (var in = Files.newInputStream(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) { byte[] bytes = in.readNBytes(32_769); if (bytes.length > 32_768) throw new IOException("oversized summary file"); return bytes; } }
    private static Stored read(Path p, Scope scope) throws IOException { return read(p, scope, readBytes(p)); }
    /**
     * Checks run in order: strict UTF-8, canonical form, checksum, exact key set and identity,
     * range, then roles. Parsing and runtime failures are all rethrown as IOException, so callers
     * handle a single exception type.
     */
    private static Stored read(Path p, Scope scope, byte[] bytes) throws IOException {
        // Any formatting other than Gson's compact output followed by one newline is rejected
        // before the checksum is checked.
        try { String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); JsonObject j = JsonParser.parseString(text).getAsJsonObject(); if (!(j.toString() + "\n").equals(text)) throw new IOException("noncanonical summary file"); String checksum = j.remove("sha256").getAsString(); if (!checksum.equals(hash(j.toString()))) throw new IOException("summary checksum mismatch"); if (!j.keySet().equals(Set.of("v", "mind", "player", "epoch", "fence", "from", "to", "sourceSha256", "at", "language", "model", "revision", "roles", "summary")) || j.get("v").getAsInt() != 1 || !scope.key().mind().toString().equals(j.get("mind").getAsString()) || !scope.key().player().toString().equals(j.get("player").getAsString()) || !scope.boundary().epoch().toString().equals(j.get("epoch").getAsString()) || scope.boundary().afterSequence() != j.get("fence").getAsLong()) throw new IOException("wrong summary identity");
            MindCompactionSource.Cursor from = cursor(j.getAsJsonObject("from")), to = cursor(j.getAsJsonObject("to"));
            // A part must cover a non-empty range that starts after the fence, and its file name
            // must encode its own start cursor.
            if (compare(to, from) <= 0 || from.sequence() <= scope.boundary().afterSequence() || !p.getFileName().toString().equals(name(from))) throw new IOException("invalid summary range");
            String digest = j.get("sourceSha256").getAsString(); if (!digest.matches("[0-9a-f]{64}")) throw new IOException("invalid source digest");
            Metadata metadata = new Metadata(j.get("at").getAsLong(), j.get("language").getAsString(), j.get("model").getAsString(), j.get("revision").getAsLong());
            ArrayList<MindCompactionSource.Fragment> roles = new ArrayList<>(); HashSet<Long> seqs = new HashSet<>();
            // Roles allow at most 128 unique sequences within the range. The end sequence is
            // excluded when its offset is 0, since the end is exclusive. Speaker must be PLAYER or
            // HIVE. From (5,0) to (8,120) allows 5 through 8, with 8 marked partial. From (5,0) to
            // (8,0) allows only 5 through 7.
            for (JsonElement value : j.getAsJsonArray("roles")) { JsonObject role = value.getAsJsonObject(); long seq = role.get("seq").getAsLong(); String speaker = role.get("speaker").getAsString(); if (roles.size() >= 128 || !seqs.add(seq) || seq < from.sequence() || seq > to.sequence() || seq == to.sequence() && to.utf8Offset() == 0 || !Set.of("PLAYER", "HIVE").contains(speaker)) throw new IOException("invalid source role reference"); boolean partial = (seq == from.sequence() && from.utf8Offset() > 0) || (seq == to.sequence() && to.utf8Offset() > 0); roles.add(new MindCompactionSource.Fragment(new UUID(0, 0), seq, -1, -1, speaker, false, 0, 0, partial ? 1 : 0, "")); }
            if (roles.isEmpty()) throw new IOException("missing source roles");
            // The summary content is checked against a reference batch rebuilt from the stored
            // range, roles and digest.
            MindCompactionSource.Batch reference = new MindCompactionSource.Batch(scope.key(), scope.boundary(), from, to, roles, "", digest);
            MindCompactionSummary summary = MindCompactionSummary.parseContent(j.get("summary").toString(), reference);
            return new Stored(scope.key(), scope.boundary(), from, to, digest, metadata, summary);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException | com.google.gson.JsonParseException | ClassCastException | UnsupportedOperationException e) { throw new IOException("invalid committed summary", e); }
    }
}
