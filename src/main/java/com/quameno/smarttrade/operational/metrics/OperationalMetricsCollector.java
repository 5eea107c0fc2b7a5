/*
 * Turns an OperationalTimelineArtifact into an OperationalMetricsArtifact. collect walks the
 * timeline's ordered items once, adding to one severity counter and at most one category counter
 * per item in a private Counters holder. It then copies identity, count and time bounds from the
 * timeline, adds the first-to-last duration, takes the id from the request or derives it from the
 * timeline id, and reads the generation time from the injected clock.
 */
package com.quameno.smarttrade.operational.metrics;

import com.quameno.smarttrade.operational.timeline.OperationalEventCategory;
import com.quameno.smarttrade.operational.timeline.OperationalEventSeverity;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineItem;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

public class OperationalMetricsCollector {

    private final Clock clock;

    /**
     * Uses the system UTC clock; the other constructor takes a fixed Clock so that generatedAt is
     * reproducible.
     */
    public OperationalMetricsCollector() {
        this(Clock.systemUTC());
    }

    public OperationalMetricsCollector(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public OperationalMetricsArtifact collect(OperationalMetricsRequest request) {
        Objects.requireNonNull(request, "request");
        OperationalTimelineArtifact timeline = request.timeline();
        Counters counters = new Counters();

        // Every item adds exactly one to a severity counter, so the four severity counts always
        // sum to the timeline's event count; the category counts sum to it minus the RESEARCH
        // events.
        for (OperationalTimelineItem item : timeline.orderedEvents()) {
            countSeverity(counters, item.severity());
            countCategory(counters, item.eventCategory());
        }

        Duration duration = duration(timeline);
        return new OperationalMetricsArtifact(
                metricsId(request, timeline),
                timeline.timelineId(),
                timeline.timelineScope(),
                timeline.strategyId(),
                timeline.runId(),
                timeline.eventCount(),
                timeline.firstEventAt(),
                timeline.lastEventAt(),
                duration,
                counters.infoCount,
                counters.warningCount,
                counters.errorCount,
                counters.criticalCount,
                counters.pipelineEventCount,
                counters.paperEventCount,
                counters.metricsEventCount,
                counters.validationEventCount,
                counters.sandboxEventCount,
                counters.systemEventCount,
                Instant.now(clock)
        );
    }

    /**
     * The switch covers all four severities, and severity is never null here because
     * OperationalTimelineItem rejects a null severity.
     */
    private void countSeverity(Counters counters, OperationalEventSeverity severity) {
        switch (severity) {
            case INFO -> counters.infoCount++;
            case WARNING -> counters.warningCount++;
            case ERROR -> counters.errorCount++;
            case CRITICAL -> counters.criticalCount++;
        }
    }

    /**
     * Each category except RESEARCH has its own counter; events PAPER, PAPER, RESEARCH give
     * paperEventCount 2 and leave every other category counter unchanged.
     */
    private void countCategory(Counters counters, OperationalEventCategory category) {
        switch (category) {
            case PIPELINE -> counters.pipelineEventCount++;
            case PAPER -> counters.paperEventCount++;
            case METRICS -> counters.metricsEventCount++;
            case VALIDATION -> counters.validationEventCount++;
            case SANDBOX -> counters.sandboxEventCount++;
            case SYSTEM -> counters.systemEventCount++;
            case RESEARCH -> {
                // Research events have no dedicated counter.
            }
        }
    }

    /**
     * An empty timeline has null first and last timestamps, so it returns zero instead of calling
     * Duration.between; a timeline from 10:00 to 10:05 gives five minutes.
     */
    private Duration duration(OperationalTimelineArtifact timeline) {
        if (timeline.eventCount() == 0) {
            return Duration.ZERO;
        }
        return Duration.between(timeline.firstEventAt(), timeline.lastEventAt());
    }

    /**
     * The request has already turned a null or blank id into an empty string, so a blank check
     * suffices; timeline id "t1" with no request id yields "operational-metrics-t1".
     */
    private String metricsId(OperationalMetricsRequest request, OperationalTimelineArtifact timeline) {
        if (!request.metricsId().isBlank()) {
            return request.metricsId();
        }
        return "operational-metrics-" + timeline.timelineId();
    }

    /**
     * Mutable counters that live only for one collect call, so the collector holds no state apart
     * from its clock.
     */
    private static final class Counters {
        private int infoCount;
        private int warningCount;
        private int errorCount;
        private int criticalCount;
        private int pipelineEventCount;
        private int paperEventCount;
        private int metricsEventCount;
        private int validationEventCount;
        private int sandboxEventCount;
        private int systemEventCount;
    }
}
