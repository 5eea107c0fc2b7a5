/*
 * Decides whether an executor request is ready for Bybit and reports the outcome without
 * contacting any exchange. prepare runs three checks. Each check adds a message to a shared
 * blockers list rather than throwing, so one call reports every problem at once. An empty list
 * yields PREPARED and any blocker yields REJECTED. The result copies ids, signal action, exchange
 * and mode from the request, with a timestamp from the injected clock.
 */
package com.quameno.smarttrade.executor.boundary;

import com.quameno.smarttrade.data.strategy.StrategyStatus;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Executor Boundary speciale Bybit.
 *
 * Cette frontiere prepare une requete vers une future execution Bybit sans
 * l'executer : aucun adapter, aucun ordre, aucun execution trading.
 *
 * - no trading execution here
 * - no Bybit Adapter
 * - no Live execution
 * - validates Bybit boundary readiness only
 */
public class BybitExecutorBoundary implements ExecutorBoundary {

    /**
     * Compared ignoring case, so a configuration naming "bybit" passes.
     */
    public static final String TARGET_EXCHANGE = "BYBIT";

    private final Clock clock;

    public BybitExecutorBoundary(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    @Override
    public ExecutorBoundaryResult prepare(ExecutorRequest request) {
        Objects.requireNonNull(request, "request must not be null");

        var reasons = new ArrayList<String>();
        var blockers = new ArrayList<String>();

        // The checks run in a fixed order, so blockers appear as strategy, then signal, then
        // configuration. For example, a request that is not approved and targets another exchange
        // gets two blockers.
        validateStrategyDescriptor(request, blockers);
        validateTradeSignal(request, blockers);
        validateExecutionConfiguration(request, blockers);

        var status = blockers.isEmpty()
                ? ExecutorBoundaryStatus.PREPARED
                : ExecutorBoundaryStatus.REJECTED;

        if (status == ExecutorBoundaryStatus.PREPARED) {
            reasons.add("Executor request prepared by Bybit boundary.");
            reasons.add("Future exchange adapter remains outside this boundary.");
        } else {
            reasons.add("Executor request rejected by Bybit boundary.");
        }

        // The result is built for rejected requests too. A blank targetExchange or executionMode
        // therefore throws from the result constructor instead of producing a REJECTED result.
        return new ExecutorBoundaryResult(
                request.requestId(),
                request.strategyDescriptor().id(),
                request.tradeSignal().action(),
                status,
                request.executionConfiguration().targetExchange(),
                request.executionConfiguration().executionMode(),
                reasons,
                blockers,
                Instant.now(clock),
                false,
                false,
                false,
                false,
                false
        );
    }

    private void validateStrategyDescriptor(ExecutorRequest request, List<String> blockers) {
        // Any status other than APPROVED blocks, including DRAFT-like or null statuses.
        if (request.strategyDescriptor().status() != StrategyStatus.APPROVED) {
            blockers.add("StrategyDescriptor must be APPROVED before reaching Executor Boundary.");
        }
    }

    private void validateTradeSignal(ExecutorRequest request, List<String> blockers) {
        var descriptorStrategyId = request.strategyDescriptor().id();
        var signalStrategyId = request.tradeSignal().strategyId();

        // Exact, case-sensitive match between the descriptor id and the signal's strategy id.
        if (!descriptorStrategyId.equals(signalStrategyId)) {
            blockers.add("TradeSignal strategyId must match approved StrategyDescriptor.");
        }
    }

    private void validateExecutionConfiguration(ExecutorRequest request, List<String> blockers) {
        var configuration = request.executionConfiguration();

        if (!TARGET_EXCHANGE.equalsIgnoreCase(configuration.targetExchange())) {
            blockers.add("ExecutionConfiguration targetExchange must be BYBIT for this boundary.");
        }

        // Both configuration switches must be off. Either one turned on adds its own blocker, even
        // when the target exchange is Bybit.
        if (configuration.exchangeAdapterEnabled()) {
            blockers.add("Exchange Adapter is outside MISSION 117 and must remain disabled.");
        }

        if (configuration.liveExecutionAllowed()) {
            blockers.add("Live execution is outside MISSION 117 and must remain disabled.");
        }
    }
}
