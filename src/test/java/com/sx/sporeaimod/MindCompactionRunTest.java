/*
 * Drives a whole compaction run end to end. A client frame asks for a run, and the server reads a
 * dialogue journal written beforehand into a temporary game folder. It then calls a
 * chat-completions endpoint served locally over HTTP and answers status frames. Config values
 * change step by step and are reset after each case. Together the steps walk through the states
 * waiting, success, cooldown, quota and failed.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ChatCompletionsServer;

/** A run asked for from the client, through the stand-in network and the endpoint stand-in. */
class MindCompactionRunTest {
    @TempDir Path game;
    final UUID playerId = UUID.randomUUID(), mind = UUID.randomUUID();
    ChatCompletionsServer endpoint;

    /**
     * HiveConfig values are static, so each one is set back for the cases that follow.
     */
    @AfterEach void stop() {
        TestHost.stop();
        if (endpoint != null) endpoint.stop();
        HiveConfig.COMPACTION_ENABLED.set(false); HiveConfig.AI_API_URL.set(""); HiveConfig.AI_MODEL.set("");
        HiveConfig.COMPACTION_THRESHOLD.set(24); HiveConfig.COMPACTION_RETAINED.set(12);
        HiveConfig.COMPACTION_COOLDOWN_SECONDS.set(300); HiveConfig.COMPACTION_MIND_DAILY_TOKENS.set(50_000);
    }

    /**
     * Sends one frame, then waits for a reply with operation 3, the same request id and the same
     * mind; the handler ignores every other reply.
     */
    private JsonObject ask(UUID mind, int operation, boolean enabled) throws Exception {
        UUID request = UUID.randomUUID(); AtomicReference<JsonObject> reply = new AtomicReference<>();
        MindCompactionPayloads.setClientHandler(f -> {
            if (f.request().equals(request) && f.mind().equals(mind) && f.operation() == 3) reply.set(JsonParser.parseString(f.json()).getAsJsonObject());
        });
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(request, mind, operation, enabled, ""));
        assertTrue(TestHost.tickUntil(() -> reply.get() != null, 10_000));
        return reply.get();
    }

    /** Runs, then asks for the status until the run is over. */
    private JsonObject run() throws Exception {
        // Operation 1 starts a run. Operation 0 then polls as long as the state reads working, for
        // at most 1,000 polls.
        JsonObject status = ask(mind, 1, false);
        for (int i = 0; i < 1000 && status.get("state").getAsString().equals("working"); i++) status = ask(mind, 0, false);
        return status;
    }

    @Test void runStoresASummaryOfTheOldestDialogueWithinTheBudget() throws Exception {
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(mind, playerId);
        ByteArrayOutputStream journal = new ByteArrayOutputStream();
        // Sequence 1 is the archive start; sequences 2 to 41 are forty alternating PLAYER and HIVE
        // rows.
        journal.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), 1, 1_000L, MindDialogueJournal.Kind.ARCHIVE_START, -1, "")));
        for (int i = 2; i <= 41; i++)
            journal.writeBytes(MindDialogueJournal.encode(key, new MindDialogueJournal.Entry(UUID.randomUUID(), i, 1_000L + i, i % 2 == 0 ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, 2,
                    "Row " + i + " says the beacon near the river needs more iron blocks before the next full moon.")));
        Path file = game.resolve("world/spore_ai-dialogue/" + playerId + "/" + mind + ".jsonl");
        Files.createDirectories(file.getParent()); Files.write(file, journal.toByteArray());
        // Settings after the start, which loads the config.
        TestHost.start(game, playerId, mind, false);
        endpoint = ChatCompletionsServer.start(0);
        HiveConfig.AI_API_URL.set("http://127.0.0.1:" + endpoint.port() + "/v1/chat/completions"); HiveConfig.AI_MODEL.set("stand-in");
        HiveConfig.COMPACTION_ENABLED.set(true); HiveConfig.COMPACTION_RETAINED.set(4); HiveConfig.COMPACTION_COOLDOWN_SECONDS.set(0);
        // Forty utterances minus four retained leaves 36 old ones, under the threshold of 100. So
        // the run waits, and no request reaches the endpoint.
        HiveConfig.COMPACTION_THRESHOLD.set(100);

        // A random mind id is answered with denied.
        assertEquals("denied", ask(UUID.randomUUID(), 0, false).get("state").getAsString());
        // Not an operator: the setting stays on.
        assertTrue(ask(mind, 2, false).get("enabled").getAsBoolean());
        assertEquals("working", ask(mind, 1, false).get("state").getAsString());
        JsonObject status = run();
        assertEquals("waiting", status.get("state").getAsString());
        assertEquals(36, status.get("pending").getAsLong());
        assertTrue(endpoint.received().isEmpty());

        // A threshold of 8 is below 36, so the run goes ahead.
        HiveConfig.COMPACTION_THRESHOLD.set(8);
        status = run();
        assertEquals("success", status.get("state").getAsString());
        assertTrue(Files.isRegularFile(game.resolve("world/spore_ai-summaries/" + playerId + "/" + mind + "/0/r-0000000000001-000000.json")));
        assertTrue(status.get("claims").getAsLong() > 0 && status.get("lastSuccess").getAsLong() > 0);
        long spent = status.get("mindTokens").getAsLong();
        assertTrue(spent > 0 && status.get("usageKnown").getAsBoolean());
        // Only this key has spent anything, so the server count equals the mind count.
        assertEquals(spent, status.get("serverTokens").getAsLong());
        // Pending falls below 36 but stays at least 8, so one run summarises only part of the old
        // dialogue.
        assertTrue(status.get("pending").getAsLong() >= 8 && status.get("pending").getAsLong() < 36);

        HiveConfig.COMPACTION_COOLDOWN_SECONDS.set(60);
        status = ask(mind, 1, false);
        assertEquals("cooldown", status.get("state").getAsString());
        // With a 60-second cooldown just begun, more than 50 seconds remain.
        assertTrue(status.get("cooldown").getAsLong() > 50);
        HiveConfig.COMPACTION_COOLDOWN_SECONDS.set(0);

        // A mind limit equal to what was already spent leaves no room for any new reservation.
        HiveConfig.COMPACTION_MIND_DAILY_TOKENS.set((int) spent);
        assertEquals("quota", run().get("state").getAsString());
        HiveConfig.COMPACTION_MIND_DAILY_TOKENS.set(50_000);

        // The endpoint is down: the run fails and its reservation stays charged.
        endpoint.stop(); endpoint = null;
        status = run();
        assertEquals("failed", status.get("state").getAsString());
        assertFalse(status.get("usageKnown").getAsBoolean());
        // The failed run's reservation stays on the mind count, which lifts it above the earlier
        // spend.
        assertTrue(status.get("mindTokens").getAsLong() > spent);
    }
}
