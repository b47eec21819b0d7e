/*
 * Runs a single compaction attempt and reports how it ended along with the tokens charged. The
 * caller's freshness check is consulted at four points: before reserving, after reserving, after
 * the model replies, and inside publish. The request must match the batch's hash and Mind before
 * any budget is touched. Once a reservation exists, it is settled before the model output is
 * parsed or stored, so the day's counts reflect tokens actually spent even when the summary is
 * discarded.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonParser;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;

/** Executes one raw compaction: a source batch summarized by the model and stored. */
public final class MindCompactionExecution {
    public enum Status { SUCCESS, STALE, FAILED, QUOTA, INVALID }
    public record Result(Status status, String reason, long charged) { }

    private MindCompactionExecution() {}

    private static Result result(Status status, String reason, long charged) {
        return new Result(status, reason, charged);
    }

    /** The response's usage.total_tokens; a response without a usable count costs the reservation. */
    public static long charged(String response, long reserved) {
        try {
            long total = JsonParser.parseString(response).getAsJsonObject().getAsJsonObject("usage")
                    .get("total_tokens").getAsLong();
            // A missing usage object or a non-numeric count throws and is caught, so the
            // reservation is charged. A reply reporting total_tokens 420 against a 1000-token
            // reservation charges 420; a negative count charges 1000.
            return total >= 0L ? total : reserved;
        } catch (RuntimeException e) {
            return reserved;
        }
    }

    /** Reserves budget before the provider is invoked; every path after the reservation settles it. */
    public static Result execute(
            MindCompactionSource.Batch batch, MindCompactionSummaryStore.Metadata metadata,
            MindCompactionBudget budget, MindCompactionSummaryStore store, LongSupplier clock,
            BooleanSupplier current, MindCompactionModelRules.Request request,
            Function<MindCompactionModelRules.Request, String> invoke) throws Exception {
        // Checked before any quota use, so a stale batch costs nothing.
        if (!current.getAsBoolean()) {
            return result(Status.STALE, "stale", 0);
        }
        // A mismatch here is thrown rather than returned, and it happens before reserve, so a
        // malformed request costs nothing.
        if (!request.sourceSha256().equals(batch.sha256())
                || !batch.key().mind().equals(request.options().telemetryMindId())
                || !MindCompactionModelRules.isCompaction(request.options())) {
            throw new IllegalArgumentException("compaction request identity");
        }
        MindCompactionBudget.Decision decision = budget.reserve(
                batch.key(), request.reservationTokens(), clock.getAsLong());
        if (decision.reservation() == null) {
            // The reason names the budget that refused, MIND_BUDGET or SERVER_BUDGET.
            return result(Status.QUOTA, decision.reason().name(), 0);
        }
        UUID reservation = decision.reservation().id();
        if (!current.getAsBoolean()) {
            // Settling with 0 removes the whole reservation (change = 0 - reserved), so a batch
            // that went stale while reserving is refunded.
            budget.settle(reservation, 0L, clock.getAsLong());
            return result(Status.STALE, "stale", 0);
        }
        String response;
        try {
            response = invoke.apply(request);
        } catch (RuntimeException failure) {
            // Usage is unknown, so the whole reservation stays charged.
            budget.settle(reservation, null, clock.getAsLong());
            return result(Status.FAILED, "provider", request.reservationTokens());
        }
        long charged = charged(response, request.reservationTokens());
        // The charge is settled before the freshness check and the parse, so the STALE and INVALID
        // results below still count the tokens spent.
        budget.settle(reservation, charged, clock.getAsLong());
        if (!current.getAsBoolean()) {
            return result(Status.STALE, "stale", charged);
        }
        MindCompactionSummary summary;
        try {
            summary = MindCompactionSummary.parseResponse(response, batch);
        } catch (RuntimeException failure) {
            return result(Status.INVALID, "invalid_summary", charged);
        }
        // Closing the prepared store on every path, including the STALE return; publish checks the
        // batch is still current once more.
        try (MindCompactionSummaryStore.Prepared prepared = store.prepare(batch, summary, metadata)) {
            if (!prepared.publish(current)) {
                return result(Status.STALE, "", charged);
            }
        }
        return result(Status.SUCCESS, "", charged);
    }
}
