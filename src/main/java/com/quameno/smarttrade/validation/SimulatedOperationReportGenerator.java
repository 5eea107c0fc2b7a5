/*
 * Builds a SimulatedOperationReport from execution and trade history by filtering each list down
 * to simulated records and aggregating them. Fills are split into opening fills and management
 * fills. Realized simulated closes supply the profit, cost and win/loss figures. Three readiness
 * flags and an assessment string are derived from those counts. Null input lists are treated as
 * empty, and every sum or ratio comes back at a fixed scale of eight decimals.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SimulatedOperationReportGenerator {

    /**
     * Decimal places for every monetary result; sums, averages, ratios and zeros are all rescaled
     * to it with HALF_UP rounding.
     */
    private static final int SCALE = 8;

    public SimulatedOperationReport generate(
            List<ExecutionRecord> executionRecords,
            List<TradeRecord> tradeRecords
    ) {
        // Only records passing isSimulatedFill count; everything below derives from this list, and
        // it also drives the assessment's first check.
        List<ExecutionRecord> simulatedExecutions = safe(executionRecords).stream()
                .filter(this::isSimulatedFill)
                .toList();
        int openFills = (int) simulatedExecutions.stream()
                .filter(this::isOpenFill)
                .count();
        // Every simulated fill whose event is not ORDER_FILLED counts as a management fill,
        // including fills with a null event.
        int managementFills = simulatedExecutions.size() - openFills;
        // Uses the same split as managementFills, with a null event grouped under UNKNOWN, so the
        // counts in this map always add up to managementFills.
        Map<String, Long> managementActions = simulatedExecutions.stream()
                .filter(item -> !isOpenFill(item))
                .collect(Collectors.groupingBy(
                        item -> item.getEvent() == null ? "UNKNOWN" : item.getEvent(),
                        LinkedHashMap::new,
                        Collectors.counting()
                ));

        List<TradeRecord> realized = safeTrades(tradeRecords).stream()
                .filter(this::isSimulatedRealizedTrade)
                .toList();
        BigDecimal gross = sum(realized.stream()
                .map(item -> value(item.getRealizedPnl()))
                .toList());
        // Costs are fees plus interest, with a missing field counted as zero; whether any field
        // was missing is tracked separately by costAware.
        BigDecimal costs = sum(realized.stream()
                .map(item -> value(item.getFees()).add(value(item.getInterest())))
                .toList());
        BigDecimal net = sum(realized.stream()
                .map(TradeRecord::effectiveNetPnl)
                .toList());
        // Positive and negative net results are summed apart to feed the profit factor; trades
        // netting exactly zero land in neither.
        BigDecimal positive = sum(realized.stream()
                .map(TradeRecord::effectiveNetPnl)
                .filter(item -> item.compareTo(BigDecimal.ZERO) > 0)
                .toList());
        BigDecimal negative = sum(realized.stream()
                .map(TradeRecord::effectiveNetPnl)
                .filter(item -> item.compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        // Needs at least one opening fill and at least one management fill, so both ends of a
        // position's life were seen.
        boolean lifecycleObserved = openFills > 0 && managementFills > 0;
        // allMatch on an empty list is true, so the emptiness check is what stops zero samples
        // from counting as cost-aware.
        boolean costAware = !realized.isEmpty()
                && realized.stream().allMatch(item -> item.getFees() != null
                && item.getInterest() != null);
        // True exactly when assessment returns APT_FOR_OPERATIONAL_SAMPLING, since both test the
        // same conditions.
        boolean samplingReady = lifecycleObserved && costAware && !realized.isEmpty();

        // Expectancy is net divided by sample count, so net 10 over 3 trades gives 3.33333333.
        // costDominatedTrades counts trades whose raw realized PnL was positive but whose
        // effective net PnL is zero or below.
        return new SimulatedOperationReport(
                Instant.now(),
                openFills,
                managementFills,
                realized.size(),
                count(realized, TradeOutcome.WIN),
                count(realized, TradeOutcome.LOSS),
                count(realized, TradeOutcome.BREAKEVEN),
                gross,
                costs,
                net,
                average(net, realized.size()),
                ratio(positive, negative),
                (int) realized.stream()
                        .filter(item -> value(item.getRealizedPnl()).compareTo(BigDecimal.ZERO) > 0)
                        .filter(item -> item.effectiveNetPnl().compareTo(BigDecimal.ZERO) <= 0)
                        .count(),
                Map.copyOf(managementActions),
                lifecycleObserved,
                costAware,
                samplingReady,
                assessment(simulatedExecutions, realized, lifecycleObserved, costAware),
                realized
        );
    }

    /**
     * A fill qualifies only when its source is SIMULATED_EXECUTOR or LOCAL, its exchange order id
     * starts with SIM-, and its status is FILLED in any letter case; null records are dropped.
     */
    private boolean isSimulatedFill(ExecutionRecord record) {
        return record != null
                && ("SIMULATED_EXECUTOR".equals(record.getSource())
                || "LOCAL".equals(record.getSource()))
                && record.getExchangeOrderId() != null
                && record.getExchangeOrderId().startsWith("SIM-")
                && "FILLED".equalsIgnoreCase(record.getStatus());
    }

    private boolean isOpenFill(ExecutionRecord record) {
        return "ORDER_FILLED".equals(record.getEvent());
    }

    /**
     * Keeps only closed simulated trades: origin SIMULATED_EXECUTOR, lifecycle event
     * REALIZED_CLOSE, and an outcome that is set and not OPEN.
     */
    private boolean isSimulatedRealizedTrade(TradeRecord record) {
        return record != null
                && "SIMULATED_EXECUTOR".equals(record.getOrigin())
                && "REALIZED_CLOSE".equals(record.getLifecycleEvent())
                && record.getOutcome() != null
                && record.getOutcome() != TradeOutcome.OPEN;
    }

    private int count(List<TradeRecord> records, TradeOutcome outcome) {
        return (int) records.stream()
                .filter(item -> item.getOutcome() == outcome)
                .count();
    }

    /**
     * Checks run in a fixed order and the first failure names the result. With no simulated
     * executions the report says NO_SIMULATED_EXECUTIONS_FOUND even when realized trades exist.
     */
    private String assessment(
            List<ExecutionRecord> executions,
            List<TradeRecord> trades,
            boolean lifecycleObserved,
            boolean costAware
    ) {
        if (executions.isEmpty()) return "NO_SIMULATED_EXECUTIONS_FOUND";
        if (!lifecycleObserved) return "SIMULATED_LIFECYCLE_INCOMPLETE";
        if (trades.isEmpty()) return "NO_SIMULATED_REALIZED_SAMPLES_FOUND";
        if (!costAware) return "SIMULATED_SAMPLES_WITHOUT_COST_MODEL";
        return "APT_FOR_OPERATIONAL_SAMPLING";
    }

    /**
     * Zero samples yield a scale-8 zero instead of dividing by zero.
     */
    private BigDecimal average(BigDecimal total, int count) {
        return count == 0
                ? zero()
                : total.divide(BigDecimal.valueOf(count), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Gross wins over gross losses. With no losses it returns the win total itself, so wins 30 and
     * losses 0 give 30. Wins 30 and losses 10 give 3.00000000, and no trades give zero.
     */
    private BigDecimal ratio(BigDecimal positive, BigDecimal negative) {
        if (negative.compareTo(BigDecimal.ZERO) == 0) {
            return positive.compareTo(BigDecimal.ZERO) > 0 ? positive : zero();
        }
        return positive.divide(negative, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * An empty list reduces to zero, still rescaled to SCALE.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return values.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Treats a missing amount as zero so records with absent fields still sum.
     */
    private BigDecimal value(BigDecimal value) { return value == null ? zero() : value; }

    private BigDecimal zero() { return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP); }

    private List<ExecutionRecord> safe(List<ExecutionRecord> records) {
        return records == null ? List.of() : records;
    }

    private List<TradeRecord> safeTrades(List<TradeRecord> records) {
        return records == null ? List.of() : records;
    }
}
