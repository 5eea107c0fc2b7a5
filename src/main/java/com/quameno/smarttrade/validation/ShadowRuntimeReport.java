/*
 * Immutable snapshot of one shadow paper-runtime study of a single strategy. It holds counters for
 * candles, candidates, accepts, rejects, shadow signals and shadow trades, then cost and
 * performance figures, per-reason aggregations, a safety state and the raw signal, trade and event
 * lists. The empty() factory gives a zeroed starting report whose safety state is fully blocked.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record ShadowRuntimeReport(
        String studyName,
        String strategy,
        long candlesProcessed,
        long candidates,
        long accepted,
        long rejected,
        long shadowSignals,
        long shadowTradesOpened,
        long shadowTradesClosed,
        BigDecimal netPnl,
        BigDecimal grossPnl,
        BigDecimal totalFees,
        BigDecimal expectancy,
        BigDecimal profitFactor,
        BigDecimal feeRatio,
        BigDecimal winRate,
        BigDecimal maxDrawdown,
        long tradesWithFeeRatioAbove1,
        BigDecimal avgMfeAfterCost,
        BigDecimal avgMfeCapturePercent,
        Map<String, ExitReasonCostAggregate> exitReasonAggregation,
        Map<String, Long> rejectReasonAggregation,
        ShadowRuntimeSafetyState safetyState,
        List<ShadowSignal> signals,
        List<ShadowTrade> trades,
        List<ShadowTradeEvent> events
) {
    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_PAPER_RUNTIME_SHADOW";
    public static final String SCENARIO_NAME = "sell_5m_vwap_guard_paper_runtime_shadow";
    public static final String STRATEGY_NAME = "SELL_5M_VWAP_GUARD";

    /**
     * Zero report: every count is 0 and every decimal is zero at scale 8. Maps and lists are
     * immutable empty collections, and the safety state comes from blocked(), so a report built
     * before any run never claims live execution or promotion.
     */
    public static ShadowRuntimeReport empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new ShadowRuntimeReport(
                STUDY_NAME,
                STRATEGY_NAME,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                zero,
                0,
                zero,
                zero,
                Map.of(),
                Map.of(),
                ShadowRuntimeSafetyState.blocked(),
                List.of(),
                List.of(),
                List.of()
        );
    }
}
