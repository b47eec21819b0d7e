package com.sx.sporeaimod;

import host.ExampleHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

/** The example host's start for tests, with a saved memory so a non-operator may view the Mind. */
final class TestHost {
    /**
     * The player gets a saved memory with the Mind ("Aster": hi, hello) unless the world already
     * has one.
     */
    static ServerPlayer start(Path game, UUID playerId, UUID mind, boolean operator) throws Exception {
        stop();
        Path memory = game.resolve("world/spore_ai-memory/" + playerId + "/" + mind + ".json");
        if (!Files.exists(memory)) {
            Files.createDirectories(memory.getParent());
            Files.writeString(memory, "{\"name\":\"Aster\",\"epoch\":\"\",\"conversation\":[{\"speaker\":\"PLAYER\",\"message\":\"hi\"},{\"speaker\":\"Aster\",\"message\":\"hello\"}]}", StandardCharsets.UTF_8);
        }
        return ExampleHost.start(game, playerId, operator);
    }

    /** Drops the client's request, logs the player out, disconnects and stops the server. */
    static void stop() {
        MindDialogueClient.clear();
        ExampleHost.stop();
    }

    static boolean tickUntil(BooleanSupplier done, long millis) throws InterruptedException {
        return ExampleHost.tickUntil(done, millis);
    }

    private TestHost() {}
}
