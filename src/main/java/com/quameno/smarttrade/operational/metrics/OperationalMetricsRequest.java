/*
 * Input for the metrics collector: a required timeline and an optional metrics id, where null or
 * blank becomes an empty string that makes the collector derive the id; of(timeline) builds one
 * with no id.
 */
package com.quameno.smarttrade.operational.metrics;

import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;

import java.util.Objects;

public record OperationalMetricsRequest(
        String metricsId,
        OperationalTimelineArtifact timeline
) {

    public OperationalMetricsRequest {
        metricsId = defaultText(metricsId);
        timeline = Objects.requireNonNull(timeline, "timeline");
    }

    public static OperationalMetricsRequest of(OperationalTimelineArtifact timeline) {
        return new OperationalMetricsRequest(null, timeline);
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
