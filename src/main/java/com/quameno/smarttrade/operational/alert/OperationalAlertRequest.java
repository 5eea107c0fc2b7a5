/*
 * Pairs a timeline with its metrics as input to the alert engine. It rejects nulls and refuses
 * metrics whose timelineId differs from the timeline's, so every alert refers to one consistent
 * timeline.
 */
package com.quameno.smarttrade.operational.alert;

import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;

import java.util.Objects;

public record OperationalAlertRequest(
        OperationalTimelineArtifact timeline,
        OperationalMetricsArtifact metrics
) {
    public OperationalAlertRequest {
        timeline = Objects.requireNonNull(timeline, "timeline");
        metrics = Objects.requireNonNull(metrics, "metrics");
        // The ids are compared with equals, so they must match exactly, including case.
        if (!timeline.timelineId().equals(metrics.timelineId())) {
            throw new IllegalArgumentException("metrics timelineId must match timeline timelineId");
        }
    }

    public static OperationalAlertRequest of(
            OperationalTimelineArtifact timeline,
            OperationalMetricsArtifact metrics
    ) {
        return new OperationalAlertRequest(timeline, metrics);
    }
}
