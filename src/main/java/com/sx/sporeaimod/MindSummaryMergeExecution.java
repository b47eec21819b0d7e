/*
 * Runs one summary merge plan to a Result holding a status, a reason and the tokens charged. If
 * the plan's claims fit an exact union, it builds the summary locally and publishes it without
 * backoff, quota or a model call. Otherwise it checks backoff, verifies the request against the
 * plan, reserves budget, records the attempt, calls the provider, settles the reservation, then
 * parses, validates and publishes the response. The current supplier is checked again at several
 * points, so a plan that has been overtaken is reported STALE, along with whatever cost it has
 * already incurred.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Executes a precomputed summary-merge plan, locally when possible and otherwise through the model. */
public final class MindSummaryMergeExecution {
    private MindSummaryMergeExecution() {}

    private static MindCompactionExecution.Result result(
            MindCompactionExecution.Status status, String reason, long charged) {
        return new MindCompactionExecution.Result(status, reason, charged);
    }

    /** Reserves budget and records the attempt before the provider is invoked. Local merges skip quota and the model. */
    public static MindCompactionExecution.Result execute(
            MindSummaryMergeRules.Plan plan, MindCompactionSummaryStore.Metadata expected,
            MindCompactionBudget budget, MindSummaryHierarchy store, LongSupplier clock,
            BooleanSupplier current, Supplier<MindCompactionModelRules.Request> requestFactory,
            Function<MindCompactionModelRules.Request, String> invoke,
            Publisher publisher) throws Exception {
        // Checks staleness before any other work, so a superseded plan reserves nothing and
        // records no attempt.
        if (!current.getAsBoolean() || !store.isCurrent(plan)) {
            return result(MindCompactionExecution.Status.STALE, "stale", 0);
        }
        Optional<MindCompactionSummary> local = MindSummaryMergeRules.local(plan);
        if (local.isPresent()) {
            // Keeps generatedAt and personalityRevision from the expected metadata but replaces
            // the other two fields with fixed values marking a local exact union.
            MindCompactionSummaryStore.Metadata metadata = new MindCompactionSummaryStore.Metadata(
                    expected.generatedAt(), "mul", "local-exact-union",
                    expected.personalityRevision());
            // Try-with-resources closes the prepared merge whether or not publishing succeeds.
            try (MindSummaryHierarchy.Prepared prepared =
                         store.prepare(plan, local.get(), metadata)) {
                // A false return means a newer state has already replaced this plan, so the result
                // is STALE, with no reason and no charge.
                if (!publisher.publish(prepared)) {
                    return result(MindCompactionExecution.Status.STALE, "", 0);
                }
            }
            return result(MindCompactionExecution.Status.SUCCESS, "", 0);
        }
        // Backoff is checked before the request is built or budget is reserved, so a merge that is
        // backing off costs nothing.
        if (!store.canAttempt(plan, clock.getAsLong())) {
            return result(MindCompactionExecution.Status.FAILED, "merge_backoff", 0);
        }
        MindCompactionModelRules.Request request = requestFactory.get();
        // The request must carry this batch's hash and this mind's telemetry id and must be a
        // compaction request. A mismatch is a caller error, so it throws instead of returning a
        // status.
        if (!request.sourceSha256().equals(plan.batch().sha256())
                || !plan.batch().key().mind().equals(request.options().telemetryMindId())
                || !MindCompactionModelRules.isCompaction(request.options())) {
            throw new IllegalArgumentException("merge request identity");
        }
        MindCompactionBudget.Decision decision = budget.reserve(
                plan.batch().key(), request.reservationTokens(), clock.getAsLong());
        // A null reservation means the budget refused the request, and the refusal reason's name
        // becomes the QUOTA reason.
        if (decision.reservation() == null) {
            return result(MindCompactionExecution.Status.QUOTA, decision.reason().name(), 0);
        }
        UUID reservation = decision.reservation().id();
        // Rechecks staleness after reserving and releases the reservation with a zero charge if
        // the plan is no longer current.
        if (!current.getAsBoolean()) {
            budget.settle(reservation, 0L, clock.getAsLong());
            return result(MindCompactionExecution.Status.STALE, "stale", 0);
        }
        try {
            // The attempt is recorded before the provider call, so a failed call still counts
            // toward backoff. A false return releases the reservation uncharged.
            if (!store.noteAttempt(plan, clock.getAsLong())) {
                budget.settle(reservation, 0L, clock.getAsLong());
                return result(MindCompactionExecution.Status.FAILED, "merge_backoff", 0);
            }
        } catch (IOException failure) {
            // A persistence failure releases the reservation before the exception is rethrown to
            // the caller.
            budget.settle(reservation, 0L, clock.getAsLong());
            throw failure;
        }
        String response;
        try {
            response = invoke.apply(request);
        } catch (RuntimeException failure) {
            // Settles with null because no response exists to measure. The result still reports
            // the whole reservation as charged.
            budget.settle(reservation, null, clock.getAsLong());
            return result(MindCompactionExecution.Status.FAILED, "provider",
                    request.reservationTokens());
        }
        // The reservation is settled with the charge derived from the response before staleness or
        // parsing is checked, so the cost is recorded even if the output is later discarded.
        long charged = MindCompactionExecution.charged(response, request.reservationTokens());
        budget.settle(reservation, charged, clock.getAsLong());
        if (!current.getAsBoolean()) {
            return result(MindCompactionExecution.Status.STALE, "stale", charged);
        }
        MindCompactionSummary summary;
        try {
            // Any parse or validation failure maps to INVALID, and the tokens already spent are
            // still reported.
            summary = MindSummaryMergeRules.parseResponse(response, plan);
        } catch (RuntimeException failure) {
            return result(MindCompactionExecution.Status.INVALID, "invalid_summary", charged);
        }
        try (MindSummaryHierarchy.Prepared prepared =
                     store.prepare(plan, summary, expected)) {
            if (!publisher.publish(prepared)) {
                return result(MindCompactionExecution.Status.STALE, "", charged);
            }
        }
        return result(MindCompactionExecution.Status.SUCCESS, "", charged);
    }

    /** Publishes a prepared merge; false means the merge is no longer current. */
    @FunctionalInterface
    public interface Publisher {
        /**
         * Returns false when the prepared merge is no longer current. Any exception it throws
         * propagates out of execute.
         */
        boolean publish(MindSummaryHierarchy.Prepared prepared) throws Exception;
    }
}
