/*
 * Turns a variant's paper trades into an ExitCostDiagnosticsReport. build first maps candidate
 * outcomes to an economic-recovery flag keyed by candle index and side. It then derives one
 * ExitCostTradeDiagnostic per trade, joining on the trade's decision index and side, and finally
 * totals, averages and groups those diagnostics by exit reason. Every figure passes through value,
 * so nulls become zero and results carry eight decimals. buildComparison is build with the enum's
 * name and an empty comparison map.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExitCostDiagnosticsService {
    /**
     * This policy is stateless and is used only to flag recovery-qualified outcomes.
     */
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();

    public ExitCostDiagnosticsReport build(
            String variant,
            Map<String, Object> scenarioEffectiveConfig,
            List<PaperTrade> trades,
            List<CandidateOutcomeDiagnostics> candidateOutcomes,
            Map<String, ExitCostDiagnosticsReport> comparisons
    ) {
        // Null inputs become empty lists, so a zeroed report is produced instead of a failure.
        List<PaperTrade> safeTrades = trades == null ? List.of() : trades;
        List<CandidateOutcomeDiagnostics> safeOutcomes = candidateOutcomes == null ? List.of() : candidateOutcomes;
        // The timeframe label comes from the bybitInterval config key; a missing config or key
        // gives UNKNOWN, and any other value type is converted with String.valueOf.
        String timeframe = String.valueOf((scenarioEffectiveConfig == null ? Map.<String, Object>of() : scenarioEffectiveConfig).getOrDefault("bybitInterval", "UNKNOWN"));
        Map<String, Boolean> recoveryByDecisionAndSide = recoveryByDecisionAndSide(safeOutcomes);
        List<ExitCostTradeDiagnostic> diagnostics = safeTrades.stream()
                .map(trade -> tradeDiagnostic(trade, timeframe, recoveryByDecisionAndSide))
                .toList();
        // Expectancy here is the plain mean net PnL per trade; with no trades, every total and
        // average is zero at scale 8.
        return new ExitCostDiagnosticsReport(
                variant == null ? ExitPolicyVariant.EXIT_BASELINE_CURRENT.name() : variant,
                diagnostics.size(),
                sum(diagnostics.stream().map(ExitCostTradeDiagnostic::netPnl).toList()),
                sum(diagnostics.stream().map(ExitCostTradeDiagnostic::grossPnl).toList()),
                sum(diagnostics.stream().map(ExitCostTradeDiagnostic::totalFees).toList()),
                average(diagnostics.stream().map(ExitCostTradeDiagnostic::netPnl).toList()),
                feeRatio(diagnostics),
                byExitReason(diagnostics),
                diagnostics,
                comparisons == null ? Map.of() : comparisons
        );
    }

    public ExitCostDiagnosticsReport buildComparison(
            ExitPolicyVariant variant,
            Map<String, Object> scenarioEffectiveConfig,
            List<PaperTrade> trades,
            List<CandidateOutcomeDiagnostics> candidateOutcomes
    ) {
        return build(variant.name(), scenarioEffectiveConfig, trades, candidateOutcomes, Map.of());
    }

    private ExitCostTradeDiagnostic tradeDiagnostic(
            PaperTrade trade,
            String timeframe,
            Map<String, Boolean> recoveryByDecisionAndSide
    ) {
        BigDecimal mfe = value(trade.avgFavorableExcursion());
        BigDecimal mae = value(trade.avgAdverseExcursion());
        BigDecimal quantity = value(trade.quantity()).abs();
        // Cost in points is fees per unit of quantity; for example, fees 6 on quantity 0.02 give
        // 300. With zero or missing quantity, the trade's estimatedTradingCost is used instead.
        BigDecimal costPoints = quantity.compareTo(BigDecimal.ZERO) <= 0
                ? value(trade.estimatedTradingCost())
                : value(trade.fees()).divide(quantity, 8, RoundingMode.HALF_UP);
        // The exit move is measured in the trade's favour and floored at zero, so a losing exit
        // counts as no captured move.
        BigDecimal directionalExitMove = directionalMove(trade.side(), trade.entryPrice(), trade.exitPrice()).max(BigDecimal.ZERO);
        // Giveback is the part of the MFE not kept at exit; for example, MFE 500 and exit move 200
        // give 300, and a giveback percent of 0.6.
        BigDecimal giveback = mfe.subtract(directionalExitMove).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        // Trades with no outcome matching their decision index and side default to not qualified.
        boolean recovery = recoveryByDecisionAndSide.getOrDefault(key(trade.decisionIndex(), trade.side()), false);
        // Coverage ratio and giveback percent fall back to zero when their divisor is not
        // positive, which avoids division by zero; the MFE is also stored a second time as
        // maxFavorableBeforeExit.
        return new ExitCostTradeDiagnostic(
                trade.tradeNumber(),
                trade.traceId(),
                value(trade.entryPrice()),
                value(trade.exitPrice()),
                trade.side(),
                timeframe,
                value(trade.grossPnl()),
                value(trade.fees()),
                value(trade.netPnl()),
                mfe,
                mae,
                mfe.subtract(costPoints).setScale(8, RoundingMode.HALF_UP),
                costPoints.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : mfe.divide(costPoints, 8, RoundingMode.HALF_UP),
                trade.candlesHeld(),
                trade.exitReason() == null ? "UNKNOWN" : trade.exitReason(),
                mfe,
                giveback,
                mfe.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : giveback.divide(mfe, 8, RoundingMode.HALF_UP),
                recovery
        );
    }

    /**
     * Groups diagnostics per exit reason, keeping first-seen order; tradeDiagnostic already
     * replaced null reasons with UNKNOWN, which groupingBy needs because it rejects null keys.
     */
    private Map<String, ExitReasonCostAggregate> byExitReason(List<ExitCostTradeDiagnostic> diagnostics) {
        return diagnostics.stream().collect(Collectors.groupingBy(
                ExitCostTradeDiagnostic::exitReason,
                LinkedHashMap::new,
                Collectors.collectingAndThen(Collectors.toList(), this::aggregate)
        ));
    }

    private ExitReasonCostAggregate aggregate(List<ExitCostTradeDiagnostic> diagnostics) {
        List<ExitCostTradeDiagnostic> safe = diagnostics == null ? List.of() : diagnostics;
        // Losses are the absolute sum of negative net results and wins the sum of positive ones;
        // trades with zero net count in neither.
        BigDecimal losses = sum(safe.stream().map(ExitCostTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) < 0)
                .map(value -> value(value).abs())
                .toList());
        BigDecimal wins = sum(safe.stream()
                .map(ExitCostTradeDiagnostic::netPnl)
                .filter(value -> value(value).compareTo(BigDecimal.ZERO) > 0)
                .toList());
        // Win rate counts only strictly positive net trades. Profit factor is wins over losses, so
        // wins 150 and losses 50 give 3; with no losses it is 999999 if anything was won and zero
        // otherwise.
        return new ExitReasonCostAggregate(
                safe.size(),
                average(safe.stream().map(ExitCostTradeDiagnostic::grossPnl).toList()),
                average(safe.stream().map(ExitCostTradeDiagnostic::totalFees).toList()),
                average(safe.stream().map(ExitCostTradeDiagnostic::netPnl).toList()),
                average(safe.stream().map(ExitCostTradeDiagnostic::mfe).toList()),
                average(safe.stream().map(ExitCostTradeDiagnostic::mae).toList()),
                average(safe.stream().map(item -> BigDecimal.valueOf(item.barsHeld())).toList()),
                ratio(safe.stream().filter(item -> value(item.netPnl()).compareTo(BigDecimal.ZERO) > 0).count(), safe.size()),
                losses.compareTo(BigDecimal.ZERO) <= 0 ? wins.compareTo(BigDecimal.ZERO) > 0 ? new BigDecimal("999999.00000000") : BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : wins.divide(losses, 8, RoundingMode.HALF_UP)
        );
    }

    /**
     * Outcomes are sorted by mfeAfterCost descending, nulls last. Outcomes on the same candle and
     * side merge with logical OR, so a key is flagged if any of them is eligible. Since OR ignores
     * order, the sort only affects the map's iteration order.
     */
    private Map<String, Boolean> recoveryByDecisionAndSide(List<CandidateOutcomeDiagnostics> outcomes) {
        return outcomes.stream()
                .sorted(Comparator.comparing(CandidateOutcomeDiagnostics::mfeAfterCost, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toMap(
                        outcome -> key(outcome.candleIndex(), outcome.side()),
                        outcome -> economicRecoveryPolicy.isEligible(StrategyCandidate.fromOutcome(outcome)),
                        Boolean::logicalOr,
                        LinkedHashMap::new
                ));
    }

    /**
     * Builds keys such as 42:BUY; the trade's decisionIndex and the outcome's candleIndex must use
     * the same numbering for the join to match.
     */
    private String key(int decisionIndex, SignalType side) {
        return decisionIndex + ":" + (side == null ? "UNKNOWN" : side.name());
    }

    /**
     * Divides fees by the sum of absolute gross PnL, so losing trades' gross also counts. For
     * example, fees 20 over gross +100 and -60 give 0.125; zero gross returns zero.
     */
    private BigDecimal feeRatio(List<ExitCostTradeDiagnostic> diagnostics) {
        BigDecimal fees = sum(diagnostics.stream().map(ExitCostTradeDiagnostic::totalFees).toList());
        BigDecimal grossAbs = sum(diagnostics.stream().map(item -> value(item.grossPnl()).abs()).toList());
        if (grossAbs.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return fees.divide(grossAbs, 8, RoundingMode.HALF_UP);
    }

    /**
     * Any side other than SELL, including null, is measured as a long move.
     */
    private BigDecimal directionalMove(SignalType side, BigDecimal entry, BigDecimal exit) {
        return side == SignalType.SELL
                ? value(entry).subtract(value(exit))
                : value(exit).subtract(value(entry));
    }

    /**
     * Null entries count as zero, and the result is always at scale 8.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP), BigDecimal::add)
                .setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Nulls count as zero and stay in the divisor; an empty list gives zero.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return sum(safe).divide(BigDecimal.valueOf(safe.size()), 8, RoundingMode.HALF_UP);
    }

    /**
     * A non-positive denominator gives zero instead of throwing.
     */
    private BigDecimal ratio(long numerator, long denominator) {
        if (denominator <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.valueOf(numerator).divide(BigDecimal.valueOf(denominator), 8, RoundingMode.HALF_UP);
    }

    /**
     * Normalises every figure to eight decimals with HALF_UP, so sums and comparisons in this
     * class work on a consistent scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value.setScale(8, RoundingMode.HALF_UP);
    }
}
