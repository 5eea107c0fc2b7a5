/*
 * Renders a fixed plain-text dashboard from a timeline, its metrics and a list of alerts. render
 * keeps only ACTIVE alerts and writes a block of metric counts, the first and last event times,
 * one line per active alert, and a constant closing block. Nothing is recomputed: every figure is
 * printed exactly as the metrics artifact holds it.
 */
package com.quameno.smarttrade.operational.dashboard;

import com.quameno.smarttrade.operational.alert.OperationalAlertArtifact;
import com.quameno.smarttrade.operational.alert.OperationalAlertStatus;
import com.quameno.smarttrade.operational.metrics.OperationalMetricsArtifact;
import com.quameno.smarttrade.operational.timeline.OperationalTimelineArtifact;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

public class OperationalDashboard {

    public OperationalDashboardView render(OperationalDashboardRequest request) {
        Objects.requireNonNull(request, "request");
        OperationalTimelineArtifact timeline = request.timeline();
        OperationalMetricsArtifact metrics = request.metrics();
        // Alerts that are ACKNOWLEDGED, RESOLVED or DISMISSED are dropped here, so both the Active
        // Alerts count and the Alerts section cover ACTIVE alerts only.
        List<OperationalAlertArtifact> activeAlerts = request.alerts().stream()
                .filter(alert -> alert.alertStatus() == OperationalAlertStatus.ACTIVE)
                .toList();
        // Uses the platform line separator, so line endings differ between operating systems; text
        // comparisons must account for that.
        String line = System.lineSeparator();

        StringBuilder output = new StringBuilder();
        output.append("Operational Dashboard").append(line);
        output.append(line);
        output.append("Strategy: ").append(value(metrics.strategyId())).append(line);
        output.append("Run: ").append(value(metrics.runId())).append(line);
        // timelineScope, totalEvents and duration are appended directly with no dash placeholder,
        // so a null value would print as the text null.
        output.append("Timeline Scope: ").append(metrics.timelineScope()).append(line);
        output.append("Total Events: ").append(metrics.totalEvents()).append(line);
        output.append("Duration: ").append(metrics.duration()).append(line);
        output.append("INFO: ").append(metrics.infoCount()).append(line);
        output.append("WARNING: ").append(metrics.warningCount()).append(line);
        output.append("ERROR: ").append(metrics.errorCount()).append(line);
        output.append("CRITICAL: ").append(metrics.criticalCount()).append(line);
        output.append("Pipeline Events: ").append(metrics.pipelineEventCount()).append(line);
        output.append("Paper Events: ").append(metrics.paperEventCount()).append(line);
        output.append("Metrics Events: ").append(metrics.metricsEventCount()).append(line);
        output.append("Validation Events: ").append(metrics.validationEventCount()).append(line);
        output.append("Sandbox Events: ").append(metrics.sandboxEventCount()).append(line);
        output.append("System Events: ").append(metrics.systemEventCount()).append(line);
        output.append("Active Alerts: ").append(activeAlerts.size()).append(line);
        output.append(line);
        output.append("Timeline Summary").append(line);
        // instant prints a dash when either time is null.
        output.append("- first event: ").append(instant(timeline.firstEventAt())).append(line);
        output.append("- last event: ").append(instant(timeline.lastEventAt())).append(line);
        output.append(line);
        output.append("Alerts").append(line);
        if (activeAlerts.isEmpty()) {
            output.append("- No active alerts.").append(line);
        } else {
            for (OperationalAlertArtifact alert : activeAlerts) {
                // Each alert becomes one line, such as "- ERROR | EVENT_ERROR | <message> |
                // recommendation=-" when the recommendation is empty.
                output.append("- ").append(alert.alertSeverity())
                        .append(" | ").append(alert.alertType())
                        .append(" | ").append(alert.message())
                        .append(" | recommendation=").append(value(alert.recommendation()))
                        .append(line);
            }
        }
        output.append(line);
        // The closing block is constant text, printed whatever the inputs are.
        output.append("Operational State").append(line);
        output.append("Observability Only").append(line);
        output.append("Sandbox=true").append(line);
        output.append("Live=false").append(line);
        output.append("Human Review Required").append(line);

        return new OperationalDashboardView(output.toString());
    }

    /**
     * Maps null or blank to "-" so a missing strategy, run or recommendation still leaves a
     * visible field.
     */
    private String value(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private String instant(Instant value) {
        return value == null ? "-" : value.toString();
    }
}
