/*
 * Runs the dialogue info, export and cancel jobs end to end from the client side, along with the
 * errors they report. Each test starts TestHost on a temporary game folder and calls
 * MindDialogueClient.begin with a client-side exports folder. It then ticks the host until
 * settled() holds and checks the client view, the published files and the manifest. The journal()
 * helper writes a journal into the world folder before the host starts; a test that writes none
 * sees one started from the Mind's memory. After each test the host is stopped and the two static
 * HiveConfig values that errorsReachTheClient changes are put back.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialogue jobs as the client asks for them, through the stand-in network. */
class MindDialogueJobsTest {
    /**
     * A fresh folder per test; both the world data and the client exports live under it.
     */
    @TempDir Path game;
    /**
     * JUnit makes a new instance for each test, so every test gets its own player and Mind IDs.
     */
    final UUID playerId = UUID.randomUUID(), mind = UUID.randomUUID();

    /**
     * The HiveConfig values are shared across tests, so they are reset here; 64 is also the maxMiB
     * the info test expects.
     */
    @AfterEach void stop() {
        TestHost.stop();
        HiveConfig.DIALOGUE_ARCHIVE_ENABLED.set(true);
        HiveConfig.DIALOGUE_EXPORT_MAX_MIB.set(64);
    }

    /**
     * The client's destination. It is separate from world/spore_ai-dialogue-exports, where the
     * server keeps its own copy during an export.
     */
    private Path exports() { return game.resolve("exports"); }

    /**
     * Any phase outside the three in-progress ones ends the wait, so tickUntil stops on ready,
     * complete, cancelled and errors alike.
     */
    private static boolean settled() { return !List.of("loading", "generating", "receiving").contains(MindDialogueClient.view().phase()); }

    /** A hand-made journal: the start row, then PLAYER and HIVE rows of random text of the given length. */
    private byte[] journal(int rows, int length) throws IOException {
        // The Random is seeded with the row count, so the same call always writes the same text.
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(mind, playerId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Random random = new Random(rows);
        // Row 1 is the ARCHIVE_START row with empty text. Rows 2 to rows follow with timestamps
        // 1000 + i: even sequences are PLAYER and odd ones HIVE, so journal(9, ...) gives PLAYER
        // 2, 4, 6, 8 and HIVE 3, 5, 7, 9.
        out.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), 1, 1_000L, MindDialogueJournal.Kind.ARCHIVE_START, -1, "")));
        for (int i = 2; i <= rows; i++) {
            StringBuilder text = new StringBuilder();
            while (text.length() < length) text.append((char) ('a' + random.nextInt(26)));
            out.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), i, 1_000L + i, i % 2 == 0 ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, 3, text.toString())));
        }
        // Same layout the repository uses: one file per Mind under a folder named after the
        // player.
        Path file = game.resolve("world/spore_ai-dialogue/" + playerId + "/" + mind + ".jsonl");
        Files.createDirectories(file.getParent());
        Files.write(file, out.toByteArray());
        // The exact bytes are returned so the exported dialogue.jsonl can be compared byte for
        // byte.
        return out.toByteArray();
    }

    private static List<Path> list(Path dir) throws IOException {
        // A missing folder counts as empty, so the cleanup checks pass whether the folder was
        // never made or has been removed.
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) { return files.toList(); }
    }

    /**
     * Lowercase hex, the form the manifest's sha256 fields are compared against.
     */
    private static String sha256(byte[] bytes) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }

    private static Map<String, byte[]> unzip(Path zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Each entry is read whole; if two entries shared a name, the later one would replace
            // the earlier.
            for (var entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) entries.put(entry.getName(), in.readAllBytes());
        }
        return entries;
    }

    @Test void infoCountsTheJournalAndStartsANewArchiveFromMemory() throws Exception {
        TestHost.start(game, playerId, mind, false);
        // Taken before begin, so started >= before shows the archive was started during this run.
        long before = System.currentTimeMillis();
        // A false third argument asks for info, not an export.
        MindDialogueClient.begin(mind, exports(), false);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 10_000));
        MindDialogueClient.View view = MindDialogueClient.view();
        assertEquals("ready", view.phase(), view.error());
        JsonObject info = view.info();
        // The memory's two turns became the legacy rows after the start row.
        assertTrue(info.get("enabled").getAsBoolean());
        assertEquals(64, info.get("maxMiB").getAsInt());
        // through 3 is the start row plus the two legacy rows made from memory, which is why
        // utterances and legacy are both 2.
        assertEquals(3, info.get("through").getAsLong());
        assertEquals(2, info.get("utterances").getAsLong());
        assertEquals(2, info.get("legacy").getAsLong());
        assertTrue(info.get("started").getAsLong() >= before);
        assertEquals(0, info.get("previousWarnings").getAsInt());
        assertEquals(0, info.get("omitted").getAsLong());
        assertEquals(0, info.get("pending").getAsInt());
        assertFalse(info.get("metadataFault").getAsBoolean());
    }

    @Test void exportPublishesACheckedBundleAndDropsTheServerCopy() throws Exception {
        byte[] rows = journal(9, 4000);
        // One stored summary of the oldest rows, as a compaction run leaves it.
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(mind, playerId);
        // Replays the journal bytes line by line through decode, the same rows the server will
        // read from the file.
        MindCompactionSource.Reader reader = v -> { for (String line : new String(rows, StandardCharsets.UTF_8).split("\n")) v.accept(MindDialogueJournal.decode(key, line)); };
        MindCompactionSource.Batch batch = MindCompactionSource.select(new MindDialogueJournal.Snapshot(key, 9), reader, "", null, 0, 1, 8192).batch();
        MindCompactionSource.Fragment cited = batch.fragments().get(0);
        // The fact cites the first fragment's own speaker and sequence, so parseContent accepts
        // its sources against the batch.
        MindCompactionSummary summary = MindCompactionSummary.parseContent("{\"facts\":[{\"text\":\"t\",\"speaker\":\"" + cited.speaker() + "\",\"sources\":[" + cited.sequence() + "]}],\"promises\":[],\"open\":[],\"uncertain\":[]}", batch);
        MindCompactionSummaryStore store = new MindCompactionSummaryStore(game.resolve("world/spore_ai-summaries"));
        store.state(key, batch.boundary());
        // A true result means the summary is stored; the export below must bundle it.
        assertTrue(store.prepare(batch, summary, new MindCompactionSummaryStore.Metadata(1L, "en", "model", 0)).publish(() -> true));
        TestHost.start(game, playerId, mind, false);
        MindDialogueClient.begin(mind, exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 20_000));
        MindDialogueClient.View view = MindDialogueClient.view();
        assertEquals("complete", view.phase(), view.error());
        // The name is "mind-", the first 8 characters of the Mind UUID, then a 36-character
        // UUID-shaped suffix.
        assertTrue(view.output().getFileName().toString().matches("mind-" + mind.toString().substring(0, 8) + "-[0-9a-f-]{36}"));
        // The one published folder is all that is in exports; no temporary folders are left
        // behind.
        assertEquals(List.of(view.output()), list(exports()));
        JsonObject manifest = JsonParser.parseString(Files.readString(view.output().resolve("manifest.json"))).getAsJsonObject();
        assertEquals(9, manifest.get("records").getAsLong());
        assertEquals(1, manifest.get("summaryFiles").getAsInt());
        // Two zip volumes and manifest.json: the dialogue goes in the first volume and the
        // summaries in the second.
        assertEquals(3, list(view.output()).size());
        // Each listed volume must match its stated size and SHA-256 on disk.
        for (JsonElement volume : manifest.getAsJsonArray("volumes")) {
            byte[] bytes = Files.readAllBytes(view.output().resolve(volume.getAsJsonObject().get("name").getAsString()));
            assertEquals(volume.getAsJsonObject().get("bytes").getAsLong(), bytes.length);
            assertEquals(volume.getAsJsonObject().get("sha256").getAsString(), sha256(bytes));
        }
        Map<String, byte[]> zip = unzip(view.output().resolve("dialogue-00001.zip"));
        // The journal travels unchanged inside the first volume.
        assertArrayEquals(rows, zip.get("dialogue.jsonl"));
        assertTrue(new String(zip.get("dialogue.txt")).contains("#9 ["));
        assertTrue(zip.containsKey("manifest.json"));
        assertTrue(unzip(view.output().resolve("dialogue-00002.zip")).keySet().stream().anyMatch(n -> n.matches("summaries/f-0/r-.*\\.json")));
        // The server copy may be removed after the client already shows complete, so this polls
        // for it.
        assertTrue(TestHost.tickUntil(() -> {
            try { return list(game.resolve("world/spore_ai-dialogue-exports")).isEmpty(); } catch (IOException e) { return false; }
        }, 5_000));
        // A damaged stored summary is left out with a warning; the export still completes.
        Path stored = list(game.resolve("world/spore_ai-summaries/" + playerId + "/" + mind + "/0")).get(0);
        // Truncating the stored file to 100 bytes damages it, so it can no longer be read as a
        // whole summary.
        Files.write(stored, Arrays.copyOf(Files.readAllBytes(stored), 100));
        // The condition is never true, so this just runs the host for the full 300 before the next
        // request.
        TestHost.tickUntil(() -> false, 300);
        MindDialogueClient.begin(mind, exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 20_000));
        assertEquals("complete", MindDialogueClient.view().phase(), MindDialogueClient.view().error());
        manifest = JsonParser.parseString(Files.readString(MindDialogueClient.view().output().resolve("manifest.json"))).getAsJsonObject();
        assertEquals(0, manifest.get("summaryFiles").getAsInt());
        // The damaged file is counted as no summary file and gives exactly one warning code.
        assertEquals("[\"SUMMARY_SCOPE_INVALID\"]", manifest.get("summaryWarnings").toString());
    }

    @Test void errorsReachTheClient() throws Exception {
        // Random letters compress to about 60%, so a 1.5 MB journal gives a zip over 1 MiB.
        journal(2, 1_500_000);
        TestHost.start(game, playerId, mind, false);
        // A Mind the player has no memory with.
        MindDialogueClient.begin(UUID.randomUUID(), exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 5_000));
        assertEquals("denied", MindDialogueClient.view().error());
        // A second info request within a second.
        MindDialogueClient.begin(mind, exports(), false);
        MindDialogueClient.begin(mind, exports(), false);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 5_000));
        assertEquals("busy", MindDialogueClient.view().error());
        // With the archive setting off, an export request is refused outright.
        HiveConfig.DIALOGUE_ARCHIVE_ENABLED.set(false);
        MindDialogueClient.begin(mind, exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 5_000));
        assertEquals("disabled", MindDialogueClient.view().error());
        HiveConfig.DIALOGUE_ARCHIVE_ENABLED.set(true);
        // Lowering the limit to 1 MiB puts the roughly 1 MiB-plus zip over it.
        HiveConfig.DIALOGUE_EXPORT_MAX_MIB.set(1);
        TestHost.tickUntil(() -> false, 300);
        MindDialogueClient.begin(mind, exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 20_000));
        assertEquals("storage_limit", MindDialogueClient.view().error());
        // A refused export writes nothing on the client side.
        assertEquals(List.of(), list(exports()));
    }

    @Test void cancelDuringExportLeavesNoFilesAndFreesTheJob() throws Exception {
        // 41 rows of 5000 letters make a transfer long enough to still be running when cancel is
        // called.
        journal(41, 5000);
        TestHost.start(game, playerId, mind, true);
        MindDialogueClient.begin(mind, exports(), true);
        // Waits until bytes have actually arrived, so the cancel lands during the transfer.
        assertTrue(TestHost.tickUntil(() -> MindDialogueClient.view().received() > 0, 20_000));
        MindDialogueClient.cancel();
        // No ticks run between cancel and this check, so the phase changes at once on the client.
        assertEquals("cancelled", MindDialogueClient.view().phase());
        Path serverCopies = game.resolve("world/spore_ai-dialogue-exports");
        // Both the client's partial output and the server's copy must disappear.
        assertTrue(TestHost.tickUntil(() -> {
            try { return list(exports()).isEmpty() && list(serverCopies).isEmpty(); } catch (IOException e) { return false; }
        }, 5_000));
        // The export permit and the player's job are free again.
        TestHost.tickUntil(() -> false, 300);
        MindDialogueClient.begin(mind, exports(), true);
        assertTrue(TestHost.tickUntil(MindDialogueJobsTest::settled, 20_000));
        // A full export succeeding afterwards shows the cancelled job left nothing held.
        assertEquals("complete", MindDialogueClient.view().phase(), MindDialogueClient.view().error());
    }
}
