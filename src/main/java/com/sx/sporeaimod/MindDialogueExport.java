/*
 * Writes one journal snapshot for a Mind and player into a fresh temporary directory as numbered
 * zip volumes, then adds a top-level manifest.json. Entries from the Source stream into a Writer,
 * which fills a JSONL temp file and a text temp file for each volume. When a volume is full, its
 * temp files are zipped along with that volume's own manifest. After the last dialogue volume
 * closes, captured summary files are packed into further zips that share the same volume counter.
 * Each path the writer creates is recorded, so that abort can delete everything after a failure or
 * cancellation.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MindDialogueExport {
    @FunctionalInterface
    public interface Source { void visit(Consumer<MindDialogueJournal.Entry> visitor) throws IOException; }

    /**
     * The size and SHA-256 are read from the file on disk after it has been fully written and
     * closed.
     */
    public record Artifact(String name, Path path, long bytes, String sha256) { }
    /**
     * Copying the list stops later additions to the writer's list from changing a returned bundle.
     */
    public record Bundle(Path directory, List<Artifact> files) { public Bundle { files = List.copyOf(files); } }
    private MindDialogueExport() { }

    /**
     * Delegates with Long.MAX_VALUE as the total, so in practice the whole bundle has no size cap.
     */
    public static Bundle write(Path root, MindDialogueRepository.Snapshot snap, Source source, String rawDisplay,
            long generatedAt, long maxVolume, BooleanSupplier cancelled) throws IOException {
        return write(root, snap, source, rawDisplay, generatedAt, maxVolume, Long.MAX_VALUE, cancelled);
    }

    /**
     * Passes ExportSnapshot.empty for this journal, which must still pass the key and cutoff match
     * checked below.
     */
    public static Bundle write(Path root, MindDialogueRepository.Snapshot snap, Source source, String rawDisplay,
            long generatedAt, long maxVolume, long maxTotal, BooleanSupplier cancelled) throws IOException {
        return write(root, snap, source, rawDisplay, generatedAt, maxVolume, maxTotal,
                MindCompactionSummaryStore.ExportSnapshot.empty(snap.journal()), cancelled);
    }

    public static Bundle write(Path root, MindDialogueRepository.Snapshot snap, Source source, String rawDisplay,
            long generatedAt, long maxVolume, long maxTotal, MindCompactionSummaryStore.ExportSnapshot summary,
            BooleanSupplier cancelled) throws IOException {
        // Each volume limit must lie between 1024 and 67108864 bytes (64 MiB), and the total cap
        // must be positive.
        if (maxVolume < 1024L || maxVolume > 64L * 1024L * 1024L || generatedAt < 0L || maxTotal < 1L) {
            throw new IllegalArgumentException("export bounds");
        }
        // The summary must have been captured for the same journal key and the same cutoff as the
        // dialogue snapshot.
        if (summary == null || !summary.key().equals(snap.journal().key())
                || summary.throughSequence() != snap.journal().throughSequence()) throw new IllegalArgumentException("summary snapshot mismatch");
        // The path is normalized before the symbolic-link test, so the test applies to the
        // resolved root itself.
        root = root.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(root)) throw new IOException("symbolic export root");
        Files.createDirectories(root);
        // A unique temp directory keeps concurrent exports under the same root from clashing over
        // file names.
        Path directory = Files.createTempDirectory(root, "export-");
        Writer writer = new Writer(directory, snap, rawDisplay, generatedAt, maxVolume, maxTotal, cancelled, summary);
        try {
            // The visitor cannot throw checked exceptions, so IOExceptions are wrapped here and
            // unwrapped in the catch block.
            source.visit(entry -> {
                try { writer.add(entry); } catch (IOException exception) { throw new UncheckedIOException(exception); }
            });
            // add enforces the order of entries, and this check enforces completeness: every
            // sequence up to the cutoff must have arrived.
            if (writer.records != snap.journal().throughSequence()) throw new IOException("export cutoff missing records");
            // An empty journal still produces one dialogue volume that holds only the header.
            if (writer.records == 0L) writer.startVolume();
            writer.finishVolume();
            // Summaries are written after the last dialogue volume closes, so their zips are
            // numbered after all the dialogue zips.
            writer.writeSummaries();
            writer.check();
            // The manifest is built after writeSummaries, so summaryFiles holds its final count.
            JsonObject manifest = writer.manifest();
            JsonArray volumes = new JsonArray();
            for (Artifact artifact : writer.files) {
                JsonObject object = new JsonObject();
                object.addProperty("name", artifact.name());
                object.addProperty("bytes", artifact.bytes());
                object.addProperty("sha256", artifact.sha256());
                volumes.add(object);
            }
            manifest.add("volumes", volumes);
            // The index is added to the artifacts after the volumes array is built. It therefore
            // does not list itself, but its size still counts against maxTotal.
            Path index = writer.owned("manifest.json");
            Files.writeString(index, manifest.toString() + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            writer.addArtifact(artifact(index));
            writer.check();
            return new Bundle(directory, writer.files);
        } catch (Exception exception) {
            writer.abort();
            if (exception instanceof UncheckedIOException unchecked) throw unchecked.getCause();
            if (exception instanceof IOException inner) throw inner;
            throw new IOException("dialogue export failed", exception);
        }
    }

    /**
     * Every artifact must sit directly in the bundle directory under its recorded name. A mismatch
     * throws after any earlier artifacts have already been deleted. The directory is removed last,
     * and that call fails if other files remain in it.
     */
    public static void delete(Bundle bundle) throws IOException {
        Path root = bundle.directory().toAbsolutePath().normalize();
        for (Artifact artifact : bundle.files()) {
            Path path = artifact.path().toAbsolutePath().normalize();
            if (!Objects.equals(path.getParent(), root) || !path.getFileName().toString().equals(artifact.name()))
                throw new IOException("export cleanup path");
            Files.deleteIfExists(path);
        }
        Files.deleteIfExists(root);
    }

    private static Artifact artifact(Path path) throws IOException {
        return new Artifact(path.getFileName().toString(), path, Files.size(path), hash(path));
    }

    /**
     * Streams the file in 8 KiB blocks without following a symbolic link, and returns the digest
     * as lowercase hex.
     */
    private static String hash(Path path) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Holds the mutable export state. records is the last sequence written, volumeSize counts the
     * current volume's bytes across both temp files, and exportedBytes totals the sizes of the
     * finished artifacts.
     */
    private static final class Writer {
        final Path directory; final MindDialogueRepository.Snapshot snapshot; final String displayName;
        final long generated, limit, maximumBytes; final BooleanSupplier cancelled;
        final List<Path> owned = new ArrayList<>(); final List<Artifact> files = new ArrayList<>();
        final MindCompactionSummaryStore.ExportSnapshot summaries;
        /**
         * raw being null means no dialogue volume is open. add and finishVolume depend on this.
         */
        OutputStream raw, readable; long records, legacy, volumeStart, volumeSize, exportedBytes; int volume, summaryFiles; Path rawPath, textPath;
        Writer(Path directory, MindDialogueRepository.Snapshot snapshot, String displayName, long generated,
                long limit, long maximumBytes, BooleanSupplier cancelled, MindCompactionSummaryStore.ExportSnapshot summaries) {
            this.directory = directory; this.snapshot = snapshot; this.displayName = displayName; this.generated = generated;
            this.limit = limit; this.maximumBytes = maximumBytes; this.cancelled = cancelled; this.summaries = summaries;
        }
        Path owned(String name) { Path result = directory.resolve(name); owned.add(result); return result; }
        /**
         * Called between steps and inside copy loops, so cancellation or an interrupt stops the
         * export quickly.
         */
        void check() throws IOException { if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new IOException("export cancelled"); }

        void startVolume() throws IOException {
            check();
            // The counter is shared with the summary volumes, and its cap of 65535 keeps the
            // five-digit zip names unique.
            if (++volume > 65535) throw new IOException("export volume count exceeded");
            rawPath = owned("part-" + volume + ".jsonl.tmp");
            textPath = owned("part-" + volume + ".txt.tmp");
            raw = new BufferedOutputStream(Files.newOutputStream(rawPath, StandardOpenOption.CREATE_NEW));
            readable = new BufferedOutputStream(Files.newOutputStream(textPath, StandardOpenOption.CREATE_NEW));
            // Line breaks are flattened so the name cannot add extra header lines. Limiting by
            // code points keeps surrogate pairs whole when the name is cut to 96.
            int[] cps = displayName.replace('\r', ' ').replace('\n', ' ').codePoints().limit(96L).toArray();
            String safeName = new String(cps, 0, cps.length);
            byte[] header = ("SporeAI dialogue archive\nMind: " + safeName + " [" +
                    snapshot.journal().key().mind() + "]\nPlayer: " + snapshot.journal().key().player() +
                    "\nSnapshot cutoff: " + snapshot.journal().throughSequence() + "\nVolume: " + volume + "\n\n")
                    .getBytes(StandardCharsets.UTF_8);
            readable.write(header);
            // The header counts toward the volume limit, so a new volume starts with volumeSize
            // already above zero.
            volumeStart = records + 1L;
            volumeSize = header.length;
        }

        void add(MindDialogueJournal.Entry entry) throws IOException {
            check();
            // Sequences must be exactly consecutive from 1, and none may pass the cutoff.
            if (entry.sequence() != records + 1L || entry.sequence() > snapshot.journal().throughSequence())
                throw new IOException("export record order");
            byte[] json = MindDialogueJournal.encode(snapshot.journal().key(), entry);
            // A negative timestamp or revision is written as unknown instead of being converted.
            String moment = entry.epochMillis() < 0L ? "unknown original time" : Instant.ofEpochMilli(entry.epochMillis()).toString();
            String personalityRevision = entry.personalityRevision() < 0L ? "unknown" : Long.toString(entry.personalityRevision());
            byte[] text = ("#" + entry.sequence() + " [" + moment + "] " + entry.kind() +
                    " (personality revision " + personalityRevision + ")\n" + entry.text() + "\n\n")
                    .getBytes(StandardCharsets.UTF_8);
            // A record is charged for both its JSON and text forms. For example, with a limit of
            // 1024, volumeSize at 900 and a 200-byte record, 1100 exceeds 1024, so the volume is
            // closed and a new one is started.
            long recordBytes = (long) json.length + text.length;
            if (recordBytes > limit) throw new IOException("single record exceeds export volume");
            if (raw != null && volumeSize + recordBytes > limit) finishVolume();
            if (raw == null) startVolume();
            // This catches a record that fits the limit on its own but not after the new volume's
            // header.
            if (volumeSize + recordBytes > limit) throw new IOException("single record exceeds export volume");
            raw.write(json); readable.write(text); volumeSize += recordBytes; records++;
            if (entry.kind() == MindDialogueJournal.Kind.LEGACY_PLAYER || entry.kind() == MindDialogueJournal.Kind.LEGACY_HIVE) legacy++;
        }

        /**
         * Supplies the fields shared by the top-level manifest, each dialogue volume's manifest
         * and each summary volume's manifest.
         */
        JsonObject manifest() {
            JsonObject result = new JsonObject();
            MindDialogueJournal.Key key = snapshot.journal().key();
            result.addProperty("version", 1);
            result.addProperty("mind", key.mind().toString());
            result.addProperty("player", key.player().toString());
            result.addProperty("displayNameAtExport", displayName);
            result.addProperty("generatedAt", generated);
            result.addProperty("throughSequence", snapshot.journal().throughSequence());
            result.addProperty("records", records);
            result.addProperty("legacyFragments", legacy);
            result.addProperty("completeLifetimeHistory", false);
            result.addProperty("historyBeforeArchive", "unavailable except explicitly marked retained legacy fragments");
            result.addProperty("coverageScope", "Stored records through the cutoff; speech while recording was disabled may be unavailable.");
            result.addProperty("omittedInSession", snapshot.queue().omitted());
            result.addProperty("pendingAtSnapshot", snapshot.queue().pending());
            result.addProperty("previousSessionWarnings", snapshot.previousSessionWarnings());
            result.addProperty("sessionWarningScope", "server-wide; may include other dialogue pairs");
            result.addProperty("metadataFault", snapshot.metadataFault());
            // Continuity is claimed only when nothing was omitted or pending, there were no
            // earlier session warnings, and there is no metadata fault.
            result.addProperty("verifiedArchiveContinuity", snapshot.queue().omitted() == 0L
                    && snapshot.queue().pending() == 0 && snapshot.previousSessionWarnings() == 0
                    && !snapshot.metadataFault());
            result.addProperty("summaryFiles", summaryFiles);
            JsonArray summaryWarnings = new JsonArray();
            for (String warning : summaries.warnings()) summaryWarnings.add(warning);
            result.add("summaryWarnings", summaryWarnings);
            result.addProperty("summaryScope", "Derived records for this player and Mind within the raw cutoff, including historical memory epochs.");
            return result;
        }

        /**
         * The streams are closed before hashing so that buffered bytes are flushed. Setting them
         * to null makes a repeated call do nothing.
         */
        void finishVolume() throws IOException {
            if (raw == null) return;
            raw.close(); readable.close(); raw = null; readable = null;
            check();
            JsonObject manifest = manifest();
            manifest.addProperty("fromSequence", volumeStart);
            manifest.addProperty("toSequence", records);
            // For an empty journal, volumeStart is 1 and records is 0, so this reports 0 records.
            manifest.addProperty("recordsInVolume", records - volumeStart + 1L);
            manifest.addProperty("kind", "dialogue");
            manifest.addProperty("jsonlSha256", hash(rawPath));
            manifest.addProperty("textSha256", hash(textPath));
            // Volume 3, for example, becomes dialogue-00003.zip.
            Path archive = owned(String.format(Locale.ROOT, "dialogue-%05d.zip", volume));
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW)), StandardCharsets.UTF_8)) {
                entry(zip, "dialogue.jsonl", rawPath); entry(zip, "dialogue.txt", textPath);
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write((manifest.toString() + "\n").getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
                // Dialogue volumes carry an empty summaries directory entry.
                zip.putNextEntry(new ZipEntry("summaries/")); zip.closeEntry();
            }
            // The temp files are deleted only after the zip is recorded. They stay in the owned
            // list, and abort uses deleteIfExists, so their absence does no harm there.
            addArtifact(artifact(archive)); Files.delete(rawPath); Files.delete(textPath); check();
        }

        /**
         * Packs parts greedily in the given order. With a limit of 1024 and parts of 600, 500 and
         * 300 bytes, the groups are [600] and [500, 300]. Only the summary bytes are counted, not
         * the zip or manifest overhead.
         */
        void writeSummaries() throws IOException {
            List<MindCompactionSummaryStore.ExportPart> group = new ArrayList<>(); long groupBytes = 0L;
            for (MindCompactionSummaryStore.ExportPart part : summaries.parts()) {
                check();
                if (part.bytes() < 1L || part.bytes() > limit) throw new IOException("single summary exceeds export volume");
                if (groupBytes + part.bytes() > limit) { summaryVolume(group); group.clear(); groupBytes = 0L; }
                group.add(part); groupBytes += part.bytes();
            }
            if (!group.isEmpty()) summaryVolume(group);
        }

        void summaryVolume(List<MindCompactionSummaryStore.ExportPart> group) throws IOException {
            check();
            if (++volume > 65535) throw new IOException("export volume count exceeded");
            Path archive = owned(String.format(Locale.ROOT, "dialogue-%05d.zip", volume));
            JsonArray manifest = new JsonArray();
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW)), StandardCharsets.UTF_8)) {
                for (MindCompactionSummaryStore.ExportPart part : group) {
                    check();
                    Path source = part.path();
                    // The file must still be a regular, non-linked file when it is read.
                    if (Files.isSymbolicLink(source) || !Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
                        throw new IOException("captured summary unavailable");
                    byte[] bytes;
                    // One byte past the cap so an oversized file is detected.
                    try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                        bytes = input.readNBytes(32769);
                    }
                    String digest;
                    try { digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
                    catch (NoSuchAlgorithmException exception) { throw new IllegalStateException(exception); }
                    // The bytes read must match the captured size and digest and stay within 32768
                    // bytes. Otherwise the file changed after the capture.
                    if (bytes.length != part.bytes() || bytes.length > 32768 || !digest.equals(part.sha256()))
                        throw new IOException("captured summary changed");
                    String name = "summaries/" + part.name();
                    zip.putNextEntry(new ZipEntry(name)); zip.write(bytes); zip.closeEntry();
                    summaryFiles++;
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", name); entry.addProperty("bytes", bytes.length); entry.addProperty("sha256", digest);
                    manifest.add(entry);
                }
                // Each summary volume's manifest lists only the summaries packed into that zip.
                JsonObject result = manifest();
                result.addProperty("kind", "summaries");
                result.add("summaries", manifest);
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write((result.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            addArtifact(artifact(archive)); check();
        }

        void addArtifact(Artifact artifact) throws IOException {
            // Subtracting instead of adding avoids overflow when the cap is Long.MAX_VALUE.
            if (artifact.bytes() > maximumBytes - exportedBytes) throw new IOException("export size limit");
            exportedBytes += artifact.bytes(); files.add(artifact);
        }

        void entry(ZipOutputStream zip, String name, Path source) throws IOException {
            check(); zip.putNextEntry(new ZipEntry(name));
            try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                byte[] buffer = new byte[8192];
                // Checking on every buffer keeps a large copy cancellable.
                for (int read; (read = input.read(buffer)) != -1;) { check(); zip.write(buffer, 0, read); }
            }
            zip.closeEntry();
        }
        /**
         * Cleanup ignores every error, so it never hides the exception that caused the abort.
         */
        void abort() {
            try { if (raw != null) raw.close(); } catch (IOException ignored) { }
            try { if (readable != null) readable.close(); } catch (IOException ignored) { }
            for (Path path : owned) try { Files.deleteIfExists(path); } catch (IOException ignored) { }
            try { Files.deleteIfExists(directory); } catch (IOException ignored) { }
        }
    }
}
