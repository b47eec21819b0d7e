/*
 * Checks the rules under the dialogue jobs directly, without a running host. It covers the
 * transfer Flow's stage order and byte accounting, Ticket authorization, MindDialogueDownload's
 * per-file checks and publish, MindDialogueExport's volume roll-over and cutoff, and
 * MindDialogueRepository's seeding, damage cutoff and unclosed-session count. Objects are built
 * directly in a temporary folder. fails() compares the exact exception message, so each message
 * string acts as part of the contract.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sx.sporeaimod.MindDialogueJournal.Entry;
import com.sx.sporeaimod.MindDialogueJournal.Kind;
import com.sx.sporeaimod.MindDialogueTransferRules.Flow;
import com.sx.sporeaimod.MindDialogueTransferRules.Stage;

/** The rules the dialogue jobs rest on: transfer flow, download checks, export volumes, journal. */
class MindDialogueRulesTest {
    /**
     * A fresh folder per test, so the checks that "nothing was left behind" see only that test's
     * files.
     */
    @TempDir Path dir;
    /**
     * A new random Mind and player key for each test instance.
     */
    final MindDialogueJournal.Key key = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());

    /**
     * Any Exception subtype passes; only the message text is checked.
     */
    private static void fails(String message, Executable action) {
        assertEquals(message, assertThrows(Exception.class, action).getMessage());
    }

    /**
     * Lowercase hex of the UTF-8 bytes, as download start expects the checksum.
     */
    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The timestamp is 1000 times the sequence, so rows stay ordered in time too.
     */
    private Entry row(long sequence, Kind kind, String text) { return new Entry(UUID.randomUUID(), sequence, 1_000L * sequence, kind, 2, text); }

    @Test void flowKeepsOrderOneChunkATickAndExactAcknowledgements() {
        // Two files of 10000 and 0 bytes. Their total of 10000 is exactly the limit, so the Flow
        // is accepted.
        Flow flow = new Flow(List.of(10_000L, 0L), 10_000L);
        // An acknowledgement before any header has been sent is refused.
        fails("unexpected transfer phase", () -> flow.ackHeader(0, 0));
        flow.headerSent();
        // The acknowledgement has to name the file whose header was sent, here file 0.
        fails("unexpected transfer acknowledgement", () -> flow.ackHeader(1, 0));
        flow.ackHeader(0, 0);
        // A range covers file 0 from offset 0 and is capped at 8192 bytes.
        assertEquals(new MindDialogueTransferRules.Range(0, 0, 8192), flow.takeRange());
        // The second argument is the tick: this chunk uses tick 1's allowance.
        flow.dataSent(8192, 1);
        // An acknowledgement must match the exact bytes sent, 8192; 8191 is refused.
        fails("unexpected transfer acknowledgement", () -> flow.ackData(0, 8191));
        flow.ackData(0, 8192);
        // What remains is 10000 - 8192 = 1808 bytes, starting at offset 8192.
        assertEquals(new MindDialogueTransferRules.Range(0, 8192, 1808), flow.takeRange());
        // Sending fewer bytes than the range, 1000 of 1808, is refused. This failure does not use
        // up tick 2, which succeeds two lines later.
        fails("short transfer read", () -> flow.dataSent(1000, 2));
        // Tick 1 already carried a chunk, so a second send in it is refused.
        fails("tick byte allowance already used", () -> flow.dataSent(1808, 1));
        flow.dataSent(1808, 2);
        // The last acknowledgement reaches the full 10000, which moves the flow to END_READY.
        flow.ackData(0, 10_000);
        assertEquals(Stage.END_READY, flow.stage());
        flow.endSent();
        // Acknowledging the whole file moves on to the next file's header.
        flow.ackFile(0, 10_000);
        // The empty second file goes from its header straight to its end.
        flow.headerSent();
        flow.ackHeader(1, 0);
        assertEquals(Stage.END_READY, flow.stage());
        flow.endSent();
        flow.ackFile(1, 0);
        assertEquals(Stage.DONE, flow.stage());
        // 6 + 5 = 11 bytes is over the limit of 10, so the Flow is rejected when it is built.
        fails("transfer storage limit", () -> new Flow(List.of(6L, 5L), 10L));
        UUID a = UUID.randomUUID(), m = UUID.randomUUID(), r = UUID.randomUUID(), s = UUID.randomUUID();
        MindDialogueTransferRules.Ticket ticket = new MindDialogueTransferRules.Ticket(a, m, r, s, 100L);
        // The last argument must be below the ticket's 100: 99 passes, 100 fails. Changing any one
        // of the four IDs also fails.
        assertTrue(MindDialogueTransferRules.authorized(ticket, a, m, r, s, true, 99L));
        assertFalse(MindDialogueTransferRules.authorized(ticket, a, m, r, s, true, 100L));
        assertFalse(MindDialogueTransferRules.authorized(ticket, a, m, UUID.randomUUID(), s, true, 99L));
    }

    /** Downloads one volume "abc" and the given manifest, then publishes. */
    private Path download(MindDialogueDownload d, String manifest) throws Exception {
        // Volumes come first, index 0 of 2; the manifest is last, index 1 of 2, and each declares
        // its size and checksum.
        d.start(0, 2, "dialogue-00001.zip", 3, sha256("abc"));
        d.chunk(0, "abc".getBytes(StandardCharsets.UTF_8));
        // finish closes each file before the next start.
        d.finish();
        d.start(1, 2, "manifest.json", manifest.length(), sha256(manifest));
        d.chunk(0, manifest.getBytes(StandardCharsets.UTF_8));
        d.finish();
        // publish returns the folder holding both files.
        return d.publish();
    }

    @Test void downloadChecksNameOffsetSizeChecksumAndManifest() throws Exception {
        // The manifest lists the single volume with the same size and checksum that download()
        // sends.
        String volumes = "\"volumes\":[{\"name\":\"dialogue-00001.zip\",\"bytes\":3,\"sha256\":\"" + sha256("abc") + "\"}]";
        String good = "{\"mind\":\"" + key.mind() + "\",\"player\":\"" + key.player() + "\"," + volumes + "}";
        // The last constructor argument is the size limit; a declared size of 1001 is refused
        // against it.
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            // Index 0 must carry a volume name, so manifest.json there is refused.
            fails("invalid download filename", () -> d.start(0, 2, "manifest.json", 3, sha256("abc")));
        }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            fails("download size limit", () -> d.start(0, 2, "dialogue-00001.zip", 1001, sha256("abc")));
        }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            d.start(0, 2, "dialogue-00001.zip", 3, sha256("abc"));
            // The first chunk must start at offset 0; a chunk at offset 1 is refused.
            fails("invalid download offset or size", () -> d.chunk(1, "bc".getBytes(StandardCharsets.UTF_8)));
        }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            d.start(0, 2, "dialogue-00001.zip", 3, sha256("abc"));
            d.chunk(0, "abd".getBytes(StandardCharsets.UTF_8));
            // The size matches but the content does not, so the mismatch only shows at finish
            // through the checksum.
            fails("download checksum mismatch", d::finish);
        }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            // Changing the manifest's Mind ID breaks the match with the download's key.
            fails("download identity mismatch", () -> download(d, good.replace(key.mind().toString(), UUID.randomUUID().toString())));
        }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            // One volume was downloaded but the manifest lists none.
            fails("download index count mismatch", () -> download(d, good.replace(volumes, "\"volumes\":[]")));
        }
        // Every failed download left nothing behind.
        try (Stream<Path> left = Files.list(dir)) { assertEquals(0, left.count()); }
        try (MindDialogueDownload d = new MindDialogueDownload(dir, key, UUID.randomUUID(), 1000)) {
            // The manifest matches, so publish succeeds and the volume keeps its bytes.
            Path published = download(d, good);
            assertEquals("abc", Files.readString(published.resolve("dialogue-00001.zip")));
        }
    }

    /**
     * A repository snapshot whose journal runs through the given sequence, with an empty queue and
     * no fault.
     */
    private MindDialogueRepository.Snapshot snapshot(long through) {
        return new MindDialogueRepository.Snapshot(new MindDialogueJournal.Snapshot(key, through), new MindDialogueRepository.Queue(0, 0), 0, false);
    }

    @Test void exportRollsVolumesOverAtTheLimitAndChecksTheCutoff() throws Exception {
        List<Entry> rows = new ArrayList<>();
        // Seven 120-letter rows: odd sequences are PLAYER and even ones HIVE.
        for (int i = 1; i <= 7; i++) rows.add(row(i, i % 2 == 0 ? Kind.HIVE : Kind.PLAYER, "x".repeat(120)));
        MindDialogueExport.Bundle bundle = MindDialogueExport.write(dir.resolve("out"), snapshot(7), v -> rows.forEach(v), "Aster", 5L, 1024L, () -> false);
        List<String> names = bundle.files().stream().map(MindDialogueExport.Artifact::name).toList();
        // The rows do not fit in one volume, so there are at least two volumes before the
        // manifest.
        assertTrue(names.size() > 2, names.toString());
        assertEquals("manifest.json", names.get(names.size() - 1));
        long next = 1;
        StringBuilder jsonl = new StringBuilder();
        for (int i = 0; i < names.size() - 1; i++) {
            // Volumes are numbered from 1 with five digits.
            assertEquals(String.format("dialogue-%05d.zip", i + 1), names.get(i));
            long volumeBytes = 0;
            JsonObject manifest = null;
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(bundle.files().get(i).path()))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    byte[] bytes = zip.readAllBytes();
                    if (e.getName().equals("manifest.json")) manifest = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
                    else if (e.getName().startsWith("dialogue.")) volumeBytes += bytes.length;
                    if (e.getName().equals("dialogue.jsonl")) jsonl.append(new String(bytes, StandardCharsets.UTF_8));
                }
            }
            assertTrue(volumeBytes <= 1024, "volume " + (i + 1) + " holds " + volumeBytes);
            // Each volume starts right after the previous one's toSequence, so there are no gaps
            // or overlaps.
            assertEquals(next, manifest.get("fromSequence").getAsLong());
            next = manifest.get("toSequence").getAsLong() + 1;
        }
        // The last volume ended at sequence 7.
        assertEquals(8, next);
        StringBuilder expected = new StringBuilder();
        for (Entry e : rows) expected.append(new String(MindDialogueJournal.encode(key, e), StandardCharsets.UTF_8));
        // Joined in volume order, the jsonl parts equal the encoded rows in their original order.
        assertEquals(expected.toString(), jsonl.toString());
        // The bundle is removed so the failure checks below start from an empty out folder.
        MindDialogueExport.delete(bundle);
        // A source that ends before the cutoff, or runs past it, fails and leaves no export behind.
        fails("export cutoff missing records", () -> MindDialogueExport.write(dir.resolve("out"), snapshot(8), v -> rows.forEach(v), "Aster", 5L, 1024L, () -> false));
        fails("export record order", () -> MindDialogueExport.write(dir.resolve("out"), snapshot(6), v -> rows.forEach(v), "Aster", 5L, 1024L, () -> false));
        try (Stream<Path> left = Files.list(dir.resolve("out"))) { assertEquals(0, left.count()); }
    }

    @Test void journalStartsFromSeedsAndCutsOffBeforeADamagedRow() throws Exception {
        MindDialogueRepository repository = new MindDialogueRepository(dir);
        List<MindDialogueArchive.Seed> seeds = List.of(new MindDialogueArchive.Seed(Kind.PLAYER, "hi"), new MindDialogueArchive.Seed(Kind.HIVE, "hello"));
        // The first snapshot writes the start row at 1234, then the two seeds as legacy rows, so
        // the journal runs through 3.
        MindDialogueRepository.Snapshot first = repository.snapshot(key, seeds, 1234L).get();
        assertEquals(3, first.journal().throughSequence());
        // Seeds only start a journal: a second snapshot adds nothing.
        assertEquals(3, repository.snapshot(key, List.of(new MindDialogueArchive.Seed(Kind.PLAYER, "more")), 99L).get().journal().throughSequence());
        List<Entry> seen = new ArrayList<>();
        repository.visit(first, seen::add);
        assertEquals(List.of(Kind.ARCHIVE_START, Kind.LEGACY_PLAYER, Kind.LEGACY_HIVE), seen.stream().map(Entry::kind).toList());
        // Legacy rows carry -1 instead of a timestamp.
        assertEquals(List.of(1234L, -1L, -1L), seen.stream().map(Entry::epochMillis).toList());
        assertEquals(List.of("", "hi", "hello"), seen.stream().map(Entry::text).toList());
        assertFalse(first.metadataFault());
        Path file = dir.resolve(key.player() + "/" + key.mind() + ".jsonl");
        // Appends a valid row 4, a cut-off line claiming sequence 5, and then a valid row 6.
        Files.write(file, MindDialogueJournal.encode(key, row(4, Kind.PLAYER, "ok")), StandardOpenOption.APPEND);
        Files.writeString(file, "{\"seq\":5,\"kind\":\n", StandardOpenOption.APPEND);
        Files.write(file, MindDialogueJournal.encode(key, row(6, Kind.HIVE, "after")), StandardOpenOption.APPEND);
        MindDialogueRepository.Snapshot damaged = repository.snapshot(key, seeds, 0L).get();
        // Reading stops before the damaged line, so through is 4, the fault is flagged, and row 6
        // is never visited.
        assertEquals(4, damaged.journal().throughSequence());
        assertTrue(damaged.metadataFault());
        seen.clear();
        repository.visit(damaged, seen::add);
        assertEquals(List.of(1L, 2L, 3L, 4L), seen.stream().map(Entry::sequence).toList());
        // A session that never closed the journal is counted by the next ones.
        MindDialogueRepository next = new MindDialogueRepository(dir);
        next.close();
        repository.close();
        MindDialogueRepository clean = new MindDialogueRepository(dir);
        assertEquals(1, clean.snapshot(key, seeds, 0L).get().previousSessionWarnings());
        clean.close();
    }
}
