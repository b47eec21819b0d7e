package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The dialogue journal's row format: one JSON object per line, the same lines the export writes as
 * dialogue.jsonl.
 */
public final class MindDialogueJournal {
    public record Key(UUID mind, UUID player) { }
    /**
     * MEMORY_EPOCH is the fence row: its text is the memory epoch that starts with it.
     */
    public enum Kind { ARCHIVE_START, PLAYER, HIVE, LEGACY_PLAYER, LEGACY_HIVE, MEMORY_EPOCH }
    /**
     * A time or revision of -1 was not stored.
     */
    public record Entry(UUID id, long sequence, long epochMillis, Kind kind, long personalityRevision, String text) { }
    public record Snapshot(Key key, long throughSequence) { }
    private MindDialogueJournal() { }

    public static byte[] encode(Key key, Entry entry) {
        JsonObject j = new JsonObject();
        j.addProperty("mind", key.mind().toString()); j.addProperty("player", key.player().toString());
        j.addProperty("seq", entry.sequence()); j.addProperty("id", entry.id().toString());
        j.addProperty("at", entry.epochMillis()); j.addProperty("kind", entry.kind().name());
        j.addProperty("revision", entry.personalityRevision()); j.addProperty("text", entry.text());
        return (new GsonBuilder().disableHtmlEscaping().create().toJson(j) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Any damaged line, or a line of another journal, is an IOException.
     */
    public static Entry decode(Key key, String line) throws IOException {
        try {
            JsonObject j = JsonParser.parseString(line).getAsJsonObject();
            if (!key.mind().toString().equals(j.get("mind").getAsString()) || !key.player().toString().equals(j.get("player").getAsString()))
                throw new IOException("journal row of another key");
            return new Entry(UUID.fromString(j.get("id").getAsString()), j.get("seq").getAsLong(), j.get("at").getAsLong(),
                    Kind.valueOf(j.get("kind").getAsString()), j.get("revision").getAsLong(), j.get("text").getAsString());
        } catch (RuntimeException e) {
            throw new IOException("damaged journal row", e);
        }
    }
}
