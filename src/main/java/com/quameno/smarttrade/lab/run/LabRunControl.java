/*
 * Binds one run context to a checkpoint writer and builds progress and summary records from raw
 * counters. It fills runId, strategy, scenario and start time from the context. It also remembers
 * when progress was last written, starting from the run's start time, which is the input a
 * LabRunTimeoutPolicy silence check takes.
 */
package com.quameno.smarttrade.lab.run;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public class LabRunControl {

    private final LabRunContext context;
    private final LabRunCheckpointWriter writer;
    private Instant lastProgressAt;

    public LabRunControl(LabRunContext context, LabRunCheckpointWriter writer) {
        this.context = Objects.requireNonNull(context, "context");
        this.writer = Objects.requireNonNull(writer, "writer");
        this.lastProgressAt = context.startedAt();
    }

    public LabRunProgress progress(
            LabRunStatus status,
            long processedCandles,
            long processedTrades,
            long acceptedCandidates,
            long rejectedCandidates,
            String currentStage,
            String message,
            Instant updatedAt) {

        LabRunProgress progress = new LabRunProgress(
                context.runId(),
                status,
                processedCandles,
                processedTrades,
                acceptedCandidates,
                rejectedCandidates,
                currentStage,
                message,
                updatedAt);

        writer.writeProgress(context, progress);
        // Updated only after writeProgress returns, so a failed write leaves the previous
        // timestamp in place.
        lastProgressAt = updatedAt;
        return progress;
    }

    public LabRunSummary summary(
            LabRunStatus status,
            long processedCandles,
            long processedTrades,
            String decision,
            String message,
            Instant finishedAt) {

        LabRunSummary summary = new LabRunSummary(
                context.runId(),
                status,
                context.strategyId(),
                context.scenario(),
                context.startedAt(),
                finishedAt,
                Duration.between(context.startedAt(), finishedAt).toMillis(),
                processedCandles,
                processedTrades,
                decision,
                message);

        // Summaries do not change lastProgressAt.
        writer.writeSummary(context, summary);
        return summary;
    }

    public Instant lastProgressAt() {
        return lastProgressAt;
    }
}
