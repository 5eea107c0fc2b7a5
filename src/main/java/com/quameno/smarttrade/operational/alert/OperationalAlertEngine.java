/*
 * Derives a list of alerts from one timeline and its metrics. If the timeline has no events,
 * evaluate returns a single INFO alert and stops. Otherwise it adds one alert for each ERROR or
 * CRITICAL event in timeline order, then one alert for each non-zero warning, error or critical
 * count in the metrics, and a completion alert when both the error and critical counts are zero.
 * Every alert is built by alert, which copies the timeline, strategy and run fields, sets the
 * status to ACTIVE and takes its timestamp from the injected clock.
 */
package com.quameno.smarttrade.operational.alert;

import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalEventSeverity;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineItem;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OperationalAlertEngine {

    /**
     * Supplies createdAt for every alert; injecting a fixed clock makes timestamps repeatable.
     */
    private final Clock clock;

    public OperationalAlertEngine() {
        this(Clock.systemUTC());
    }

    public OperationalAlertEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public List<OperationalAlertArtifact> evaluate(OperationalAlertRequest request) {
        Objects.requireNonNull(request, "request");
        OperationalTimelineArtifact timeline = request.timeline();
        OperationalMetricsArtifact metrics = request.metrics();
        List<OperationalAlertArtifact> alerts = new ArrayList<>();

        // With an empty timeline the metrics are never read, so the result is only TIMELINE_EMPTY
        // with an empty origin event id.
        if (timeline.eventCount() == 0) {
            alerts.add(alert(
                    timeline,
                    "",
                    "TIMELINE_EMPTY",
                    OperationalEventSeverity.INFO,
                    "Operational timeline has no events.",
                    "Confirm whether the run produced operational events before interpreting observability."
            ));
            return List.copyOf(alerts);
        }

        // Event alerts keep the order of orderedEvents; WARNING and INFO events produce no event
        // alert, only the count alert below.
        for (OperationalTimelineItem event : timeline.orderedEvents()) {
            if (event.severity() == OperationalEventSeverity.ERROR) {
                alerts.add(alert(
                        timeline,
                        event.eventId(),
                        "EVENT_ERROR",
                        OperationalEventSeverity.ERROR,
                        "Operational event reported ERROR: " + event.message(),
                        "Inspect the related event and artifact before continuing the operational workflow."
                ));
            }
            if (event.severity() == OperationalEventSeverity.CRITICAL) {
                alerts.add(alert(
                        timeline,
                        event.eventId(),
                        "EVENT_CRITICAL",
                        OperationalEventSeverity.CRITICAL,
                        "Operational event reported CRITICAL: " + event.message(),
                        "Stop and perform human review before any further operational action."
                ));
            }
        }

        // Count alerts come from the metrics artifact, not from recounting events: if the metrics
        // report errorCount 1 beside one ERROR event, the list holds both EVENT_ERROR and
        // METRICS_ERROR_COUNT.
        if (metrics.warningCount() > 0) {
            alerts.add(alert(
                    timeline,
                    "",
                    "METRICS_WARNING_COUNT",
                    OperationalEventSeverity.WARNING,
                    "Operational metrics detected " + metrics.warningCount() + " warning event(s).",
                    "Review warning events in the timeline."
            ));
        }
        if (metrics.errorCount() > 0) {
            alerts.add(alert(
                    timeline,
                    "",
                    "METRICS_ERROR_COUNT",
                    OperationalEventSeverity.ERROR,
                    "Operational metrics detected " + metrics.errorCount() + " error event(s).",
                    "Inspect error events and keep the workflow blocked until reviewed."
            ));
        }
        if (metrics.criticalCount() > 0) {
            alerts.add(alert(
                    timeline,
                    "",
                    "METRICS_CRITICAL_COUNT",
                    OperationalEventSeverity.CRITICAL,
                    "Operational metrics detected " + metrics.criticalCount() + " critical event(s).",
                    "Require immediate human review before any operational continuation."
            ));
        }
        // Warnings do not suppress this alert: with warningCount 2 and no errors or criticals, the
        // list ends with METRICS_WARNING_COUNT followed by PIPELINE_COMPLETED_WITHOUT_ERRORS.
        if (metrics.errorCount() == 0 && metrics.criticalCount() == 0) {
            alerts.add(alert(
                    timeline,
                    "",
                    "PIPELINE_COMPLETED_WITHOUT_ERRORS",
                    OperationalEventSeverity.INFO,
                    "Operational timeline completed without ERROR or CRITICAL events.",
                    "Continue normal observability review."
            ));
        }

        // Returns an unmodifiable copy.
        return List.copyOf(alerts);
    }

    /**
     * Every alert starts ACTIVE and takes timelineId, strategyId and runId from the timeline; the
     * artifact constructor then rejects a blank message or timelineId.
     */
    private OperationalAlertArtifact alert(
            OperationalTimelineArtifact timeline,
            String originEventId,
            String alertType,
            OperationalEventSeverity severity,
            String message,
            String recommendation
    ) {
        return new OperationalAlertArtifact(
                alertId(timeline, alertType, originEventId),
                alertType,
                severity,
                OperationalAlertStatus.ACTIVE,
                timeline.timelineId(),
                originEventId,
                timeline.strategyId(),
                timeline.runId(),
                message,
                recommendation,
                Instant.now(clock)
        );
    }

    /**
     * Ids are built deterministically. Timeline "t1" with EVENT_ERROR on event "e7" gives
     * "operational-alert-t1-EVENT_ERROR-e7", and METRICS_ERROR_COUNT with no event gives
     * "operational-alert-t1-METRICS_ERROR_COUNT". Two events with the same event id and severity
     * produce equal alert ids.
     */
    private String alertId(OperationalTimelineArtifact timeline, String alertType, String originEventId) {
        if (originEventId == null || originEventId.isBlank()) {
            return "operational-alert-" + timeline.timelineId() + "-" + alertType;
        }
        return "operational-alert-" + timeline.timelineId() + "-" + alertType + "-" + originEventId;
    }
}
