/*
 * Validates a model's structured summary of one archive batch and holds the accepted claims.
 * parseResponse unwraps a chat-completion reply with exactly one finished assistant choice and
 * hands its content string to parseContent. parseContent streams that JSON strictly and checks
 * every claim against the batch's fragments: fields, citations, speaker and size budgets. Accepted
 * claims keep the batch's sha256, tying the summary to the exact payload that was summarized, and
 * toJson writes them back grouped by category. Rejections are reported as
 * IllegalArgumentException.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Strict provider JSON plus structured-output conformance validation. */
public final class MindCompactionSummary {
    /**
     * sources are the batch sequence numbers a statement cites, and speaker is the role those
     * sources agree on or MIXED, as parseContent checks.
     */
    public record Claim(String category, String text, String speaker, List<Long> sources) {
        public Claim { sources = List.copyOf(sources); }
    }
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Allowed top-level keys; parseContent requires all four, and toJson emits them in this order.
     */
    private static final List<String> CATEGORIES = List.of("facts", "promises", "open", "uncertain");
    private final List<Claim> claims;
    private final String sourceSha256;
    private MindCompactionSummary(List<Claim> claims, String sourceSha256) {
        this.claims = List.copyOf(claims);
        this.sourceSha256 = sourceSha256;
    }
    public String sourceSha256() { return sourceSha256; }
    public List<Claim> claims() { return claims; }
    /**
     * Emits every category, empty ones as [], with claims in parsed order within each, in the same
     * shape parseContent accepts.
     */
    public String toJson() {
        JsonObject root = new JsonObject();
        for (String category : CATEGORIES) {
            JsonArray array = new JsonArray();
            for (Claim c : claims) if (c.category().equals(category)) {
                JsonObject row = new JsonObject();
                row.addProperty("text", c.text()); row.addProperty("speaker", c.speaker());
                JsonArray sources = new JsonArray(); c.sources().forEach(sources::add);
                row.add("sources", sources); array.add(row);
            }
            root.add(category, array);
        }
        return JSON.toJson(root);
    }

    public static MindCompactionSummary parseContent(String content, MindCompactionSource.Batch batch) {
        Objects.requireNonNull(batch);
        // Caps the raw content at 16 384 UTF-8 bytes before any parsing.
        if (content == null || content.getBytes(StandardCharsets.UTF_8).length > 16_384)
            throw new IllegalArgumentException("summary response length");
        // sourceRoles lists what a claim may cite; partialSources marks utterances the packer cut
        // at either end.
        HashMap<Long, String> sourceRoles = new HashMap<>();
        HashSet<Long> partialSources = new HashSet<>();
        for (MindCompactionSource.Fragment row : batch.fragments()) {
            sourceRoles.put(row.sequence(), row.speaker());
            if (row.utf8Start() > 0 || row.utf8End() < row.originalUtf8Bytes())
                partialSources.add(row.sequence());
        }
        ArrayList<Claim> result = new ArrayList<>();
        int totalBytes = 0;
        try (JsonReader in = new JsonReader(new StringReader(content))) {
            // Strict mode rejects non-standard JSON such as comments, unquoted names or
            // single-quoted strings.
            in.setLenient(false);
            in.beginObject();
            HashSet<String> seen = new HashSet<>();
            while (in.hasNext()) {
                String category = in.nextName();
                // Each category may appear once, in any order; completeness is checked after the
                // object closes.
                if (!CATEGORIES.contains(category) || !seen.add(category))
                    throw new IllegalArgumentException("summary category");
                in.beginArray();
                while (in.hasNext()) {
                    // The cap of 8 counts claims across all categories and is checked before each
                    // claim is read.
                    if (result.size() >= 8) throw new IllegalArgumentException("too many summary claims");
                    in.beginObject();
                    HashSet<String> fields = new HashSet<>();
                    String text = null;
                    String speaker = null; List<Long> sources = null;
                    while (in.hasNext()) {
                        String field = in.nextName();
                        // A repeated field is rejected rather than letting a later value overwrite
                        // an earlier one.
                        if (!fields.add(field)) throw new IllegalArgumentException("duplicate summary field");
                        switch (field) {
                            case "text" -> text = string(in);
                            case "speaker" -> speaker = string(in);
                            case "sources" -> {
                                ArrayList<Long> refs = new ArrayList<>();
                                HashSet<Long> unique = new HashSet<>();
                                in.beginArray();
                                while (in.hasNext()) {
                                    // At most 32 citations per claim, each a JSON number.
                                    if (refs.size() >= 32 || in.peek() != JsonToken.NUMBER)
                                        throw new IllegalArgumentException("summary citations");
                                    // nextString returns the number as text, so the pattern
                                    // rejects forms like 1.0, 1e2 or -3 instead of coercing them;
                                    // a value beyond long range makes parseLong throw
                                    // NumberFormatException, itself an IllegalArgumentException.
                                    String token = in.nextString();
                                    if (!token.matches("[1-9][0-9]*"))
                                        throw new IllegalArgumentException("summary citation number");
                                    long value = Long.parseLong(token);
                                    // Citations must name a fragment in this batch, each at most
                                    // once per claim.
                                    if (!sourceRoles.containsKey(value) || !unique.add(value))
                                        throw new IllegalArgumentException("summary citation outside batch");
                                    refs.add(value);
                                }
                                in.endArray(); sources = List.copyOf(refs);
                            }
                            default -> throw new IllegalArgumentException("unknown summary field");
                        }
                    }
                    in.endObject();
                    // All three fields are required, text must be non-blank and at least one
                    // source must be cited.
                    if (!fields.equals(Set.of("text", "speaker", "sources")) || text == null || text.isBlank()
                            || sources == null || sources.isEmpty())
                        throw new IllegalArgumentException("incomplete summary claim");
                    int size = text.getBytes(StandardCharsets.UTF_8).length;
                    totalBytes = Math.addExact(totalBytes, size);
                    // Limits are 512 bytes per claim and 2 048 bytes across all claims; an
                    // addExact overflow is wrapped below as an invalid summary.
                    if (size > 512 || totalBytes > 2_048)
                        throw new IllegalArgumentException("summary text budget");
                    HashSet<String> roles = new HashSet<>();
                    for (long ref : sources) roles.add(sourceRoles.get(ref));
                    // Citing only player lines requires PLAYER, only hive lines HIVE, and a mix of
                    // both requires MIXED.
                    String expected = roles.size() == 1 ? roles.iterator().next() : "MIXED";
                    if (!expected.equals(speaker))
                        throw new IllegalArgumentException("summary speaker disagrees with source");
                    // A claim citing a split utterance belongs in uncertain, because only part of
                    // that text is in this batch.
                    if (!category.equals("uncertain") && sources.stream().anyMatch(partialSources::contains))
                        throw new IllegalArgumentException("partial source is uncertain");
                    result.add(new Claim(category, text, speaker, sources));
                }
                in.endArray();
            }
            in.endObject();
            // All four categories must have appeared, and nothing may follow the closing brace.
            if (!seen.equals(new HashSet<>(CATEGORIES)) || in.peek() != JsonToken.END_DOCUMENT)
                throw new IllegalArgumentException("incomplete summary schema");
        } catch (IOException | IllegalStateException | ArithmeticException e) {
            throw new IllegalArgumentException("invalid structured summary", e);
        }
        // The summary records the batch hash, binding it to the exact payload that was summarized.
        return new MindCompactionSummary(result, batch.sha256());
    }

    private static String string(JsonReader in) throws IOException {
        // Rejects numbers, booleans or null where text is expected, instead of letting nextString
        // turn a number into text.
        if (in.peek() != JsonToken.STRING) throw new IllegalArgumentException("summary string type");
        String value = in.nextString();
        try {
            StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value));
            return value;
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("invalid summary unicode", e);
        }
    }

    /** Parses exactly one non-truncated provider choice without retaining or logging its content. */
    public static MindCompactionSummary parseResponse(String response, MindCompactionSource.Batch batch) {
        // The whole provider reply is capped at 65 536 UTF-8 bytes, four times the content limit.
        if (response == null || response.getBytes(StandardCharsets.UTF_8).length > 65_536)
            throw new IllegalArgumentException("provider response length");
        try {
            JsonObject root = JsonParser.parseString(response).getAsJsonObject();
            JsonArray choices = root.getAsJsonArray("choices");
            if (choices == null || choices.size() != 1)
                throw new IllegalArgumentException("summary response choices");
            JsonObject choice = choices.get(0).getAsJsonObject();
            // Any finish reason other than stop is treated as possibly truncated output and
            // rejected.
            if (!"stop".equals(choice.get("finish_reason").getAsString()))
                throw new IllegalArgumentException("summary response incomplete");
            JsonObject message = choice.getAsJsonObject("message");
            if (message == null || !"assistant".equals(message.get("role").getAsString()))
                throw new IllegalArgumentException("summary response speaker");
            // Content must be a JSON string; null, an array or an object is rejected here before
            // strict parsing.
            JsonElement content = message.get("content");
            if (content == null || !content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString())
                throw new IllegalArgumentException("summary assistant content missing");
            return parseContent(content.getAsString(), batch);
        } catch (NullPointerException | IllegalStateException | JsonParseException | ClassCastException | UnsupportedOperationException e) {
            throw new IllegalArgumentException("invalid provider summary response", e);
        }
    }
}
