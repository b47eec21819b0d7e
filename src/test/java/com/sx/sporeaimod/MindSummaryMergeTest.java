/*
 * Builds raw compaction summaries by running MindCompactionExecution against a local
 * chat-completions server. It then merges them up the levels with MindSummaryHierarchy and checks
 * counts, model calls, recall output, export layout and failure cases. The server and the invoke
 * function that reaches it through OpenAICompatibleProvider are static and shared by all tests;
 * the daily token setting is raised for the class and set back at the end. Within a test, the
 * journal rows, the reader over them and the budget are shared by raws, select and merge, so raws
 * must fill the rows before anything selects from them.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIProviderTarget;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ChatCompletionsServer;

/** Raw summaries made through the endpoint stand-in, merged, recalled and exported. */
class MindSummaryMergeTest {
    /**
     * One key for every test; each test has its own root, so their stores do not meet.
     */
    static final MindDialogueJournal.Key KEY = new MindDialogueJournal.Key(UUID.randomUUID(), UUID.randomUUID());
    static final MindCompactionBoundaryRules.Boundary LEGACY = new MindCompactionBoundaryRules.Boundary(
            MindCompactionBoundaryRules.Status.READY, MindCompactionBoundaryRules.LEGACY_EPOCH, 0L);
    static final AIRequestOptions OPTIONS = new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0, "test", KEY.mind());
    static final MindCompactionSummaryStore.Metadata META = new MindCompactionSummaryStore.Metadata(1_000L, "en", "stand-in", 0L);
    static ChatCompletionsServer endpoint;
    static Function<MindCompactionModelRules.Request, String> invoke;
    @TempDir Path root;
    final List<MindDialogueJournal.Entry> rows = new ArrayList<>();
    final MindCompactionSource.Reader reader = visitor -> rows.forEach(visitor);
    final MindCompactionBudget budget = new MindCompactionBudget();

    @BeforeAll static void start() throws IOException {
        // Port 0 leaves the choice of port to the system; port() reports the one actually bound.
        endpoint = ChatCompletionsServer.start(0);
        AIProviderTarget target = new AIProviderTarget("http://127.0.0.1:" + endpoint.port() + "/v1/chat/completions", "", "stand-in");
        invoke = request -> MindCompactionModelRules.dispatch(new OpenAICompatibleProvider(), target, request);
        // Raised so the many compaction and merge calls are not stopped by the daily budget;
        // stop() sets it to 50_000.
        HiveConfig.COMPACTION_MIND_DAILY_TOKENS.set(100_000_000);
    }
    @AfterAll static void stop() { endpoint.stop(); HiveConfig.COMPACTION_MIND_DAILY_TOKENS.set(50_000); }

    /**
     * Sequences run from 1 to the row count, so the count is also the last sequence.
     */
    private MindDialogueJournal.Snapshot snapshot() { return new MindDialogueJournal.Snapshot(KEY, rows.size()); }
    private MindCompactionSource.Selection select(MindCompactionSummaryStore store, int maxBytes) throws IOException {
        // Starts from the store's current cursor, so each select picks up after the last published
        // summary.
        MindCompactionSource.Progress progress = new MindCompactionSource.Progress(LEGACY.epoch(), 0L, store.state(KEY, LEGACY).cursor());
        return MindCompactionSource.select(snapshot(), reader, "", progress, 0, 1, maxBytes);
    }

    /** Journal rows, then raw summaries of about three rows each, one claim a row. */
    private MindCompactionSummaryStore raws(int count) throws Exception {
        // At least 20 rows and four per summary: raws(24) writes 96 rows and raws(0) writes 20.
        // Every fifth row is about the emerald beacon; odd rows are HIVE and even rows PLAYER.
        for (int i = 1; i <= Math.max(count * 4, 20); i++)
            rows.add(new MindDialogueJournal.Entry(UUID.randomUUID(), i, i, i % 2 == 0 ? MindDialogueJournal.Kind.PLAYER : MindDialogueJournal.Kind.HIVE, 0,
                    "Note " + i + " about the " + (i % 5 == 0 ? "emerald beacon" : "oak bridge") + " east of spawn"));
        MindCompactionSummaryStore store = new MindCompactionSummaryStore(root);
        // Each pass selects the next batch of up to 1024 bytes and must compact it successfully
        // before the next select.
        for (int i = 0; i < count; i++) {
            MindCompactionSource.Batch batch = select(store, 1024).batch();
            assertEquals(MindCompactionExecution.Status.SUCCESS, MindCompactionExecution.execute(batch, META, budget, store, () -> 1_000L, () -> true,
                    MindCompactionModelRules.build(batch, "en", OPTIONS), invoke).status());
        }
        return store;
    }

    /** Runs every merge the hierarchy plans with the given group size. */
    private MindSummaryHierarchy.Index merge(int group) throws Exception {
        MindSummaryHierarchy hierarchy = new MindSummaryHierarchy(root);
        // The index is reloaded on every pass, so each plan sees the merges already published; the
        // loop ends when no plan is left.
        for (Optional<MindSummaryMergeRules.Plan> plan; (plan = hierarchy.load(KEY, LEGACY).next(group, 8, 4096, 1_000L)).isPresent(); ) {
            MindSummaryMergeRules.Plan p = plan.get();
            // The request is built lazily through the supplier, and each prepared merge is
            // published.
            assertEquals(MindCompactionExecution.Status.SUCCESS, MindSummaryMergeExecution.execute(p, META, budget, hierarchy, () -> 1_000L, () -> true,
                    () -> MindSummaryMergeRules.request(p, "en", OPTIONS, 4096), invoke, prepared -> prepared.publish(() -> true)).status());
        }
        return hierarchy.load(KEY, LEGACY);
    }

    @Test void rawSummariesMergeUpTheLevelsAndTravelWithTheExport() throws Exception {
        MindCompactionSummaryStore store = raws(24);
        // Counted before merging, so the later difference is the number of model calls the merges
        // made.
        int requests = endpoint.received().size();
        // 24 raw, the newest 16 kept out: four local pairs at level 2, whose two oldest
        // (12 claims, more than a local union holds) go through the model to level 3.
        MindSummaryHierarchy.Index index = merge(2);
        assertEquals(5, index.mergedCount());
        assertEquals(4, index.localCount());
        assertEquals(3, index.highestLevel());
        // Exactly one model call: the four local level-2 merges needed none.
        assertEquals(requests + 1, endpoint.received().size());
        List<String> names = store.snapshotForExport(snapshot(), reader).parts().stream().map(MindCompactionSummaryStore.ExportPart::name).toList();
        // 29 parts: the 24 raw summaries plus the 5 merged ones.
        assertEquals(29, names.size());
        assertEquals(4, names.stream().filter(n -> n.startsWith("f-0/levels/l-02/m-")).count());
        assertEquals(1, names.stream().filter(n -> n.startsWith("f-0/levels/l-03/m-")).count());
    }

    @Test void recallAddsMatchingArchivedClaimsWithinTheLimits() throws Exception {
        MindCompactionSummaryStore store = raws(20);
        // With 20 raws and a group of 2, the candidates come from the two merged summaries.
        List<MindCompactionRecall.Candidate> candidates = merge(2).candidates();
        List<String> original = List.of("PLAYER: any news of the beacon?");
        // The query is capitalized while the rows say "emerald beacon", yet two archived rows
        // still match, added after the original line.
        List<String> recalled = MindCompactionRecall.selectCandidates(original, candidates, "Emerald beacon", 8);
        assertEquals(3, recalled.size());
        assertEquals(original.get(0), recalled.get(0));
        for (String row : recalled.subList(1, 3)) assertTrue(row.matches("\\[Archived (PLAYER|HIVE) summary L2; facts; raw #\\d+\\.\\.#\\d+\\] Note \\d+ about the emerald beacon east of spawn"), row);
        // Raw claims come as statements; originals of 512 bytes leave no room.
        List<MindCompactionSummary.Claim> claims = new ArrayList<>();
        store.recent(KEY, LEGACY, 64).forEach(stored -> claims.addAll(stored.summary().claims()));
        // Raw claims are labelled as statements and show their source sequence.
        assertTrue(MindCompactionRecall.select(original, claims, "emerald", 4).get(1).matches("\\[Archived (PLAYER|HIVE) statement; facts; sources \\[\\d+\\]\\] .*emerald.*"));
        List<String> full = List.of("x".repeat(512));
        // With 512 bytes already in the original, nothing is added and the list comes back
        // unchanged.
        assertEquals(full, MindCompactionRecall.selectCandidates(full, candidates, "emerald beacon", 8));
    }

    @Test void aBrokenMergeChainFailsTheLoad() throws Exception {
        MindCompactionSummaryStore store = raws(20);
        // 20 raws give two merges at this group size.
        assertEquals(2, merge(2).mergedCount());
        Path level = root.resolve(KEY.player() + "/" + KEY.mind() + "/0/levels/l-02");
        // Deletes the first level-2 merge file in name order, breaking the chain.
        try (var files = Files.list(level)) { Files.delete(files.filter(p -> p.getFileName().toString().startsWith("m-")).sorted().findFirst().orElseThrow()); }
        assertThrows(IOException.class, () -> new MindSummaryHierarchy(root).load(KEY, LEGACY));
        // The export does not fail; it reports the broken chain as a single warning.
        assertEquals(List.of("SUMMARY_MERGE_INVALID"), store.snapshotForExport(snapshot(), reader).warnings());
    }

    @Test void aPreparedSummaryFailsAgainstAMovedHead() throws Exception {
        // Fills the 20 rows without making any summaries; a new store then opens on the same root.
        raws(0);
        MindCompactionSummaryStore store = new MindCompactionSummaryStore(root);
        // Both batches start at the same cursor, but the larger byte limit lets the second one end
        // further on.
        MindCompactionSource.Batch small = select(store, 1024).batch(), large = select(store, 2048).batch();
        // Both are prepared before either is published.
        MindCompactionSummaryStore.Prepared first = store.prepare(small, summary(small), META), second = store.prepare(large, summary(large), META);
        assertTrue(second.publish(() -> true));
        // The same start was committed with other bytes; the head is then read again from disk.
        assertThrows(IOException.class, () -> first.publish(() -> true));
        // The cursor stays at the end of the published larger batch.
        assertEquals(large.to(), store.state(KEY, LEGACY).cursor());
        // Preparing from the old start is now refused at prepare time too.
        assertThrows(IOException.class, () -> store.prepare(small, summary(small), META));
        MindCompactionSource.Batch next = select(store, 1024).batch();
        // A false supplier stops the publish: it returns false and the state stays at one summary.
        assertFalse(store.prepare(next, summary(next), META).publish(() -> false));
        assertEquals(new MindCompactionSummaryStore.State(large.to(), 1), store.state(KEY, LEGACY));
    }

    private static MindCompactionSummary summary(MindCompactionSource.Batch batch) {
        MindCompactionSource.Fragment row = batch.fragments().get(0);
        // A single uncertain claim citing the batch's first fragment, enough for parseContent to
        // accept it.
        return MindCompactionSummary.parseContent("{\"facts\":[],\"promises\":[],\"open\":[],\"uncertain\":[{\"text\":\"t\",\"speaker\":\""
                + row.speaker() + "\",\"sources\":[" + row.sequence() + "]}]}", batch);
    }

    private static MindSummaryMergeRules.Source source(String id, long from, long to, String... categories) {
        List<MindCompactionSummary.Claim> claims = new ArrayList<>();
        // One claim per given category, with text made of the category and id, speaker PLAYER and
        // source 1.
        for (String category : categories) claims.add(new MindCompactionSummary.Claim(category, category + " " + id, "PLAYER", List.of(1L)));
        // The id repeated 64 times serves as the source's identifier. The cursors span from to to
        // at offset 0.
        return new MindSummaryMergeRules.Source(id.repeat(64), 1, KEY, LEGACY, new MindCompactionSource.Cursor(from, 0), new MindCompactionSource.Cursor(to, 0), claims);
    }

    @Test void mergePlansNeedContinuityAndKeepTheCitedCategories() {
        // a ends at 4 where b starts, so they join; c starts at 10, which meets neither a's end at
        // 4 nor b's end at 9.
        MindSummaryMergeRules.Source a = source("a", 1, 4, "facts", "promises"), b = source("b", 4, 9, "open", "uncertain"), c = source("c", 10, 12, "facts");
        // a and c leave a gap; asking for a group of 3 with only two sources is also refused.
        assertThrows(IllegalArgumentException.class, () -> MindSummaryMergeRules.plan(List.of(a, c), 2));
        assertThrows(IllegalArgumentException.class, () -> MindSummaryMergeRules.plan(List.of(a, b), 3));
        // b and c do not join (9 against 10), and the expected start given is a's 1 while b starts
        // at 4.
        assertThrows(IllegalArgumentException.class, () -> MindSummaryMergeRules.select(List.of(b, c), 2, 0, 2, 4096, a.from()));
        // Rows 1 facts, 2 promises, 3 open, 4 uncertain.
        MindSummaryMergeRules.Plan plan = MindSummaryMergeRules.plan(List.of(a, b), 2);
        String doc = "{\"facts\":[%s],\"promises\":[%s],\"open\":[],\"uncertain\":[%s]}", claim = "{\"text\":\"t\",\"speaker\":\"PLAYER\",\"sources\":[%s]}";
        // facts cites claim 1, promises cites 2, and uncertain cites 2 and 3; all three claims are
        // kept.
        assertEquals(3, MindSummaryMergeRules.parseContent(doc.formatted(claim.formatted(1), claim.formatted(2), claim.formatted("2,3")), plan).claims().size());
        // Refused: promises citing a fact, facts citing a promise, promises citing an open item,
        // facts citing an uncertain item, and a document with no claims.
        for (String refused : List.of(doc.formatted("", claim.formatted(1), ""), doc.formatted(claim.formatted(2), "", ""),
                doc.formatted("", claim.formatted("2,3"), ""), doc.formatted(claim.formatted("1,4"), "", ""), doc.formatted("", "", "")))
            assertThrows(IllegalArgumentException.class, () -> MindSummaryMergeRules.parseContent(refused, plan), refused);
    }
}
