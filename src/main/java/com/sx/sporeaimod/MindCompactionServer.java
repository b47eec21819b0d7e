/*
 * Answers a player's compaction requests for one Mind: receive checks permission, may start a run,
 * and always answers with a status. Runs and status reads both go through onSnapshot. It reads the
 * memory and starts a journal snapshot on the calling thread, then scans on the session's two
 * worker threads. Results come back to the server thread through server.execute before the working
 * set, outcomes or replies are touched. A run performs one step, a merge of stored summaries or
 * one raw batch, with the session's budget. Its live check turns false once the session is stopped
 * or replaced or compaction is disabled.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.sx.sporeaimod.ai.AIProvider;
import com.sx.sporeaimod.ai.AIProviderTarget;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.providers.DeepSeekProvider;
import com.sx.sporeaimod.ai.providers.OpenAICompatibleProvider;
import com.sx.sporeaimod.ai.providers.VolcengineProvider;
import com.sx.sporeaimod.ai.providers.ZhipuProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Server side of the compaction screen. One Session exists per running server; its run and
 * outcome maps are touched only on the server thread, while journal scans, model calls and
 * summary files are handled on the session's own threads.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindCompactionServer {
    /** Byte limit of one raw batch and of one merge prompt; merges take up to four children. */
    private static final int MAX_BYTES = 4096, MERGE_GROUP = 4;

    /**
     * The last finished run of a player and Mind: its state name and finish time in milliseconds,
     * used for the cooldown and the reported state.
     */
    private record Outcome(String state, long at) { }
    private record Scan(MindCompactionBoundaryRules.Boundary boundary, MindCompactionSource.Selection selection) { }

    private static final class Session {
        final MinecraftServer server;
        /**
         * Passed into the request options of every model call of this session.
         */
        final UUID id = UUID.randomUUID();
        /**
         * Two daemon threads, so queued work never keeps the process alive; stop interrupts them
         * with shutdownNow.
         */
        final ExecutorService work = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "sporeai-compaction"); t.setDaemon(true); return t;
        });
        final MindCompactionSummaryStore store;
        final MindSummaryHierarchy hierarchy;
        final MindCompactionBudget budget = new MindCompactionBudget();
        /**
         * Keys with a run in flight, so one player cannot start a second run for the same Mind
         * before the first ends.
         */
        final Set<MindDialogueJournal.Key> working = new HashSet<>();
        final Map<MindDialogueJournal.Key, Outcome> outcomes = new HashMap<>();
        /**
         * Volatile because the worker threads read it in the live check after stop clears it.
         */
        volatile boolean active = true;
        Session(MinecraftServer server) {
            this.server = server;
            // Raw summaries and the merge hierarchy share one folder under the world root.
            Path root = server.getWorldPath(LevelResource.ROOT).resolve("spore_ai-summaries");
            store = new MindCompactionSummaryStore(root); hierarchy = new MindSummaryHierarchy(root);
        }
    }
    /**
     * Volatile because worker threads compare it with their own session in the live check.
     */
    private static volatile Session current;

    private MindCompactionServer() { }

    @SubscribeEvent public static void onStart(ServerStartedEvent e) {
        // A session whose server never sent a stopping event is closed before it is replaced.
        if (current != null) stop(current);
        current = new Session(e.getServer());
    }
    @SubscribeEvent public static void onStop(ServerStoppingEvent e) {
        // Only the stopping server's own session is closed, so a late stop from an older server
        // leaves the newer session running.
        if (current != null && current.server == e.getServer()) { stop(current); current = null; }
    }
    private static void stop(Session s) { s.active = false; s.work.shutdownNow(); }

    // Client operations: 0 status, 1 run, 2 set the compaction setting. Every one is answered with
    // operation 3 and the status.
    public static void receive(ServerPlayer player, MindCompactionPayloads.Frame f) {
        // An operator's setting change is applied even when no session runs or the Mind cannot be
        // viewed; from a non-operator, operation 2 changes nothing and is answered like a status
        // request.
        Session s = current; boolean admin = player.hasPermissions(2);
        if (f.operation() == 2 && admin) HiveConfig.COMPACTION_ENABLED.set(f.enabled());
        if (s == null || !MindAIProfilePermissionService.canView(player, f.mind())) {
            // Without a session the reply is "failed" and not editable; a player who may not view
            // the Mind gets "denied", with no figures either way.
            JsonObject json = base(admin, s != null); json.addProperty("state", s == null ? "failed" : "denied");
            reply(player, f, json); return;
        }
        MindDialogueJournal.Key key = new MindDialogueJournal.Key(f.mind(), player.getUUID());
        // Only operation 1 starts a run; its refusal state, or null when it started, decides the
        // state that status reports.
        status(s, player, f, key, f.operation() == 1 ? start(s, player, key) : null);
    }

    private static JsonObject base(boolean admin, boolean editable) {
        JsonObject json = new JsonObject();
        json.addProperty("enabled", HiveConfig.COMPACTION_ENABLED.get()); json.addProperty("admin", admin);
        json.addProperty("editable", editable); json.addProperty("threshold", HiveConfig.COMPACTION_THRESHOLD.get());
        json.addProperty("retained", HiveConfig.COMPACTION_RETAINED.get());
        return json;
    }
    private static void reply(ServerPlayer player, MindCompactionPayloads.Frame f, JsonObject json) {
        // The reply echoes the request id and Mind, always as operation 3, and carries the current
        // setting beside the JSON text.
        MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(f.request(), f.mind(), 3,
                HiveConfig.COMPACTION_ENABLED.get(), json.toString()));
    }
    /** A step run on a session thread over a fresh journal snapshot of the player and Mind. */
    @FunctionalInterface private interface Step<T> {
        T apply(MindMemoryArchive memory, MindDialogueRepository.Snapshot snap, MindCompactionSource.Reader reader) throws Exception;
    }
    private static <T> CompletableFuture<T> onSnapshot(Session s, ServerPlayer player, MindDialogueJournal.Key key, Step<T> step) {
        try {
            // Reading the repository and memory can throw before anything is asynchronous; such a
            // failure comes back as a failed future instead of escaping into receive.
            MindDialogueRepository repo = MindDialogueServer.repository(player);
            MindMemoryArchive memory = HivemindAIController.memorySnapshot(player, key.mind());
            // The step runs on the session's threads with a reader over this one snapshot; checked
            // exceptions are wrapped so the future fails with them.
            return repo.snapshot(key, MindDialogueTransferServer.seeds(memory), System.currentTimeMillis()).thenApplyAsync(snap -> {
                try { return step.apply(memory, snap, v -> repo.visit(snap, v)); }
                catch (Exception e) { throw new CompletionException(e); }
            }, s.work);
        } catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }
    /** Seconds until the player may run again for this Mind, rounded up. */
    private static long cooldown(Session s, MindDialogueJournal.Key key, long now) {
        Outcome last = s.outcomes.get(key); if (last == null) return 0L;
        // With a 300 s cooldown, a run that ended at 10 000 ms and now at 250 000 ms leaves 60 000
        // ms, reported as 60; 1 ms left still reports 1.
        long left = last.at() + HiveConfig.COMPACTION_COOLDOWN_SECONDS.get() * 1000L - now;
        return left <= 0L ? 0L : (left + 999L) / 1000L;
    }

    /** Starts a run, or returns the state that refuses it. */
    private static String start(Session s, ServerPlayer player, MindDialogueJournal.Key key) {
        // Refusals are checked in this order: disabled, then working, then cooldown.
        if (!HiveConfig.COMPACTION_ENABLED.get()) return "disabled";
        if (s.working.contains(key)) return "working";
        if (cooldown(s, key, System.currentTimeMillis()) > 0L) return "cooldown";
        // Marked before the async work starts, so the next request on the server thread already
        // sees "working".
        s.working.add(key);
        onSnapshot(s, player, key, (memory, snap, reader) -> run(s, key, memory, snap, reader)).whenComplete((state, failure) -> {
            // Only the kind of failure is logged, never prompt or summary text.
            if (failure != null) Sporeai.LOGGER.warn("Memory compaction failed: {}", failure.toString());
            // Both maps change on the server thread. Any failure, including one from onSnapshot
            // itself, is stored as "failed" and starts the cooldown like every other outcome.
            s.server.execute(() -> { s.working.remove(key);
                s.outcomes.put(key, new Outcome(failure == null ? state : "failed", System.currentTimeMillis())); });
        });
        // Null tells status the run started.
        return null;
    }

    /** Journal scan shared by status and run: the boundary, then the source selection from the stored head. */
    private static Scan scan(Session s, MindDialogueJournal.Key key, MindMemoryArchive memory,
                             MindDialogueRepository.Snapshot snap, MindCompactionSource.Reader reader) throws IOException {
        MindCompactionBoundaryRules.Tracker tracker = new MindCompactionBoundaryRules.Tracker();
        // Every journal row is visited, so the tracker ends holding the latest fence.
        reader.visit(tracker::accept);
        MindCompactionBoundaryRules.Boundary boundary = tracker.resolve(memory.memoryEpoch());
        // Progress exists only for a READY boundary, with the stored cursor of that scope;
        // otherwise the selection gets no progress.
        MindCompactionSource.Progress progress = boundary.status() != MindCompactionBoundaryRules.Status.READY ? null
                : new MindCompactionSource.Progress(boundary.epoch(), boundary.afterSequence(), s.store.state(key, boundary).cursor());
        return new Scan(boundary, MindCompactionSource.select(snap.journal(), reader, memory.memoryEpoch(), progress,
                HiveConfig.COMPACTION_RETAINED.get(), HiveConfig.COMPACTION_THRESHOLD.get(), MAX_BYTES));
    }

    private static AIProvider provider(String id) {
        return switch (id) {
            case "openai_compatible" -> new OpenAICompatibleProvider();
            case "deepseek" -> new DeepSeekProvider();
            case "volcengine" -> new VolcengineProvider();
            case "zhipu" -> new ZhipuProvider();
            default -> throw new IllegalArgumentException("unknown AI provider");
        };
    }

    /**
     * One step: a merge when the rules prefer one and the hierarchy has a plan, else one raw batch.
     * Returns the outcome state.
     */
    private static String run(Session s, MindDialogueJournal.Key key, MindMemoryArchive memory,
                              MindDialogueRepository.Snapshot snap, MindCompactionSource.Reader reader) throws Exception {
        long now = System.currentTimeMillis();
        Scan scan = scan(s, key, memory, snap, reader);
        MindCompactionSource.Selection selection = scan.selection();
        String language = HiveConfig.SUMMARY_LANGUAGE.get();
        // The Mind id in the options is checked against the batch before MindCompactionExecution
        // reserves budget.
        AIRequestOptions options = new AIRequestOptions(AIRequestRoute.MEMORY_COMPACTION, 384, 0, 0, 0, s.id.toString(), key.mind());
        AIProvider provider = provider(HiveConfig.AI_PROVIDER.get());
        AIProviderTarget target = AIProviderTarget.fromConfig();
        Function<MindCompactionModelRules.Request, String> invoke = request -> {
            String answer = MindCompactionModelRules.dispatch(provider, target, request);
            // Providers answer "" for every failure, so an empty answer is a provider failure.
            if (answer == null || answer.isEmpty()) throw new IllegalStateException("no provider answer");
            return answer;
        };
        // True only while this session is current, not stopped, and compaction is enabled;
        // MindCompactionExecution checks it before reserving, after reserving, after the model
        // answers and when publishing.
        BooleanSupplier live = () -> current == s && s.active && HiveConfig.COMPACTION_ENABLED.get();
        // The model name stored with each summary: the trimmed model setting, or the provider id
        // when it is blank.
        String model = HiveConfig.AI_MODEL.get().isBlank() ? HiveConfig.AI_PROVIDER.get() : HiveConfig.AI_MODEL.get().trim();
        // The highest fragment revision of the batch, never below 0, and 0 when no batch was
        // selected; fragments of revisions 2 and 5 give 5.
        long revision = selection.batch() == null ? 0L : Math.max(0L, selection.batch().fragments().stream()
                .mapToLong(MindCompactionSource.Fragment::revision).max().orElse(0L));
        MindCompactionSummaryStore.Metadata metadata = new MindCompactionSummaryStore.Metadata(now, language, model, revision);
        MindCompactionExecution.Result result = null;
        if (scan.boundary().status() == MindCompactionBoundaryRules.Status.READY) {
            Optional<MindSummaryMergeRules.Plan> plan = Optional.empty();
            try {
                // Merging depends on whether a raw batch is ready and on the raw counts in the
                // index of this scope.
                MindSummaryHierarchy.Index index = s.hierarchy.load(key, scan.boundary());
                if (MindSummaryMergeRules.preferMerge(selection.status() == MindCompactionSource.Status.READY,
                        index.rawCount(), index.lastMergeRawCount()))
                    plan = index.next(MERGE_GROUP, MindSummaryMergeRules.MAX_LEVEL, MAX_BYTES, now);
            } catch (IOException e) {
                // A damaged merge chain stops merging only; the status reports it as mergeFault.
            }
            // Without a plan, the step falls through to the raw batch below.
            if (plan.isPresent()) {
                MindSummaryMergeRules.Plan merge = plan.get();
                result = MindSummaryMergeExecution.execute(merge, metadata, s.budget, s.hierarchy, System::currentTimeMillis, live,
                        () -> MindSummaryMergeRules.request(merge, language, options, MAX_BYTES), invoke, prepared -> prepared.publish(live));
            }
        }
        // A raw batch runs only when no merge ran and the selection is READY.
        if (result == null && selection.status() == MindCompactionSource.Status.READY)
            result = MindCompactionExecution.execute(selection.batch(), metadata, s.budget, s.store, System::currentTimeMillis, live,
                    MindCompactionModelRules.build(selection.batch(), language, options), invoke);
        // The result names are the state names.
        if (result != null) return result.status().name().toLowerCase(Locale.ROOT);
        // Reached only when nothing ran; any status not listed reads as "invalid".
        return switch (selection.status()) {
            case WAITING -> "waiting";
            case NEEDS_RECOVERY -> "recovery";
            case STALE_PROGRESS -> "stale";
            default -> "invalid";
        };
    }

    /** The figures are read on a session thread; the reply goes out on the server thread. */
    private static void status(Session s, ServerPlayer player, MindCompactionPayloads.Frame f, MindDialogueJournal.Key key, String refused) {
        // Editable is true because a session exists.
        JsonObject base = base(player.hasPermissions(2), true);
        // Taken before the figures, so a finished run's state never comes with figures read before it ended.
        String state = refused != null ? refused : s.working.contains(key) ? "working"
                : !HiveConfig.COMPACTION_ENABLED.get() ? "disabled"
                : s.outcomes.containsKey(key) ? s.outcomes.get(key).state() : "idle";
        // Computed now on the server thread, from the outcome map as it stands.
        base.addProperty("cooldown", cooldown(s, key, System.currentTimeMillis()));
        // The figures fill a copy, so the failure path can still answer with the untouched base
        // fields and cooldown.
        onSnapshot(s, player, key, (memory, snap, reader) -> figures(s, key, memory, snap, reader, base.deepCopy())).whenComplete((json, failure) -> s.server.execute(() -> {
            // No reply once the session has changed, or when the player has left or rejoined as
            // another ServerPlayer object.
            if (current != s || s.server.getPlayerList().getPlayer(player.getUUID()) != player) return;
            JsonObject out = failure == null ? json : base;
            out.addProperty("state", failure == null ? state : "failed");
            reply(player, f, out);
        }));
    }

    private static JsonObject figures(Session s, MindDialogueJournal.Key key, MindMemoryArchive memory,
                                      MindDialogueRepository.Snapshot snap, MindCompactionSource.Reader reader, JsonObject json) throws IOException {
        Scan scan = scan(s, key, memory, snap, reader);
        long claims = 0L, last = 0L; MindSummaryHierarchy.Index index = null; boolean fault = false;
        if (scan.boundary().status() == MindCompactionBoundaryRules.Status.READY) {
            // At most the newest summary is read; its claim count and generation time are
            // reported, both 0 when none exists.
            for (MindCompactionSummaryStore.Stored newest : s.store.recent(key, scan.boundary(), 1)) {
                claims = newest.summary().claims().size(); last = newest.metadata().generatedAt();
            }
            // A damaged hierarchy sets mergeFault and leaves the merge figures at 0.
            try { index = s.hierarchy.load(key, scan.boundary()); } catch (IOException e) { fault = true; }
        }
        // Read now, so reservations of runs still in flight are counted.
        MindCompactionBudget.Figures budget = s.budget.figures(key, System.currentTimeMillis());
        // The number of old utterances the selection found.
        json.addProperty("pending", scan.selection().oldUtterances());
        json.addProperty("claims", claims); json.addProperty("lastSuccess", last);
        json.addProperty("usageKnown", budget.usageKnown());
        json.addProperty("mindTokens", budget.mindUsed()); json.addProperty("mindBudget", budget.mindBudget());
        json.addProperty("serverTokens", budget.serverUsed()); json.addProperty("serverBudget", budget.serverBudget());
        json.addProperty("merged", index == null ? 0 : index.mergedCount());
        json.addProperty("mergedLocal", index == null ? 0 : index.localCount());
        json.addProperty("mergeLevel", index == null ? 0 : index.highestLevel());
        json.addProperty("mergeFault", fault);
        return json;
    }
}
