/*
 * Carries the inputs of one sandbox pipeline run and rejects any missing or blank input when
 * built, so the pipeline reads every field without null checks.
 */
package com.quameno.smarttrade.pipeline;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.executor.boundary.ExecutionConfiguration;
import com.quameno.smarttrade.lab.paper.PaperAutomationRequest;

import java.time.Instant;
import java.util.Objects;

/**
 * Request to run the workflow up to Bybit sandbox execution only.
 */
public record EndToEndSandboxPipelineRequest(
        String pipelineId,
        StrategyDescriptor strategyDescriptor,
        TradeSignal tradeSignal,
        ExecutionConfiguration executionConfiguration,
        PaperAutomationRequest paperAutomationRequest,
        Instant requestedAt
) {

    public EndToEndSandboxPipelineRequest {
        // The id is trimmed as well as checked, so " p7 " is stored as "p7" and the executor
        // request id becomes "p7-executor-request".
        pipelineId = requireText(pipelineId, "pipelineId");
        strategyDescriptor = Objects.requireNonNull(strategyDescriptor, "strategyDescriptor must not be null");
        tradeSignal = Objects.requireNonNull(tradeSignal, "tradeSignal must not be null");
        executionConfiguration = Objects.requireNonNull(executionConfiguration, "executionConfiguration must not be null");
        paperAutomationRequest = Objects.requireNonNull(paperAutomationRequest, "paperAutomationRequest must not be null");
        requestedAt = Objects.requireNonNull(requestedAt, "requestedAt must not be null");
    }

    /**
     * Derived rather than stored, so the strategy id always matches the descriptor sent to the
     * executor.
     */
    public String strategyId() {
        return strategyDescriptor.id();
    }

    /**
     * Taken from the paper automation request, so readiness and the result use the same run id as
     * automation.
     */
    public String laboratoryRunId() {
        return paperAutomationRequest.laboratoryRunId();
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value.trim();
    }
}
