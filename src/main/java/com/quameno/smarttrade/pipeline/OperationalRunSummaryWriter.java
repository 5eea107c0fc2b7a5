/*
 * Formats a finished EndToEndSandboxPipelineResult, plus the symbol and timeframe, as key=value
 * lines separated by the platform line separator. The pipeline id is written under the runId key.
 * The optional fields pass through text, so empty values show as n/a, while the safety flags are
 * appended directly.
 */
package com.quameno.smarttrade.pipeline;

public final class OperationalRunSummaryWriter {

    public String summary(EndToEndSandboxPipelineResult result, String symbol, String timeframe) {
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("runId=").append(result.pipelineId()).append(line);
        output.append("strategyId=").append(result.strategyId()).append(line);
        output.append("laboratoryRunId=").append(result.laboratoryRunId()).append(line);
        output.append("symbol=").append(symbol).append(line);
        output.append("timeframe=").append(timeframe).append(line);
        output.append("pipelineStatus=").append(result.status()).append(line);
        output.append("paperAutomationStatus=").append(result.paperAutomationStatus()).append(line);
        output.append("readinessStatus=").append(text(result.readinessStatus())).append(line);
        output.append("sandboxStatus=").append(text(result.sandboxStatus())).append(line);
        output.append("executionId=").append(text(result.executionId())).append(line);
        output.append("evidencePath=").append(text(result.evidencePath(), result.evidenceId())).append(line);
        output.append("reportPath=").append(text(result.reportPath())).append(line);
        output.append("outcomeReason=").append(text(result.outcomeReason())).append(line);
        output.append("nextStep=").append(text(result.recommendedNextStep())).append(line);
        output.append("sandbox=").append(result.sandbox()).append(line);
        output.append("live=").append(result.live()).append(line);
        output.append("orderSent=").append(result.orderSent()).append(line);
        output.append("exchangeAdapterInvoked=").append(result.exchangeAdapterInvoked()).append(line);
        return output.toString();
    }

    /**
     * Null values and values whose toString is blank both print as n/a, so every key keeps a
     * visible value.
     */
    private String text(Object value) {
        return value == null || value.toString().isBlank() ? "n/a" : value.toString();
    }

    /**
     * The primary value is preferred. For example, a blank evidencePath with evidenceId e1 prints
     * evidencePath=e1, and when both are blank it prints n/a.
     */
    private String text(String primary, String fallback) {
        if (primary == null || primary.isBlank()) {
            return text(fallback);
        }
        return primary;
    }
}
