/*
 * Picks archived summary claims to append to a list of original recall lines, by keyword overlap
 * with a query. Query terms are lowercased words, plus character bigrams for Han text. Each claim
 * scores one point per term its text contains, and the best claims are formatted as labelled rows
 * and appended under count and byte budgets. The originals stay first and unchanged, and the
 * result is an immutable copy.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MindCompactionRecall {
    public record Candidate(MindCompactionSummary.Claim claim, int level, String sourceHint) {
        public Candidate {
            // The hint is embedded in a one-line label, so it is capped at 128 characters with no
            // line breaks; level runs from 1 to MindSummaryMergeRules.MAX_LEVEL.
            if (claim == null || level < 1 || level > MindSummaryMergeRules.MAX_LEVEL || sourceHint == null || sourceHint.length() > 128
                    || sourceHint.indexOf('\n') >= 0 || sourceHint.indexOf('\r') >= 0) throw new IllegalArgumentException("recall source");
        }
    }
    private static int bytes(String text) { return text.getBytes(StandardCharsets.UTF_8).length; }

    public static List<String> select(List<String> originals, List<MindCompactionSummary.Claim> claims, String query, int limit) {
        // Plain claims are treated as level 1, with a hint built from their source list.
        return selectCandidates(originals, claims.stream().map(claim -> new Candidate(claim, 1, "sources " + claim.sources())).toList(), query, limit);
    }

    public static List<String> selectCandidates(List<String> originals, List<Candidate> claims, String query, int limit) {
        ArrayList<String> result = new ArrayList<>(originals);
        int used = originals.stream().mapToInt(MindCompactionRecall::bytes).sum();
        // No claim is added once the originals reach the limit or 512 UTF-8 bytes, or when the
        // query is null or blank.
        if (result.size() >= limit || used >= 512 || query == null || query.isBlank()) return List.copyOf(result);
        Set<String> terms = new LinkedHashSet<>();
        var lowered = query.toLowerCase(Locale.ROOT);
        // Only the first 256 characters are used, and the term set stops at 64 entries, which
        // bounds the scoring work.
        lowered = lowered.substring(0, Math.min(256, lowered.length()));
        // Splits on every run of characters that are neither letters nor digits; single-character
        // words are not terms themselves.
        for (String word : lowered.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 1) terms.add(word);
            // Han text has no word separators, so it is matched by character bigrams
            if (word.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN))
                for (int i = 0; i + 1 < word.length() && terms.size() < 64; i++) terms.add(word.substring(i, i + 2));
            if (terms.size() >= 64) break;
        }
        record Ranked(Candidate candidate, int score) {}
        ArrayList<Ranked> ranked = new ArrayList<>();
        for (Candidate candidate : claims) {
            String text = candidate.claim().text().toLowerCase(Locale.ROOT);
            int score = 0;
            for (String term : terms) if (text.contains(term)) score++;
            if (score > 0) ranked.add(new Ranked(candidate, score));
        }
        // List.sort is stable, so claims with equal scores keep their input order.
        ranked.sort(Comparator.comparingInt(Ranked::score).reversed());
        int added = 0, extra = 0;
        Set<String> seen = new HashSet<>(originals);
        for (Ranked item : ranked) {
            // At most 2 claims are added, and the list never grows past min(4, limit) rows; with 3
            // originals and limit 10, only one claim fits.
            if (added >= 2 || result.size() >= Math.min(4, limit)) break;
            Candidate candidate = item.candidate();
            MindCompactionSummary.Claim claim = candidate.claim();
            // Level 1 gives a label like "[Archived PLAYER statement; ...]"; higher levels read
            // "summary L2" and so on.
            String row = "[Archived " + claim.speaker() + (candidate.level() == 1 ? " statement" : " summary L" + candidate.level()) + "; " + claim.category() + "; " + candidate.sourceHint() + "] " + claim.text();
            int size = bytes(row);
            // A row is skipped if it would push the added bytes past 256 or the total past 512, or
            // if its text repeats an original or an earlier claim. Skipping rather than stopping
            // lets a smaller, lower-ranked claim still fit.
            if (size + extra > 256 || size + used > 512 || !seen.add(claim.text())) continue;
            result.add(row);
            added++; extra += size; used += size;
        }
        return List.copyOf(result);
    }
    private MindCompactionRecall() {}
}
