/*
 * Runs an ExecutorRequest through an ExecutorBoundary's prepare step and turns the outcome into a
 * SandboxExecutionResult without contacting any exchange. A PREPARED boundary status becomes
 * SIMULATED, and any other status becomes REJECTED with the boundary's reasons and blockers
 * carried through. A RuntimeException raised inside the try becomes a synthetic REJECTED boundary
 * result and a FAILED sandbox result, so callers get a result object instead of that exception.
 * Both timestamps on every result come from a single reading of the injected clock.
 */
package com.quameno.smarttrade.executor.sandbox;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.executor.boundary.BybitExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutionConfiguration;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryResult;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.boundary.ExecutorRequest;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Sandbox-only execution simulator; never invokes a real exchange.
 */
public class BybitExecutorSandbox {
    /**
     * Keys looked up in the execution configuration's metadata to fill the result's quantity,
     * notional and price; a missing or blank entry yields null.
     */
    private static final String DEFAULT_QUANTITY_KEY = "quantity";
    private static final String DEFAULT_NOTIONAL_KEY = "notional";
    private static final String DEFAULT_PRICE_KEY = "price";

    private final ExecutorBoundary boundary;
    private final Clock clock;

    /**
     * Builds a BybitExecutorBoundary that shares this sandbox's clock, so boundary and sandbox
     * timestamps come from the same time source.
     */
    public BybitExecutorSandbox(Clock clock) {
        this(new BybitExecutorBoundary(clock), clock);
    }

    public BybitExecutorSandbox(ExecutorBoundary boundary, Clock clock) {
        this.boundary = Objects.requireNonNull(boundary, "boundary must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    /**
     * Request must be non-null; its configuration metadata and trade signal metadata are read
     * without null checks, so both maps must be present.
     */
    public SandboxExecutionResult execute(ExecutorRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        // One clock reading serves as both createdAt and executedAt, so the two values are always
        // equal in results built here.
        Instant createdAt = Instant.now(clock);

        try {
            ExecutorBoundaryResult boundaryResult = boundary.prepare(request);
            // Only PREPARED counts as success; every other boundary status yields REJECTED while
            // keeping the boundary's own status, reasons and blockers in the result.
            if (boundaryResult.status() != ExecutorBoundaryStatus.PREPARED) {
                return result(
                        request,
                        boundaryResult,
                        SandboxExecutionStatus.REJECTED,
                        "Executor Boundary rejected sandbox execution.",
                        createdAt,
                        createdAt
                );
            }

            return result(
                    request,
                    boundaryResult,
                    SandboxExecutionStatus.SIMULATED,
                    "Bybit sandbox execution simulated without real exchange access.",
                    createdAt,
                    createdAt
            );
        } catch (RuntimeException exception) {
            // Stands in for the boundary result that prepare never returned, so the FAILED result
            // can still carry a boundary status and a blocker.
            ExecutorBoundaryResult fallback = failedBoundaryResult(request, exception, createdAt);
            return result(
                    request,
                    fallback,
                    SandboxExecutionStatus.FAILED,
                    "Bybit sandbox execution failed before simulation: " + exception.getMessage(),
                    createdAt,
                    createdAt
            );
        }
    }

    /**
     * Fixed values mark every result as a sandbox run on BYBIT in SANDBOX mode with no adapter
     * call and no order sent; the record constructor forces the same flags anyway.
     */
    private SandboxExecutionResult result(ExecutorRequest request,
                                          ExecutorBoundaryResult boundaryResult,
                                          SandboxExecutionStatus status,
                                          String reason,
                                          Instant createdAt,
                                          Instant executedAt) {
        TradeSignal signal = request.tradeSignal();
        ExecutionConfiguration configuration = request.executionConfiguration();
        Map<String, Object> metadata = configuration.metadata();

        return new SandboxExecutionResult(
                executionId(request),
                request.requestId(),
                request.strategyDescriptor().id(),
                signalReference(signal),
                "BYBIT",
                true,
                false,
                status,
                reason,
                createdAt,
                executedAt,
                signal.action(),
                signal.symbol(),
                amount(metadata, DEFAULT_QUANTITY_KEY, status),
                amount(metadata, DEFAULT_NOTIONAL_KEY, status),
                amount(metadata, DEFAULT_PRICE_KEY, status),
                "SANDBOX",
                boundaryResult.status(),
                boundaryResult.reasons(),
                boundaryResult.blockers(),
                false,
                false
        );
    }

    /**
     * Synthetic boundary outcome for a thrown exception: status REJECTED, exchange and mode copied
     * from the configuration, and the blocker holds the exception message, or the exception's
     * simple class name when the message is null; all boolean flags are false.
     */
    private ExecutorBoundaryResult failedBoundaryResult(ExecutorRequest request,
                                                        RuntimeException exception,
                                                        Instant timestamp) {
        return new ExecutorBoundaryResult(
                request.requestId(),
                request.strategyDescriptor().id(),
                request.tradeSignal().action(),
                ExecutorBoundaryStatus.REJECTED,
                request.executionConfiguration().targetExchange(),
                request.executionConfiguration().executionMode(),
                List.of("Executor Boundary failed before sandbox simulation."),
                List.of(exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()),
                timestamp,
                false,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Deterministic id derived from the request id, e.g. request "r1" gives "bybit-sandbox-r1", so
     * repeating a request repeats the id.
     */
    private String executionId(ExecutorRequest request) {
        return "bybit-sandbox-" + request.requestId();
    }

    /**
     * A non-blank "signalId" in the signal metadata wins and is trimmed; otherwise the reference
     * is "tradeSignal:" followed by strategy id, reason code and timestamp joined by colons.
     */
    private String signalReference(TradeSignal signal) {
        Object explicitId = signal.metadata().get("signalId");
        if (explicitId != null && !explicitId.toString().isBlank()) {
            return explicitId.toString().trim();
        }
        return "tradeSignal:" + signal.strategyId()
                + ":" + signal.reasonCode()
                + ":" + signal.timestamp();
    }

    /**
     * Parses the trimmed string form of the metadata value, e.g. " 1.50 " becomes 1.50; a
     * non-numeric value throws NumberFormatException.
     */
    private BigDecimal decimal(Map<String, Object> metadata, String key) {
        Object value = metadata.get(key);
        if (value == null || value.toString().isBlank()) {
            return null;
        }
        return new BigDecimal(value.toString().trim());
    }

    /**
     * Same as decimal, except that a FAILED result takes null for a non-numeric value.
     */
    private BigDecimal amount(Map<String, Object> metadata, String key, SandboxExecutionStatus status) {
        if (status != SandboxExecutionStatus.FAILED) {
            return decimal(metadata, key);
        }
        try {
            return decimal(metadata, key);
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
