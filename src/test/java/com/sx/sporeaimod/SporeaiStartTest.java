/*
 * Checks that starting the example host connects the compaction payloads to the server. A frame
 * sent from the client side should come back on the client handler with the same request and Mind
 * ids and operation 3. Its JSON status should carry an admin flag and the configured compaction
 * threshold.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SporeaiStartTest {
    @TempDir Path game;

    @AfterEach void detach() {
        // The handler is reset to a no-op so a later test's reply cannot land in this test's
        // reference. Stopping the host also clears the client's pending request.
        MindCompactionPayloads.setClientHandler(ignored -> {});
        TestHost.stop();
    }

    @Test void startJoinsThePayloadsToTheCompactionServer() throws Exception {
        UUID player = UUID.randomUUID(), mind = UUID.randomUUID(), request = UUID.randomUUID();
        // The player joins as an operator, and the status below is expected to report admin as
        // true.
        TestHost.start(game, player, mind, true);
        AtomicReference<MindCompactionPayloads.Frame> reply = new AtomicReference<>();
        MindCompactionPayloads.setClientHandler(reply::set);
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(request, mind, 0, false, ""));
        // Fails if no reply has arrived after 10,000 ms of ticking.
        assertTrue(TestHost.tickUntil(() -> reply.get() != null, 10_000));
        assertEquals(request, reply.get().request());
        assertEquals(mind, reply.get().mind());
        assertEquals(3, reply.get().operation());
        JsonObject status = JsonParser.parseString(reply.get().json()).getAsJsonObject();
        assertTrue(status.get("admin").getAsBoolean());
        assertEquals(HiveConfig.COMPACTION_THRESHOLD.get(), status.get("threshold").getAsInt());
    }
}
