/*
 * Finds and reads one player's saved memory of one Mind under the world folder. hasMemory only
 * tests that a regular file exists there, without following symbolic links. memorySnapshot parses
 * the file into a MindMemoryArchive of name, epoch and turns. The permission check relies on
 * hasMemory, and compaction and the host read the content through memorySnapshot.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The saved memory of Minds: {@code <world>/spore_ai-memory/<player>/<mind>.json}, holding
 * {@code {"name":…,"epoch":…,"conversation":[{"speaker":…,"message":…},…]}}.
 */
public final class HivemindAIController {
    private static Path memoryFile(ServerPlayer player, UUID mind) {
        // Each player has a folder named by their UUID and each Mind one file in it, so two
        // players keep separate memories of the same Mind.
        return player.server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-memory").resolve(player.getUUID().toString()).resolve(mind + ".json");
    }

    public static boolean hasMemory(ServerPlayer player, UUID mind) {
        // A folder or a symbolic link at that path counts as no memory.
        return Files.isRegularFile(memoryFile(player, mind), LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * No file is an empty memory. An unreadable or malformed file fails rather than reading as
     * empty.
     */
    public static MindMemoryArchive memorySnapshot(ServerPlayer player, UUID mind) {
        // Empty name, empty epoch and no turns; the boundary rules read a blank epoch as the
        // legacy epoch.
        if (!hasMemory(player, mind)) return new MindMemoryArchive("", "", List.of());
        try {
            JsonObject json = JsonParser.parseString(Files.readString(memoryFile(player, mind), StandardCharsets.UTF_8)).getAsJsonObject();
            List<MindMemoryArchive.Turn> turns = new ArrayList<>();
            // Without a conversation array there are no turns; a turn lacking speaker or message
            // throws and is reported as an invalid file.
            if (json.has("conversation")) for (JsonElement turn : json.getAsJsonArray("conversation"))
                turns.add(new MindMemoryArchive.Turn(turn.getAsJsonObject().get("speaker").getAsString(), turn.getAsJsonObject().get("message").getAsString()));
            // The name is required; a missing epoch reads as "".
            return new MindMemoryArchive(json.get("name").getAsString(), json.has("epoch") ? json.get("epoch").getAsString() : "", turns);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            // Parse errors, wrong JSON types and missing fields are all runtime exceptions, so
            // every malformed file surfaces as one UncheckedIOException.
            throw new UncheckedIOException(new IOException("invalid memory file", e));
        }
    }

    private HivemindAIController() {}
}
