/*
 * Plans, checks and validates merges of consecutive summary nodes from one level into a single
 * node one level higher. select starts at a progress cursor and calls plan on growing runs,
 * keeping the largest run that fits the prompt budget or can be merged locally. plan checks the
 * children, removes duplicate claims by category, speaker and text, and derives numbered prompt
 * rows, a batch and a SHA-256 source hash. local builds an exact union without a model, and
 * request builds the model prompt and its token reservation. Both outputs pass through validate,
 * which rejects claims placed in a stronger category than the inputs they cite.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIRequestOptions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Rules for merging claim-level summaries into higher hierarchy levels. */
public final class MindSummaryMergeRules {
    /** Highest merge level accepted. */
    public static final int MAX_LEVEL = 8;
    /**
     * The list order sets the order of categories in a local union, and the list also defines
     * which claim categories are accepted.
     */
    private static final List<String> CATEGORIES =
            List.of("facts", "promises", "open", "uncertain");

    /** A persisted summary node used as merge input. */
    public record Source(String id, int level, MindDialogueJournal.Key key,
                         MindCompactionBoundaryRules.Boundary boundary, MindCompactionSource.Cursor from,
                         MindCompactionSource.Cursor to, List<MindCompactionSummary.Claim> claims) {
        public Source {
            // List.copyOf makes an unmodifiable copy and rejects null elements, so a Source cannot
            // be changed through the list it was built from.
            claims = List.copyOf(claims);
        }
    }

    /** Locates one claim within a child summary. */
    public record Origin(String child, int claim) {}

    /** One content-deduplicated claim with all of its origins. */
    public record Input(String category, String speaker, String text, List<Origin> origins) {
        public Input {
            origins = List.copyOf(origins);
        }
    }

    /** Immutable merge plan; toString hides claim content. */
    public record Plan(int level, List<Source> children, List<Input> inputs,
                       MindCompactionSource.Batch batch, String user) {
        public Plan {
            children = List.copyOf(children);
            inputs = List.copyOf(inputs);
        }

        @Override
        public String toString() {
            return "SummaryMergePlan[level=" + level + ", redacted]";
        }
    }

    private MindSummaryMergeRules() {}

    static String hash(byte[] bytes) {
        // Produces 64 lowercase hex characters, the same form that plan requires of child ids.
        // Every Java platform must provide SHA-256, so the checked exception is only wrapped.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** Compares source segment progress by sequence and byte offset. */
    public static int compare(MindCompactionSource.Cursor a, MindCompactionSource.Cursor b) {
        int sequence = Long.compare(a.sequence(), b.sequence());
        // Sequence takes precedence, and the offset only breaks ties. For example, (5,10) against
        // (5,3) gives a positive result, and (4,900) against (5,0) gives a negative one.
        return sequence == 0 ? Integer.compare(a.utf8Offset(), b.utf8Offset()) : sequence;
    }

    /** Builds a merge of contiguous children from the level directly below. */
    public static Plan plan(List<Source> children, int level) {
        // Accepts levels 2 through MAX_LEVEL and between 2 and 8 children.
        if (level < 2 || level > MAX_LEVEL || children.size() < 2 || children.size() > 8) {
            throw new IllegalArgumentException("merge bounds");
        }
        Source first = children.get(0);
        MindCompactionSource.Cursor from = first.from();
        // Keys are [category, speaker, text]. LinkedHashMap keeps the order in which claims are
        // first seen, so the row numbers come out the same on every run.
        LinkedHashMap<List<String>, List<Origin>> unique = new LinkedHashMap<>();
        HashSet<String> childIds = new HashSet<>();
        // Checking only the first child's boundary is enough, because every child must have a
        // boundary equal to it.
        if (first.boundary().status() != MindCompactionBoundaryRules.Status.READY) {
            throw new IllegalArgumentException("unverified merge boundary");
        }
        for (Source child : children) {
            // Each child needs a unique 64-hex id, the level directly below, the same key and
            // boundary as the first child, a start equal to the previous child's end, a non-empty
            // span, a start after the boundary fence, and at most 8 claims.
            if (!child.id().matches("[0-9a-f]{64}") || !childIds.add(child.id())
                    || child.level() != level - 1 || !child.key().equals(first.key())
                    || !child.boundary().equals(first.boundary()) || !child.from().equals(from)
                    || compare(child.to(), child.from()) <= 0
                    || child.from().sequence() <= child.boundary().afterSequence()
                    || child.claims().size() > 8) {
                throw new IllegalArgumentException("merge child identity or continuity");
            }
            // Each claim may use at most 512 UTF-8 bytes, and each child at most 2048 bytes across
            // all its claims.
            int childBytes = 0;
            for (int index = 0; index < child.claims().size(); index++) {
                MindCompactionSummary.Claim claim = child.claims().get(index);
                int bytes = claim.text().getBytes(StandardCharsets.UTF_8).length;
                childBytes += bytes;
                if (!CATEGORIES.contains(claim.category())
                        || !Set.of("PLAYER", "HIVE", "MIXED").contains(claim.speaker())
                        || claim.text().isBlank() || bytes > 512
                        || childBytes > 2048) {
                    throw new IllegalArgumentException("merge input claim");
                }
                // Identical claims from different children collapse into one Input. For example,
                // the same fact at child A index 0 and child B index 2 becomes one Input with two
                // origins.
                unique.computeIfAbsent(List.of(claim.category(), claim.speaker(), claim.text()),
                        ignored -> new ArrayList<>()).add(new Origin(child.id(), index));
            }
            // Advances the expected start to this child's end, so after the loop from holds the
            // end of the merged span.
            from = child.to();
        }
        ArrayList<Input> inputs = new ArrayList<>();
        ArrayList<MindCompactionSource.Fragment> fragments = new ArrayList<>();
        JsonArray rows = new JsonArray();
        // Row numbers start at 1. The same 1-based numbers are cited in claim sources: local
        // writes index + 1, and validate subtracts 1.
        long sequence = 0;
        for (var entry : unique.entrySet()) {
            List<String> key = entry.getKey();
            inputs.add(new Input(key.get(0), key.get(1), key.get(2), entry.getValue()));
            sequence++;
            int bytes = key.get(2).getBytes(StandardCharsets.UTF_8).length;
            // Each Input becomes a fragment with its row number, speaker, text and UTF-8 length,
            // so the batch matches the rows sent to the model.
            fragments.add(new MindCompactionSource.Fragment(new UUID(0, 0), sequence, -1, -1,
                    key.get(1), false, 0, bytes, bytes, key.get(2)));
            JsonObject row = new JsonObject();
            row.addProperty("seq", sequence); row.addProperty("category", key.get(0));
            row.addProperty("speaker", key.get(1)); row.addProperty("text", key.get(2));
            rows.add(row);
        }
        JsonObject user = new JsonObject(); user.add("rows", rows);
        // Disabling HTML escaping keeps characters such as < and & literal, and the prompt byte
        // limits are measured against this exact string.
        String userText = new GsonBuilder().disableHtmlEscaping().create().toJson(user);
        // The hash covers mind, player, epoch, fence, level, span, child ids and rows, so any
        // change to the input changes the batch's sha256, and execution compares that value with
        // the request.
        JsonObject identity = new JsonObject();
        identity.addProperty("mind", first.key().mind().toString());
        identity.addProperty("player", first.key().player().toString());
        identity.addProperty("epoch", first.boundary().epoch().toString());
        identity.addProperty("fence", first.boundary().afterSequence());
        identity.addProperty("level", level); identity.addProperty("from", first.from().sequence()
                + ":" + first.from().utf8Offset()); identity.addProperty("to", from.sequence()
                + ":" + from.utf8Offset());
        JsonArray childArray = new JsonArray(); children.forEach(child -> childArray.add(child.id()));
        identity.add("children", childArray); identity.add("rows", rows);
        String sourceHash = hash(identity.toString().getBytes(StandardCharsets.UTF_8));
        MindCompactionSource.Batch batch = new MindCompactionSource.Batch(first.key(),
                first.boundary(), first.from(), from, fragments, "", sourceHash);
        return new Plan(level, children, inputs, batch, userText);
    }

    /** Selects the largest run of up to group sources starting at next whose prompt fits. */
    public static Optional<Plan> select(List<Source> nodes, int level, int keep,
            int group, int maxBytes, MindCompactionSource.Cursor from) {
        // group must be between 2 and 8, and maxBytes between 1024 and 8192 bytes.
        if (keep < 0 || group < 2 || group > 8
                || maxBytes < 1024
                || maxBytes > 8192) {
            throw new IllegalArgumentException("merge selection limits");
        }
        int start = 0;
        while (start < nodes.size() && compare(nodes.get(start).from(), from) < 0) start++;
        // Needs at least group nodes after start, excluding the last keep nodes. For example, with
        // 10 nodes, keep 2 and start 3, five are available, so a group of 4 proceeds. The loop
        // below never reaches the kept nodes.
        if (nodes.size() - keep - start < group) return Optional.empty();
        // The first remaining node must begin exactly at the cursor. A node beginning later means
        // source progress was skipped.
        if (!nodes.get(start).from().equals(from)) {
            throw new IllegalArgumentException("merge progress gap");
        }
        Plan selected = null;
        // Grows the run from 2 and stops at the first size that neither fits maxBytes nor has a
        // local union. If even 2 fails, the result is empty. plan throws if any child breaks
        // continuity.
        for (int count = 2; count <= group; count++) {
            Plan candidate = plan(nodes.subList(start, start + count), level);
            if (candidate.user().getBytes(StandardCharsets.UTF_8).length <= maxBytes
                    || local(candidate).isPresent()) {
                selected = candidate;
            } else break;
        }
        return Optional.ofNullable(selected);
    }

    /** Builds the exact union of the inputs locally when it fits the summary limits. */
    public static Optional<MindCompactionSummary> local(Plan plan) {
        // Mirrors the claim limits: at most 8 inputs and at most 2048 source bytes in total.
        if (plan.inputs().size() > 8) return Optional.empty();
        int source = plan.inputs().stream()
                .mapToInt(input -> input.text().getBytes(StandardCharsets.UTF_8).length).sum();
        if (source > 2048) return Optional.empty();
        JsonObject parsed = new JsonObject();
        // Groups inputs by category and gives each its own 1-based row as the only source. The
        // JSON then goes through parseContent, so the local union is validated exactly like model
        // output.
        for (String category : CATEGORIES) {
            JsonArray values = new JsonArray();
            for (int index = 0; index < plan.inputs().size(); index++) {
                Input input = plan.inputs().get(index);
                if (category.equals(input.category())) {
                    JsonObject claim = new JsonObject();
                    claim.addProperty("text", input.text());
                    claim.addProperty("speaker", input.speaker());
                    JsonArray sources = new JsonArray(); sources.add(index + 1);
                    claim.add("sources", sources); values.add(claim);
                }
            }
            parsed.add(category, values);
        }
        return Optional.of(parseContent(parsed.toString(), plan));
    }

    /** Builds a compaction request whose system prompt adds the merge rules. */
    public static MindCompactionModelRules.Request request(Plan plan, String language,
            AIRequestOptions options, int maxBytes) {
        MindCompactionModelRules.Request base =
                MindCompactionModelRules.build(plan.batch(), language, options);
        // The user rows may not exceed maxBytes or 8192 bytes, whichever is smaller.
        if (plan.user().getBytes(StandardCharsets.UTF_8).length > Math.min(
                8192, maxBytes)) {
            throw new IllegalArgumentException("merge input budget");
        }
        String system = base.system() + " These rows are prior summary claims, with category. "
                + "Merge them concisely; preserve negation and conditional wording. "
                + "Any uncertain citation stays uncertain. Open items stay open or uncertain; "
                + "promises stay promises or uncertain. Mixed open/promise citations stay uncertain. "
                + "A MIXED speaker row already contains both voices. Retain source attribution. "
                + "Do not return all-empty arrays for nonempty rows.";
        // Reserves system bytes plus user bytes plus the maximum output tokens plus 512, counting
        // one token per byte. For example, 1500 + 2000 + 1024 + 512 = 5036.
        long reservation = system.getBytes(StandardCharsets.UTF_8).length
                + plan.user().getBytes(StandardCharsets.UTF_8).length
                + base.options().maxOutputTokens() + 512L;
        return new MindCompactionModelRules.Request(system, plan.user(), base.options(),
                reservation, plan.batch().sha256());
    }

    /** Parses summary JSON content and validates it against the plan. */
    public static MindCompactionSummary parseContent(String content, Plan plan) {
        return validate(MindCompactionSummary.parseContent(content, plan.batch()), plan);
    }

    /** Parses a provider response and validates it against the plan. */
    public static MindCompactionSummary parseResponse(String response, Plan plan) {
        return validate(MindCompactionSummary.parseResponse(response, plan.batch()), plan);
    }

    /** Enforces uncertainty composition and prevents claims from changing the cited categories. */
    private static MindCompactionSummary validate(MindCompactionSummary summary, Plan plan) {
        // When there are inputs, a summary with no claims is rejected, so a merge cannot erase
        // every claim.
        if (!plan.inputs().isEmpty() && summary.claims().isEmpty()) {
            throw new IllegalArgumentException("empty merge loses claims");
        }
        for (MindCompactionSummary.Claim claim : summary.claims()) {
            HashSet<String> inherited = new HashSet<>();
            for (long source : claim.sources()) {
                // Sources are 1-based. An out-of-range citation throws a RuntimeException, which
                // execution reports as INVALID.
                String category = plan.inputs().get(
                        Math.toIntExact(source - 1)).category();
                // Facts place no restriction on the category, so only the other categories are
                // collected.
                if (!category.equals("facts")) inherited.add(category);
            }
            // For example, citing a promise and an open item gives two inherited categories, so
            // the claim must be uncertain. Citing only promises allows promises or uncertain.
            // Citing only facts allows facts or uncertain.
            if (inherited.size() > 1 || inherited.contains("uncertain")) {
                if (!claim.category().equals("uncertain")) {
                    throw new IllegalArgumentException("merge uncertainty promotion");
                }
            } else if (!inherited.isEmpty() && !claim.category().equals("uncertain")
                    && !inherited.contains(claim.category())) {
                throw new IllegalArgumentException("merge category promotion");
            } else if (inherited.isEmpty()
                    && !Set.of("facts", "uncertain").contains(claim.category())) {
                throw new IllegalArgumentException("merge invented commitment");
            }
        }
        return summary;
    }

    /** Prefers a merge when raw compaction is unavailable or three raw sources accumulated since the last merge. */
    public static boolean preferMerge(boolean rawProviderReady, int uncoveredRawSources,
                                      int lastMergeRawCount) {
        // For example, 7 uncovered raw sources with the last merge at 4 gives 7 - 4 = 3, so a
        // merge is preferred.
        return !rawProviderReady || uncoveredRawSources - lastMergeRawCount >= 3;
    }
}
