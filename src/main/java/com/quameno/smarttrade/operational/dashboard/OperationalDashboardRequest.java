/*
 * Input for one dashboard render. The timeline and metrics must be non-null and share a
 * timelineId; the alerts are optional and are not checked against that id.
 */
package com.quameno.smarttrade.operational.dashboard;

import com.quameno.smarttrade.operational.alert.OperationalAlertArtifact;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;

import java.util.List;
import java.util.Objects;

public record OperationalDashboardRequest(
        OperationalTimelineArtifact timeline,
        OperationalMetricsArtifact metrics,
        List<OperationalAlertArtifact> alerts
) {
    public OperationalDashboardRequest {
        timeline = Objects.requireNonNull(timeline, "timeline");
        metrics = Objects.requireNonNull(metrics, "metrics");
        // Null alerts become an empty list; otherwise List.copyOf takes an unmodifiable snapshot,
        // so later changes to the caller's list don't reach the render, and a null element throws
        // NullPointerException.
        alerts = alerts == null ? List.of() : List.copyOf(alerts);
        if (!timeline.timelineId().equals(metrics.timelineId())) {
            throw new IllegalArgumentException("metrics timelineId must match dashboard timelineId");
        }
    }

    public static OperationalDashboardRequest of(
            OperationalTimelineArtifact timeline,
            OperationalMetricsArtifact metrics,
            List<OperationalAlertArtifact> alerts
    ) {
        return new OperationalDashboardRequest(timeline, metrics, alerts);
    }
}
