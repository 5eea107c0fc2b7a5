/*
 * Turns a run of closed candles and one set of indicator values into an immutable MarketContext
 * snapshot that the trading logic reads. analyze first derives a few shared percentages from a
 * recent candle window: EMA spread, range, momentum, volume ratio and candle compression. From
 * these it sets a direction bias and a market regime, then scores the buy and sell sides with the
 * same helpers, negating momentum for the sell side. It then runs the trend-strength, cost,
 * fee-aware and expansion-edge checks in a fixed order, because each needs the previous result.
 * Every input problem yields MarketContext.unknown instead of an exception, and every division is
 * guarded.
 */
package com.quameno.smarttrade.brain.context;

import com.quameno.smarttrade.brain.cost.FeeAwareEntryFilter;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.brain.cost.TradingCostModel;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stateless between calls: the helper analyzers are created once per instance, and all per-call
 * data lives in locals, so one instance can be reused for successive candle sets.
 */
public class MarketContextAnalyzer {

    /**
     * Used to turn the fractions from the divisions below into percentages, so 0.0125 becomes
     * 1.25.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    /**
     * A wick counts as strong when it covers at least 60% of the candle's high-low range (see
     * strongOppositeWick).
     */
    private static final BigDecimal BIG_WICK_RATIO = new BigDecimal("0.60");
    /**
     * Fixed RSI bounds used only by reversalCandidate; the neutral band for chop detection comes
     * from AgentConfig instead.
     */
    private static final BigDecimal EXTREME_RSI_HIGH = new BigDecimal("70");
    private static final BigDecimal EXTREME_RSI_LOW = new BigDecimal("30");

    /**
     * Sub-analyzers are called in a set order inside analyze; the trend result feeds the expected
     * move, the fee-aware filter, the expansion edge and the timing diagnostics.
     */
    private final TrendStrengthAnalyzer trendStrengthAnalyzer = new TrendStrengthAnalyzer();
    private final EntryTimingDiagnosticsAnalyzer entryTimingDiagnosticsAnalyzer =
            new EntryTimingDiagnosticsAnalyzer();
    private final TradingCostModel tradingCostModel = new TradingCostModel();
    private final FeeAwareEntryFilter feeAwareEntryFilter = new FeeAwareEntryFilter();
    private final RewardRiskEstimator rewardRiskEstimator = new RewardRiskEstimator();

    /**
     * Builds the full context, or returns MarketContext.unknown with a reason when there are fewer
     * than two candles or any required indicator is null. A null config falls back to
     * AgentConfig.defaultConfig() and a null mode falls back to NORMAL.
     */
    public MarketContext analyze(List<MarketData> closedCandles,
                                 IndicatorResult indicators,
                                 AgentConfig config,
                                 ExecutionMode executionMode) {
        // Two candles are the minimum, because momentum compares the first and last close of the
        // window.
        if (closedCandles == null || closedCandles.size() < 2) {
            return MarketContext.unknown("insufficient closed candles for market context");
        }
        if (!validIndicators(indicators)) {
            return MarketContext.unknown("missing indicator values for market context");
        }

        // All later threshold lookups go through effectiveConfig, so the helpers below never see a
        // null config.
        AgentConfig effectiveConfig = config == null ? AgentConfig.defaultConfig() : config;
        ExecutionMode mode = executionMode == null ? ExecutionMode.NORMAL : executionMode;
        // The window always holds at least two candles, even if the configured lookback is 0 or 1;
        // with 50 candles and a lookback of 20 it is indices 30..49. subList is a view, so the
        // caller's list must not change during the call.
        int lookback = Math.max(2, effectiveConfig.getAntiChopRangeLookback());
        List<MarketData> window = closedCandles.subList(
                Math.max(0, closedCandles.size() - lookback),
                closedCandles.size()
        );
        // first and latest bound the window; latest is the most recent closed candle and supplies
        // the reference close.
        MarketData first = window.get(0);
        MarketData latest = window.get(window.size() - 1);

        // ratio returns 1.0000 when avgVolume is zero or negative, so a missing average reads as
        // normal volume rather than failing.
        BigDecimal volumeRatio = ratio(indicators.getVolume(), indicators.getAvgVolume(), 4);
        // Absolute EMA gap as a percent of the slow EMA, so direction does not matter here.
        // Example: fast 101 and slow 100 give 1/100 = 0.01, which is 1.0000%.
        BigDecimal emaSpreadPct = indicators.getEmaFast().subtract(indicators.getEmaSlow())
                .abs()
                .divide(nonZero(indicators.getEmaSlow().abs()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
        BigDecimal high = window.stream()
                .map(MarketData::getHigh)
                .max(BigDecimal::compareTo)
                .orElse(latest.getHigh());
        BigDecimal low = window.stream()
                .map(MarketData::getLow)
                .min(BigDecimal::compareTo)
                .orElse(latest.getLow());
        // Window high-low span as a percent of the latest close. Example: high 105, low 95 and
        // close 100 give 10.0000%.
        BigDecimal rangePct = high.subtract(low)
                .abs()
                .divide(nonZero(latest.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
        // Signed move from the first to the last close of the window. Example: 100 to 98 gives
        // -2.0000%, so a negative value means price fell.
        BigDecimal recentMomentumPct = latest.getClose().subtract(first.getClose())
                .divide(nonZero(first.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
        // Latest candle range divided by the window's average range; values below 0.70 raise a
        // compression warning.
        BigDecimal candleCompression = candleCompression(window);

        // The bias is taken from the EMAs, with momentum used only to pick between matching cases;
        // see directionBias.
        DirectionBias directionBias = directionBias(indicators, recentMomentumPct);
        // The four anti-chop flags compare against AgentConfig thresholds converted from double to
        // BigDecimal. lowRange and the neutral band are inclusive at their edges; lowSpread and
        // lowVolume are strict.
        boolean lowRange = rangePct.compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopMaxRangePct())) <= 0;
        boolean lowSpread = emaSpreadPct.compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopMinEmaSpreadPct())) < 0;
        boolean neutralRsi = indicators.getRsi().compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopRsiLow())) >= 0
                && indicators.getRsi().compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopRsiHigh())) <= 0;
        boolean lowVolume = volumeRatio.compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopMinVolumeRatio())) < 0;
        // Expansion needs a range over twice the anti-chop maximum and volume at or above a floor
        // set by the mode. Example: with a max range of 0.5% the range must exceed 1.0%.
        boolean expanding = rangePct.compareTo(BigDecimal.valueOf(effectiveConfig.getAntiChopMaxRangePct()).multiply(new BigDecimal("2.0"))) > 0
                && volumeRatio.compareTo(expandingVolumeFloor(effectiveConfig, mode)) >= 0;
        // Trending requires a non-neutral bias, an EMA spread at or above the mode threshold, and
        // momentum strictly in the bias direction; zero momentum does not count.
        boolean trending = directionBias != DirectionBias.NEUTRAL
                && emaSpreadPct.compareTo(strongTrendSpreadPct(mode)) >= 0
                && momentumConfirms(directionBias, recentMomentumPct);
        // Both candidate flags must be computed before classifyRegime, because a reversal
        // candidate overrides every other regime.
        boolean reversalCandidate = reversalCandidate(window, indicators, directionBias, recentMomentumPct);
        boolean breakoutCandidate = breakoutCandidate(latest, high, low, directionBias, volumeRatio, effectiveConfig);
        // The regime feeds the warnings, both quality scores, both entry scores and the
        // expansion-edge gate, so changing its precedence shifts all of them.
        MarketRegime marketRegime = classifyRegime(lowRange, lowSpread, neutralRsi, expanding, trending, reversalCandidate);
        // The warnings list is read by quality through a substring match, so it must be built
        // before the scores.
        List<String> warnings = warnings(lowRange, lowSpread, neutralRsi, lowVolume, candleCompression, marketRegime);

        // The sell side gets negated momentum, so "positive momentum" in the scorers always means
        // movement in that side's favour; -1.5% becomes +1.5% for sells.
        int buyQuality = quality(DirectionBias.BULLISH, directionBias, marketRegime, volumeRatio, emaSpreadPct,
                recentMomentumPct, indicators.getRsi(), breakoutCandidate, reversalCandidate, mode, warnings);
        int sellQuality = quality(DirectionBias.BEARISH, directionBias, marketRegime, volumeRatio, emaSpreadPct,
                recentMomentumPct.negate(), indicators.getRsi(), breakoutCandidate, reversalCandidate, mode, warnings);
        // Entry scores are the detailed 0-100 scores with a per-component breakdown; quality is a
        // separate coarser 0-100 score kept alongside.
        EntryScore buyEntryScore = entryScore(DirectionBias.BULLISH, directionBias, marketRegime, volumeRatio,
                emaSpreadPct, rangePct, recentMomentumPct, indicators.getRsi(), breakoutCandidate, reversalCandidate,
                effectiveConfig, mode);
        EntryScore sellEntryScore = entryScore(DirectionBias.BEARISH, directionBias, marketRegime, volumeRatio,
                emaSpreadPct, rangePct, recentMomentumPct.negate(), indicators.getRsi(), breakoutCandidate, reversalCandidate,
                effectiveConfig, mode);
        // Penalties depend only on shared inputs, so buy and sell normally match; taking the
        // maximum reports one value either way.
        int antiChopPenalty = Math.max(buyEntryScore.antiChopPenalty(), sellEntryScore.antiChopPenalty());
        int spreadPenalty = Math.max(buyEntryScore.spreadPenalty(), sellEntryScore.spreadPenalty());
        // Keys are prefixed, for example "buy.emaTrend" and "sell.emaTrend", so the two sides'
        // identical component names do not overwrite each other.
        Map<String, Integer> scoreBreakdown = new LinkedHashMap<>();
        scoreBreakdown.putAll(prefix("buy", buyEntryScore.breakdown()));
        scoreBreakdown.putAll(prefix("sell", sellEntryScore.breakdown()));
        // Gets the full candle list, not the lookback window, together with the values already
        // derived here, so it can compare them on its own timescale.
        TrendStrengthAnalyzer.TrendStrengthResult trendResult = trendStrengthAnalyzer.analyze(
                closedCandles,
                indicators,
                effectiveConfig,
                mode,
                emaSpreadPct,
                rangePct,
                volumeRatio,
                recentMomentumPct
        );
        // Cost is estimated at the latest close; its points are compared against
        // expectedMovePoints by the fee-aware filter.
        TradingCostEstimate costEstimate = tradingCostModel.estimate(effectiveConfig, latest.getClose());
        // Expected move depends on the trend result's expansion strength, so it must follow
        // trendStrengthAnalyzer.
        BigDecimal expectedMovePoints = expectedMovePoints(latest.getClose(), rangePct, recentMomentumPct,
                trendResult.trendStrength());
        FeeAwareEntryFilter.FeeAwareResult feeAware = feeAwareEntryFilter.evaluate(expectedMovePoints, costEstimate, effectiveConfig);
        // Also uses the full candle list, because its VWAP, ATR, median and micro-range lookbacks
        // are configured separately from the anti-chop window.
        ExpansionEdgeMetrics expansionEdge = expansionEdgeMetrics(closedCandles, indicators, effectiveConfig,
                marketRegime, trendResult.trendStrength().getClassification(), trendResult.entryWindowState(),
                volumeRatio, feeAware);
        // A context holding only the entry-window fields, built so the timing diagnostics can read
        // them before the final context exists.
        MarketContext partialContext = MarketContext.builder()
                .entryWindowAge(trendResult.entryWindowAge())
                .entryWindowState(trendResult.entryWindowState())
                .lateEntryRisk(trendResult.lateEntryRisk())
                .build();
        // Runs last among the analyzers because it takes the partial context derived from the
        // trend result.
        EntryTimingDiagnostics entryTimingDiagnostics = entryTimingDiagnosticsAnalyzer.analyze(
                closedCandles,
                indicators,
                effectiveConfig,
                partialContext
        );

        // Copies every derived value into the final context; the breakdown and warnings are
        // wrapped in unmodifiable copies so later changes to the local collections cannot reach
        // the result.
        return MarketContext.builder()
                .marketRegime(marketRegime)
                .directionBias(directionBias)
                .volumeRatio(volumeRatio)
                .emaSpreadPct(emaSpreadPct)
                .rangePct(rangePct)
                .recentMomentumPct(recentMomentumPct)
                .candleCompression(candleCompression)
                .breakoutCandidate(breakoutCandidate)
                .reversalCandidate(reversalCandidate)
                .buyQuality(buyQuality)
                .sellQuality(sellQuality)
                .buyEntryScore(buyEntryScore.score())
                .sellEntryScore(sellEntryScore.score())
                .antiChopPenalty(antiChopPenalty)
                .spreadPenalty(spreadPenalty)
                .scoreBreakdown(Map.copyOf(scoreBreakdown))
                .warnings(List.copyOf(warnings))
                .trendStrength(trendResult.trendStrength())
                .trendClassification(trendResult.trendStrength().getClassification())
                .momentumStrength(trendResult.trendStrength().getMomentumStrength())
                .expansionStrength(trendResult.trendStrength().getExpansionStrength())
                .directionalAgreement(trendResult.trendStrength().getDirectionalAgreement())
                .directionalConsensus(trendResult.directionalConsensus())
                .entryWindowAge(trendResult.entryWindowAge())
                .entryWindowState(trendResult.entryWindowState())
                .lateEntryRisk(trendResult.lateEntryRisk())
                .expectedMovePoints(feeAware.expectedMovePoints())
                .estimatedTradingCost(feeAware.estimatedTradingCost())
                .costCoverageRatio(feeAware.costCoverageRatio())
                .feeAwareApproved(feeAware.approved())
                .feeAwareRejectionReason(feeAware.reason())
                .vwap(expansionEdge.vwap())
                .atrPoints(expansionEdge.atrPoints())
                .latestRangePct(expansionEdge.latestRangePct())
                .medianRangePct(expansionEdge.medianRangePct())
                .rangeExpansionRatio(expansionEdge.rangeExpansionRatio())
                .microRangeHigh(expansionEdge.microRangeHigh())
                .microRangeLow(expansionEdge.microRangeLow())
                .closeAboveVwap(expansionEdge.closeAboveVwap())
                .closeBelowVwap(expansionEdge.closeBelowVwap())
                .bullishMicroBreakout(expansionEdge.bullishMicroBreakout())
                .bearishMicroBreakout(expansionEdge.bearishMicroBreakout())
                .expansionEdgeRewardRisk(expansionEdge.rewardRisk())
                .expansionEdgeLongPreCostCandidate(expansionEdge.longPreCostCandidate())
                .expansionEdgeShortPreCostCandidate(expansionEdge.shortPreCostCandidate())
                .expansionEdgeLongApproved(expansionEdge.longApproved())
                .expansionEdgeShortApproved(expansionEdge.shortApproved())
                .expansionEdgeLongReason(expansionEdge.longReason())
                .expansionEdgeShortReason(expansionEdge.shortReason())
                .entryTimingDiagnostics(entryTimingDiagnostics)
                .build();
    }

    /**
     * Checks whether the latest candle is an expansion-edge long or short entry. Pre-cost
     * candidates need an expanding regime, a STRONG or EXPLOSIVE trend, range expansion, a valid
     * entry window, VWAP and EMA alignment, a micro-range breakout and minimum volume. Approval
     * adds a reward-risk floor and a cost-coverage floor. Each side gets an OK string or a blocked
     * string listing every failed check.
     */
    private ExpansionEdgeMetrics expansionEdgeMetrics(List<MarketData> closedCandles,
                                                      IndicatorResult indicators,
                                                      AgentConfig config,
                                                      MarketRegime marketRegime,
                                                      TrendStrengthClassification trendClassification,
                                                      EntryWindowState entryWindowState,
                                                      BigDecimal volumeRatio,
                                                      FeeAwareEntryFilter.FeeAwareResult feeAware) {
        // Latest is taken from the full list here; it is the same candle as the window's latest in
        // analyze.
        MarketData latest = closedCandles.get(closedCandles.size() - 1);
        // Each metric uses its own configured lookback over the full candle history.
        BigDecimal vwap = vwap(closedCandles, config.getExpansionEdgeVwapLookback());
        BigDecimal atr = atr(closedCandles, config.getExpansionEdgeAtrLookback());
        BigDecimal latestRangePct = latest.getHigh().subtract(latest.getLow())
                .abs()
                .divide(nonZero(latest.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED)
                .setScale(4, RoundingMode.HALF_UP);
        BigDecimal medianRangePct = medianRangePct(closedCandles, config.getExpansionEdgeRangeMedianLookback());
        // Latest candle range against the median of earlier ranges. Example: 0.60% against a
        // median of 0.40% gives 1.5000; a zero median gives 1.0000, which passes the 0.9900 check.
        BigDecimal rangeExpansionRatio = ratio(latestRangePct, medianRangePct, 4);
        MicroRange microRange = microRange(closedCandles, config.getExpansionEdgeMicroRangeLookback());
        // When the close equals VWAP, both flags are false, so neither side is VWAP-aligned.
        boolean closeAboveVwap = latest.getClose().compareTo(vwap) > 0;
        boolean closeBelowVwap = latest.getClose().compareTo(vwap) < 0;
        // A breakout means closing strictly beyond the high or low of the preceding candles, which
        // excludes the latest candle itself.
        boolean bullishBreakout = latest.getClose().compareTo(microRange.high()) > 0;
        boolean bearishBreakout = latest.getClose().compareTo(microRange.low()) < 0;
        // The reward-risk estimate is fed the fee-aware expected move and a cost estimate built
        // from the fee-aware total cost with zero slippage, plus the ATR computed above.
        RewardRiskEstimate rewardRisk = rewardRiskEstimator.estimate(
                latest.getClose(),
                feeAware.expectedMovePoints(),
                TradingCostEstimate.builder()
                        .slippagePoints(BigDecimal.ZERO)
                        .totalTradingCostPoints(feeAware.estimatedTradingCost())
                        .build(),
                atr,
                config
        );
        // Only the two highest trend classifications qualify.
        boolean strongTrend = trendClassification == TrendStrengthClassification.STRONG
                || trendClassification == TrendStrengthClassification.EXPLOSIVE;
        // 0.9900 lets a latest range just under the median still count as expanded;
        // expansionEdgeReason uses the same bound for its RANGE_NOT_EXPANDING message.
        boolean rangeExpanded = rangeExpansionRatio.compareTo(new BigDecimal("0.9900")) >= 0;
        // The entry window passes either when the trend analyzer reports EARLY_VALID or, failing
        // that, when a breakout has expanded range and VWAP on its side.
        boolean longEntryWindowValid = entryWindowState == EntryWindowState.EARLY_VALID
                || (bullishBreakout && rangeExpanded && closeAboveVwap);
        boolean shortEntryWindowValid = entryWindowState == EntryWindowState.EARLY_VALID
                || (bearishBreakout && rangeExpanded && closeBelowVwap);
        // Conditions shared by both sides and by both the candidate and approved checks.
        boolean preCostBase = marketRegime == MarketRegime.EXPANDING
                && strongTrend
                && rangeExpanded;
        // Computed again here rather than reusing directionBias, so EMA alignment ignores
        // momentum; equal EMAs align neither side.
        boolean emaBullish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0;
        boolean emaBearish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0;
        // Pre-cost candidates apply every directional check but skip reward-risk and cost
        // coverage, so they can be true while approval is false.
        boolean longPreCostCandidate = preCostBase
                && longEntryWindowValid
                && closeAboveVwap
                && emaBullish
                && bullishBreakout
                && volumeRatio.compareTo(BigDecimal.valueOf(config.getExpansionEdgeLongMinVolumeRatio())) >= 0;
        boolean shortPreCostCandidate = preCostBase
                && shortEntryWindowValid
                && closeBelowVwap
                && emaBearish
                && bearishBreakout
                && volumeRatio.compareTo(BigDecimal.valueOf(config.getExpansionEdgeShortMinVolumeRatio())) >= 0;
        // The shared base for approval adds the normalized reward-risk floor from config to the
        // pre-cost conditions.
        boolean base = preCostBase
                && rewardRisk.estimatedRewardRiskNormalized()
                .compareTo(BigDecimal.valueOf(config.getExpansionEdgeMinRewardRisk())) >= 0;
        // The long and short approval checks repeat the candidate checks and add each side's own
        // minimum cost-coverage ratio.
        boolean longApproved = base
                && longEntryWindowValid
                && closeAboveVwap
                && emaBullish
                && bullishBreakout
                && volumeRatio.compareTo(BigDecimal.valueOf(config.getExpansionEdgeLongMinVolumeRatio())) >= 0
                && feeAware.costCoverageRatio().compareTo(BigDecimal.valueOf(config.getExpansionEdgeLongMinCostCoverageRatio())) >= 0;
        boolean shortApproved = base
                && shortEntryWindowValid
                && closeBelowVwap
                && emaBearish
                && bearishBreakout
                && volumeRatio.compareTo(BigDecimal.valueOf(config.getExpansionEdgeShortMinVolumeRatio())) >= 0
                && feeAware.costCoverageRatio().compareTo(BigDecimal.valueOf(config.getExpansionEdgeShortMinCostCoverageRatio())) >= 0;
        // Reason strings are built only for sides that were not approved; the field order here
        // must match the ExpansionEdgeMetrics record components.
        return new ExpansionEdgeMetrics(
                vwap,
                atr,
                latestRangePct,
                medianRangePct,
                rangeExpansionRatio,
                microRange.high(),
                microRange.low(),
                closeAboveVwap,
                closeBelowVwap,
                bullishBreakout,
                bearishBreakout,
                rewardRisk.estimatedRewardRiskNormalized(),
                longPreCostCandidate,
                shortPreCostCandidate,
                longApproved,
                shortApproved,
                longApproved
                        ? "EXPANSION_EDGE_LONG_OK"
                        : expansionEdgeReason(
                        "LONG",
                        marketRegime,
                        entryWindowState,
                        longEntryWindowValid,
                        trendClassification,
                        closeAboveVwap,
                        emaBullish,
                        bullishBreakout,
                        volumeRatio,
                        config.getExpansionEdgeLongMinVolumeRatio(),
                        feeAware.costCoverageRatio(),
                        config.getExpansionEdgeLongMinCostCoverageRatio(),
                        rangeExpansionRatio,
                        rewardRisk.estimatedRewardRiskNormalized(),
                        config,
                        rewardRisk.warnings()
                ),
                shortApproved
                        ? "EXPANSION_EDGE_SHORT_OK"
                        : expansionEdgeReason(
                        "SHORT",
                        marketRegime,
                        entryWindowState,
                        shortEntryWindowValid,
                        trendClassification,
                        closeBelowVwap,
                        emaBearish,
                        bearishBreakout,
                        volumeRatio,
                        config.getExpansionEdgeShortMinVolumeRatio(),
                        feeAware.costCoverageRatio(),
                        config.getExpansionEdgeShortMinCostCoverageRatio(),
                        rangeExpansionRatio,
                        rewardRisk.estimatedRewardRiskNormalized(),
                        config,
                        rewardRisk.warnings()
                )
        );
    }

    /**
     * All five values are dereferenced without further null checks later, so any null sends
     * analyze down the unknown path.
     */
    private boolean validIndicators(IndicatorResult indicators) {
        return indicators != null
                && indicators.getEmaFast() != null
                && indicators.getEmaSlow() != null
                && indicators.getRsi() != null
                && indicators.getVolume() != null
                && indicators.getAvgVolume() != null;
    }

    /**
     * NEUTRAL is returned only when the fast and slow EMAs compare equal. Otherwise the EMA side
     * always wins, even against momentum.
     */
    private DirectionBias directionBias(IndicatorResult indicators, BigDecimal recentMomentumPct) {
        boolean emaBullish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0;
        boolean emaBearish = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0;
        // When EMA direction and momentum agree, or momentum is exactly zero, the bias is
        // confirmed here.
        if (emaBullish && recentMomentumPct.compareTo(BigDecimal.ZERO) >= 0) {
            return DirectionBias.BULLISH;
        }
        if (emaBearish && recentMomentumPct.compareTo(BigDecimal.ZERO) <= 0) {
            return DirectionBias.BEARISH;
        }
        // These fallbacks fire when momentum opposes the EMAs. That mismatch is exactly what
        // reversalCandidate flags as momentumConflict.
        if (emaBullish) return DirectionBias.BULLISH;
        if (emaBearish) return DirectionBias.BEARISH;
        return DirectionBias.NEUTRAL;
    }

    /**
     * Order sets the precedence: REVERSING beats CHOPPY, which beats EXPANDING, which beats
     * TRENDING. UNKNOWN covers everything else.
     */
    private MarketRegime classifyRegime(boolean lowRange,
                                        boolean lowSpread,
                                        boolean neutralRsi,
                                        boolean expanding,
                                        boolean trending,
                                        boolean reversalCandidate) {
        // A reversal candidate overrides even a choppy or expanding market.
        if (reversalCandidate) return MarketRegime.REVERSING;
        if (lowRange && lowSpread && neutralRsi) return MarketRegime.CHOPPY;
        if (expanding) return MarketRegime.EXPANDING;
        if (trending) return MarketRegime.TRENDING;
        return MarketRegime.UNKNOWN;
    }

    /**
     * Any bias other than BULLISH is treated as bearish here; analyze excludes NEUTRAL before
     * calling it.
     */
    private boolean momentumConfirms(DirectionBias bias, BigDecimal recentMomentumPct) {
        return bias == DirectionBias.BULLISH
                ? recentMomentumPct.compareTo(BigDecimal.ZERO) > 0
                : recentMomentumPct.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * True when volume is at least the anti-chop minimum and the latest close sits in the outer
     * 20% of the window range on the bias side. Example: low 95 and high 105 give zones at 97 and
     * 103, so a bullish close of 103.5 qualifies.
     */
    private boolean breakoutCandidate(MarketData latest,
                                      BigDecimal high,
                                      BigDecimal low,
                                      DirectionBias directionBias,
                                      BigDecimal volumeRatio,
                                      AgentConfig config) {
        // A neutral bias or weak volume returns false before any range math.
        boolean volumeConfirmed = volumeRatio.compareTo(BigDecimal.valueOf(config.getAntiChopMinVolumeRatio())) >= 0;
        if (!volumeConfirmed || directionBias == DirectionBias.NEUTRAL) {
            return false;
        }
        BigDecimal close = latest.getClose();
        BigDecimal range = high.subtract(low).abs();
        // A flat window has zero range, and every close would otherwise sit in both zones.
        if (range.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal upperZone = low.add(range.multiply(new BigDecimal("0.80")));
        BigDecimal lowerZone = low.add(range.multiply(new BigDecimal("0.20")));
        return directionBias == DirectionBias.BULLISH
                ? close.compareTo(upperZone) >= 0
                : close.compareTo(lowerZone) <= 0;
    }

    /**
     * A reversal is flagged either when momentum opposes the EMA-based bias, or when RSI is at or
     * beyond 70 or 30 and the latest candle has a strong wick against the bias.
     */
    private boolean reversalCandidate(List<MarketData> window,
                                      IndicatorResult indicators,
                                      DirectionBias directionBias,
                                      BigDecimal recentMomentumPct) {
        MarketData latest = window.get(window.size() - 1);
        boolean rsiExtreme = indicators.getRsi().compareTo(EXTREME_RSI_HIGH) >= 0
                || indicators.getRsi().compareTo(EXTREME_RSI_LOW) <= 0;
        // Zero momentum never counts as a conflict.
        boolean momentumConflict = (directionBias == DirectionBias.BULLISH && recentMomentumPct.compareTo(BigDecimal.ZERO) < 0)
                || (directionBias == DirectionBias.BEARISH && recentMomentumPct.compareTo(BigDecimal.ZERO) > 0);
        boolean strongOppositeWick = strongOppositeWick(latest, directionBias);
        // Momentum conflict alone is enough; a wick needs an RSI extreme to count.
        return momentumConflict || (rsiExtreme && strongOppositeWick);
    }

    /**
     * Measures the wick that opposes the bias: the upper wick for bullish, the lower for bearish.
     * Example: high 110, low 100, open 101 and close 102 give an upper wick of 8 over a range of
     * 10, a ratio of 0.8000, which is strong.
     */
    private boolean strongOppositeWick(MarketData candle, DirectionBias directionBias) {
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0 || directionBias == DirectionBias.NEUTRAL) {
            return false;
        }
        // Wicks are measured from the candle body, using the larger or smaller of open and close,
        // so bullish and bearish candles are handled alike.
        BigDecimal upperWick = candle.getHigh().subtract(candle.getOpen().max(candle.getClose())).abs();
        BigDecimal lowerWick = candle.getOpen().min(candle.getClose()).subtract(candle.getLow()).abs();
        BigDecimal upperWickRatio = upperWick.divide(range, 4, RoundingMode.HALF_UP);
        BigDecimal lowerWickRatio = lowerWick.divide(range, 4, RoundingMode.HALF_UP);
        return directionBias == DirectionBias.BULLISH
                ? upperWickRatio.compareTo(BIG_WICK_RATIO) >= 0
                : lowerWickRatio.compareTo(BIG_WICK_RATIO) >= 0;
    }

    /**
     * Additive 0-100 quality score for one side. Example: matching bias 25, favourable momentum
     * 20, strong spread 20, full volume 15, aligned RSI 10, trending 10 and breakout 5 sum to 105,
     * which is clamped to 100.
     */
    private int quality(DirectionBias side,
                        DirectionBias directionBias,
                        MarketRegime marketRegime,
                        BigDecimal volumeRatio,
                        BigDecimal emaSpreadPct,
                        BigDecimal sideMomentumPct,
                        BigDecimal rsi,
                        boolean breakoutCandidate,
                        boolean reversalCandidate,
                        ExecutionMode mode,
                        List<String> warnings) {
        int score = 0;
        // side is the side being scored; directionBias is the market's bias. Points tied to the
        // bias go only to the matching side.
        if (directionBias == side) score += 25;
        // sideMomentumPct is already negated for the sell side, so a positive value means a move
        // in this side's favour.
        if (sideMomentumPct.compareTo(BigDecimal.ZERO) > 0) score += 20;
        if (emaSpreadPct.compareTo(strongTrendSpreadPct(mode)) >= 0) score += 20;
        if (volumeRatio.compareTo(BigDecimal.ONE) >= 0) score += 15;
        else if (volumeRatio.compareTo(new BigDecimal("0.70")) >= 0) score += 7;
        if (rsiAligned(side, rsi)) score += 10;
        if (marketRegime == MarketRegime.TRENDING || marketRegime == MarketRegime.EXPANDING) {
            score += 10;
        }
        if (breakoutCandidate && directionBias == side) score += 5;
        if (marketRegime == MarketRegime.CHOPPY) score -= 35;
        // A reversal costs the side that matches the current bias 25, and the opposing side only
        // 5.
        if (reversalCandidate) score -= directionBias == side ? 25 : 5;
        // Matches the "lowVolume" text added by warnings, so renaming that warning removes this
        // 10-point deduction.
        if (warnings.stream().anyMatch(warning -> warning.contains("lowVolume"))) score -= 10;
        // The clamp keeps the score within 0..100 after penalties, so a choppy market never yields
        // a negative score.
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Bullish accepts RSI in [35, 70) and bearish in (30, 65], leaving room before each side's
     * overbought or oversold extreme.
     */
    private boolean rsiAligned(DirectionBias side, BigDecimal rsi) {
        return side == DirectionBias.BULLISH
                ? rsi.compareTo(new BigDecimal("35")) >= 0 && rsi.compareTo(EXTREME_RSI_HIGH) < 0
                : rsi.compareTo(EXTREME_RSI_LOW) > 0 && rsi.compareTo(new BigDecimal("65")) <= 0;
    }

    /**
     * Component entry score for one side: EMA trend up to 25, RSI 15, volume 20, structure 25 and
     * context 15, minus the anti-chop penalty of up to 30 and the spread penalty of up to 15. The
     * result is clamped to 0..100.
     */
    private EntryScore entryScore(DirectionBias side,
                                  DirectionBias directionBias,
                                  MarketRegime marketRegime,
                                  BigDecimal volumeRatio,
                                  BigDecimal emaSpreadPct,
                                  BigDecimal rangePct,
                                  BigDecimal sideMomentumPct,
                                  BigDecimal rsi,
                                  boolean breakoutCandidate,
                                  boolean reversalCandidate,
                                  AgentConfig config,
                                  ExecutionMode mode) {
        Map<String, Integer> breakdown = new LinkedHashMap<>();
        // Trend points scale with the EMA spread relative to the mode threshold. Example in NORMAL
        // mode: a spread of 0.035 against 0.07 gives a ratio of 0.5, so 12.5 rounds half-up to 13.
        int trend = directionBias == side
                ? scaleByThreshold(emaSpreadPct, strongTrendSpreadPct(mode), 25)
                : 0;
        int rsiScore = rsiAligned(side, rsi) ? 15 : 0;
        // Volume points scale against the anti-chop minimum volume ratio; at or above the minimum
        // earns the full 20.
        int volume = scaleByThreshold(volumeRatio, BigDecimal.valueOf(config.getAntiChopMinVolumeRatio()), 20);
        int structure = structureScore(side, directionBias, marketRegime, rangePct, sideMomentumPct, config);
        int context = contextScore(side, directionBias, breakoutCandidate, reversalCandidate, marketRegime);
        int antiChopPenalty = antiChopPenalty(marketRegime, rangePct, volumeRatio, config);
        int spreadPenalty = spreadPenalty(emaSpreadPct, config);
        breakdown.put("emaTrend", trend);
        breakdown.put("rsi", rsiScore);
        breakdown.put("volume", volume);
        breakdown.put("structure", structure);
        breakdown.put("context", context);
        // Penalties are stored negated in the breakdown, so the components in the map sum to the
        // score before clamping.
        breakdown.put("antiChopPenalty", -antiChopPenalty);
        breakdown.put("spreadPenalty", -spreadPenalty);
        // The raw sum can fall below zero or exceed 100 only before the clamp applied in the
        // record constructor call below.
        int score = trend + rsiScore + volume + structure + context - antiChopPenalty - spreadPenalty;
        return new EntryScore(Math.max(0, Math.min(100, score)), antiChopPenalty, spreadPenalty, Map.copyOf(breakdown));
    }

    /**
     * Gives 15 when the bias matches the side and momentum favours it, or 8 for favourable
     * momentum against the bias. It adds 5 for a range above the anti-chop maximum and 5 for a
     * trending or expanding regime, up to a maximum of 25.
     */
    private int structureScore(DirectionBias side,
                               DirectionBias directionBias,
                               MarketRegime marketRegime,
                               BigDecimal rangePct,
                               BigDecimal sideMomentumPct,
                               AgentConfig config) {
        int score = 0;
        // The else branch means counter-bias momentum earns partial credit.
        if (directionBias == side && sideMomentumPct.compareTo(BigDecimal.ZERO) > 0) score += 15;
        else if (sideMomentumPct.compareTo(BigDecimal.ZERO) > 0) score += 8;
        if (rangePct.compareTo(BigDecimal.valueOf(config.getAntiChopMaxRangePct())) > 0) score += 5;
        if (marketRegime == MarketRegime.TRENDING || marketRegime == MarketRegime.EXPANDING) score += 5;
        return Math.min(25, score);
    }

    /**
     * Rewards a same-side breakout with 10, an opposite-side reversal with 5, and a same-side
     * expanding regime with 5. Reversal points go only to the side that does not match the bias.
     */
    private int contextScore(DirectionBias side,
                             DirectionBias directionBias,
                             boolean breakoutCandidate,
                             boolean reversalCandidate,
                             MarketRegime marketRegime) {
        int score = 0;
        if (breakoutCandidate && directionBias == side) score += 10;
        if (reversalCandidate && directionBias != side) score += 5;
        if (marketRegime == MarketRegime.EXPANDING && directionBias == side) score += 5;
        return Math.min(15, score);
    }

    /**
     * Returns 0 when anti-chop is disabled. Otherwise it adds 18 for a CHOPPY regime, 7 for a
     * range at or below the maximum, and 5 for volume under the minimum, so the largest possible
     * penalty is 30.
     */
    private int antiChopPenalty(MarketRegime marketRegime,
                                BigDecimal rangePct,
                                BigDecimal volumeRatio,
                                AgentConfig config) {
        // Disabling anti-chop removes only this penalty; the lowRange and other warnings are still
        // produced.
        if (!config.isAntiChopEnabled()) return 0;
        int penalty = 0;
        if (marketRegime == MarketRegime.CHOPPY) penalty += 18;
        if (rangePct.compareTo(BigDecimal.valueOf(config.getAntiChopMaxRangePct())) <= 0) penalty += 7;
        if (volumeRatio.compareTo(BigDecimal.valueOf(config.getAntiChopMinVolumeRatio())) < 0) penalty += 5;
        return Math.min(30, penalty);
    }

    /**
     * Three tiers around the configured minimum EMA spread. Example with a floor of 0.05: a spread
     * of 0.06 costs 0, 0.04 costs 8, and 0.02 costs 15 because it is below 0.025.
     */
    private int spreadPenalty(BigDecimal emaSpreadPct, AgentConfig config) {
        BigDecimal floor = BigDecimal.valueOf(config.getAntiChopMinEmaSpreadPct());
        if (emaSpreadPct.compareTo(floor) >= 0) return 0;
        // Half of the floor separates the 8-point tier from the 15-point tier.
        if (emaSpreadPct.compareTo(floor.multiply(new BigDecimal("0.50"))) < 0) return 15;
        return 8;
    }

    /**
     * Maps value/threshold linearly onto 0..maxPoints, capped at maxPoints once the ratio reaches
     * 1.
     */
    private int scaleByThreshold(BigDecimal value, BigDecimal threshold, int maxPoints) {
        // A zero or negative threshold grants full points, which also avoids dividing by zero.
        if (threshold.compareTo(BigDecimal.ZERO) <= 0) return maxPoints;
        BigDecimal ratio = value.divide(threshold, 4, RoundingMode.HALF_UP);
        if (ratio.compareTo(BigDecimal.ONE) >= 0) return maxPoints;
        // Rounds half-up to whole points; a negative value would yield negative points, but both
        // callers pass values that are not negative.
        return ratio.multiply(BigDecimal.valueOf(maxPoints))
                .setScale(0, RoundingMode.HALF_UP)
                .intValue();
    }

    /**
     * Returns a new map with keys such as "buy.rsi"; insertion order follows the source map's
     * iteration order.
     */
    private Map<String, Integer> prefix(String prefix, Map<String, Integer> values) {
        Map<String, Integer> prefixed = new LinkedHashMap<>();
        values.forEach((key, value) -> prefixed.put(prefix + "." + key, value));
        return prefixed;
    }

    /**
     * Builds human-readable warnings, each starting with a short tag such as "lowVolume:". quality
     * matches on the tag text.
     */
    private List<String> warnings(boolean lowRange,
                                  boolean lowSpread,
                                  boolean neutralRsi,
                                  boolean lowVolume,
                                  BigDecimal candleCompression,
                                  MarketRegime marketRegime) {
        List<String> warnings = new ArrayList<>();
        if (lowRange) warnings.add("lowRange: recent range is below configured anti-chop threshold");
        if (lowSpread) warnings.add("lowSpread: EMA spread is below configured anti-chop threshold");
        if (neutralRsi) warnings.add("neutralRsi: RSI is inside configured neutral band");
        // The exact substring "lowVolume" is relied on by quality.
        if (lowVolume) warnings.add("lowVolume: current volume is below average/threshold");
        if (candleCompression.compareTo(new BigDecimal("0.70")) < 0) {
            warnings.add("candleCompression: latest range is compressed versus recent average");
        }
        if (marketRegime == MarketRegime.UNKNOWN) {
            warnings.add("unknownRegime: context did not meet choppy/trending/expanding/reversing criteria");
        }
        return warnings;
    }

    /**
     * Compares the latest candle range to the average over the window. Example: ranges 2, 2, 2 and
     * 1 give an average of 1.75 and a ratio of 0.5714, which is below 0.70 and so compressed.
     */
    private BigDecimal candleCompression(List<MarketData> window) {
        if (window.size() < 2) return BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
        BigDecimal totalRange = BigDecimal.ZERO;
        for (MarketData candle : window) {
            totalRange = totalRange.add(candle.getHigh().subtract(candle.getLow()).abs());
        }
        // A zero average, from all-flat candles, makes ratio return 1.0000, so no compression
        // warning.
        BigDecimal averageRange = totalRange.divide(BigDecimal.valueOf(window.size()), 8, RoundingMode.HALF_UP);
        BigDecimal latestRange = window.get(window.size() - 1).getHigh().subtract(window.get(window.size() - 1).getLow()).abs();
        return ratio(latestRange, averageRange, 4);
    }

    /**
     * Volume-weighted average of the typical price (high+low+close)/3 over at least the last two
     * candles. Null volumes count as zero.
     */
    private BigDecimal vwap(List<MarketData> candles, int lookback) {
        // Clamps the lookback to at least 2 and to the list size, so a short history uses every
        // candle available.
        List<MarketData> window = candles.subList(Math.max(0, candles.size() - Math.max(2, lookback)), candles.size());
        BigDecimal volumeWeighted = BigDecimal.ZERO;
        BigDecimal volume = BigDecimal.ZERO;
        for (MarketData candle : window) {
            BigDecimal candleVolume = value(candle.getVolume());
            // Divides at scale 8 so the typical price keeps precision before weighting.
            BigDecimal typical = candle.getHigh()
                    .add(candle.getLow())
                    .add(candle.getClose())
                    .divide(new BigDecimal("3"), 8, RoundingMode.HALF_UP);
            volumeWeighted = volumeWeighted.add(typical.multiply(candleVolume));
            volume = volume.add(candleVolume);
        }
        // With no volume in the window, the VWAP falls back to the latest close. Then neither
        // closeAboveVwap nor closeBelowVwap can be true.
        if (volume.compareTo(BigDecimal.ZERO) <= 0) {
            return window.get(window.size() - 1).getClose().setScale(4, RoundingMode.HALF_UP);
        }
        return volumeWeighted.divide(volume, 8, RoundingMode.HALF_UP).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Average true range over at least the last two candles, where each true range is the largest
     * of high-low, |high - previous close| and |low - previous close|.
     */
    private BigDecimal atr(List<MarketData> candles, int lookback) {
        if (candles.size() < 2) return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        // Starts at index 1 or later so previous is always valid. Example: 10 candles with a
        // lookback of 5 start at index 5 and average the true ranges of candles 5..9.
        int start = Math.max(1, candles.size() - Math.max(2, lookback));
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (int index = start; index < candles.size(); index++) {
            MarketData current = candles.get(index);
            MarketData previous = candles.get(index - 1);
            BigDecimal highLow = current.getHigh().subtract(current.getLow()).abs();
            BigDecimal highClose = current.getHigh().subtract(previous.getClose()).abs();
            BigDecimal lowClose = current.getLow().subtract(previous.getClose()).abs();
            // Taking the largest of the three measures means gaps from the previous close count as
            // range.
            total = total.add(highLow.max(highClose).max(lowClose));
            count++;
        }
        return count == 0
                ? BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP)
                : total.divide(BigDecimal.valueOf(count), 8, RoundingMode.HALF_UP)
                .setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Median range percent of the candles before the latest one, using at least three of them.
     * Example: 10 candles with a lookback of 5 use indices 4..8.
     */
    private BigDecimal medianRangePct(List<MarketData> candles, int lookback) {
        // The latest candle is excluded so the ratio in expansionEdgeMetrics compares it against
        // earlier candles only.
        int endExclusive = Math.max(0, candles.size() - 1);
        int start = Math.max(0, endExclusive - Math.max(3, lookback));
        List<BigDecimal> ranges = new ArrayList<>();
        for (int index = start; index < endExclusive; index++) {
            MarketData candle = candles.get(index);
            ranges.add(candle.getHigh().subtract(candle.getLow())
                    .abs()
                    .divide(nonZero(candle.getClose()), 8, RoundingMode.HALF_UP)
                    .multiply(HUNDRED));
        }
        if (ranges.isEmpty()) return BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
        // Sorting a fresh list leaves the candle data untouched; an even count averages the two
        // middle values.
        ranges.sort(BigDecimal::compareTo);
        int middle = ranges.size() / 2;
        // Example: sorted ranges 0.2, 0.4, 0.6 and 0.8 give (0.4 + 0.6) / 2 = 0.5.
        BigDecimal median = ranges.size() % 2 == 0
                ? ranges.get(middle - 1).add(ranges.get(middle))
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP)
                : ranges.get(middle);
        return median.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * High and low of at least the two candles before the latest one. The latest candle's close is
     * then tested for a breakout against this range.
     */
    private MicroRange microRange(List<MarketData> candles, int lookback) {
        int latestIndex = candles.size() - 1;
        int start = Math.max(0, latestIndex - Math.max(2, lookback));
        // The end index is exclusive, so the latest candle never widens its own breakout range.
        List<MarketData> window = candles.subList(start, latestIndex);
        // Happens only with a single candle; the latest candle's own high and low are used, and
        // its close cannot break them.
        if (window.isEmpty()) {
            MarketData latest = candles.get(latestIndex);
            return new MicroRange(latest.getHigh(), latest.getLow());
        }
        BigDecimal high = window.stream()
                .map(MarketData::getHigh)
                .max(BigDecimal::compareTo)
                .orElse(candles.get(latestIndex).getHigh());
        BigDecimal low = window.stream()
                .map(MarketData::getLow)
                .min(BigDecimal::compareTo)
                .orElse(candles.get(latestIndex).getLow());
        return new MicroRange(high, low);
    }

    /**
     * Lists every failed expansion-edge check for one side, in a fixed order, followed by the
     * reward-risk estimator's warnings. These checks mirror the conditions in
     * expansionEdgeMetrics, so a new approval gate needs a matching reason here to be reported.
     */
    private String expansionEdgeReason(String side,
                                       MarketRegime marketRegime,
                                       EntryWindowState entryWindowState,
                                       boolean entryWindowValid,
                                       TrendStrengthClassification trendClassification,
                                       boolean vwapAligned,
                                       boolean emaAligned,
                                       boolean microBreakout,
                                       BigDecimal volumeRatio,
                                       double minVolumeRatio,
                                       BigDecimal costCoverageRatio,
                                       double minCostCoverageRatio,
                                       BigDecimal rangeExpansionRatio,
                                       BigDecimal rewardRisk,
                                       AgentConfig config,
                                       List<String> rewardRiskWarnings) {
        List<String> reasons = new ArrayList<>();
        if (marketRegime != MarketRegime.EXPANDING) {
            reasons.add("REGIME_NOT_EXPANDING");
        }
        if (!entryWindowValid) {
            reasons.add("ENTRY_WINDOW_NOT_EARLY");
        }
        if (trendClassification != TrendStrengthClassification.STRONG
                && trendClassification != TrendStrengthClassification.EXPLOSIVE) {
            reasons.add("TREND_NOT_STRONG");
        }
        if (!vwapAligned) {
            reasons.add("VWAP_NOT_ALIGNED");
        }
        if (!emaAligned) {
            reasons.add("EMA_NOT_ALIGNED");
        }
        if (!microBreakout) {
            reasons.add("MICRO_RANGE_NOT_BROKEN");
        }
        if (volumeRatio.compareTo(BigDecimal.valueOf(minVolumeRatio)) < 0) {
            reasons.add("VOLUME_BELOW_MIN");
        }
        if (rangeExpansionRatio.compareTo(new BigDecimal("0.9900")) < 0) {
            reasons.add("RANGE_NOT_EXPANDING");
        }
        if (costCoverageRatio.compareTo(BigDecimal.valueOf(minCostCoverageRatio)) < 0) {
            reasons.add("COST_COVERAGE_BELOW_MIN");
        }
        if (rewardRisk.compareTo(BigDecimal.valueOf(config.getExpansionEdgeMinRewardRisk())) < 0) {
            reasons.add("REWARD_RISK_BELOW_MIN");
        }
        // Estimator warnings are appended as they are, after the gate reasons.
        if (rewardRiskWarnings != null && !rewardRiskWarnings.isEmpty()) {
            reasons.addAll(rewardRiskWarnings);
        }
        // Produces strings such as "EXPANSION_EDGE_LONG_BLOCKED
        // REGIME_NOT_EXPANDING,VOLUME_BELOW_MIN". An empty reason list still yields the BLOCKED
        // prefix.
        return "EXPANSION_EDGE_" + side + "_BLOCKED " + String.join(",", reasons);
    }

    /**
     * The configured strong-volume multiplier is used as it is in SAFE mode and capped in the
     * looser modes. Example: 1.5 becomes 1.30 in NORMAL and 1.10 in AGGRESSIVE; 1.2 stays 1.2 in
     * NORMAL.
     */
    private BigDecimal expandingVolumeFloor(AgentConfig config, ExecutionMode mode) {
        BigDecimal configured = BigDecimal.valueOf(config.getStrongVolumeMultiplier());
        return switch (mode) {
            case SAFE -> configured;
            case NORMAL -> configured.min(new BigDecimal("1.30"));
            case AGGRESSIVE -> configured.min(new BigDecimal("1.10"));
        };
    }

    /**
     * Minimum EMA spread percent treated as a strong trend, lower in the looser modes. It drives
     * the trending flag, the quality spread points and the entryScore trend scaling.
     */
    private BigDecimal strongTrendSpreadPct(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.10");
            case NORMAL -> new BigDecimal("0.07");
            case AGGRESSIVE -> new BigDecimal("0.045");
        };
    }

    /**
     * Estimates move size in price points. It takes the larger of the range percent and the
     * absolute momentum percent, scales it by a factor from 0.55 to 1.0 driven by expansion
     * strength, and applies that to the price. Example: price 100, range 2%, momentum -3% and
     * expansion 0.5 give 100 × 3 × 0.775 / 100 = 2.325.
     */
    private BigDecimal expectedMovePoints(BigDecimal referencePrice,
                                          BigDecimal rangePct,
                                          BigDecimal recentMomentumPct,
                                          TrendStrength trendStrength) {
        // A null, zero or negative price yields a zero move rather than a negative one.
        BigDecimal price = referencePrice == null ? BigDecimal.ZERO : referencePrice.max(BigDecimal.ZERO);
        if (price.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        // Momentum is taken as an absolute value, so falling markets produce the same move size as
        // rising ones.
        BigDecimal structuralPct = value(rangePct).max(value(recentMomentumPct).abs());
        BigDecimal expansion = trendStrength == null || trendStrength.getExpansionStrength() == null
                ? BigDecimal.ZERO
                : trendStrength.getExpansionStrength().max(BigDecimal.ZERO).min(BigDecimal.ONE);
        // Expansion strength is clamped to 0..1 first, so the factor stays between 0.55 and 1.00.
        BigDecimal factor = new BigDecimal("0.55")
                .add(expansion.multiply(new BigDecimal("0.45")));
        return price.multiply(structuralPct)
                .multiply(factor)
                .divide(HUNDRED, 8, RoundingMode.HALF_UP)
                .max(BigDecimal.ZERO);
    }

    /**
     * Treats a null BigDecimal as zero for sums and comparisons.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns 1 at the requested scale when either side is null or the denominator is zero or
     * negative. Missing or empty baselines therefore read as "normal" rather than extreme.
     */
    private BigDecimal ratio(BigDecimal numerator, BigDecimal denominator, int scale) {
        if (denominator == null || denominator.compareTo(BigDecimal.ZERO) <= 0 || numerator == null) {
            return BigDecimal.ONE.setScale(scale, RoundingMode.HALF_UP);
        }
        return numerator.divide(denominator, scale, RoundingMode.HALF_UP);
    }

    /**
     * Replaces a null or zero divisor with 1, so a zero base price yields the raw difference
     * instead of an ArithmeticException; negative values pass through unchanged.
     */
    private BigDecimal nonZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : value;
    }

    /**
     * The score is already clamped to 0..100; the penalties are kept as positive amounts, while
     * the breakdown stores them negated.
     */
    private record EntryScore(int score,
                              int antiChopPenalty,
                              int spreadPenalty,
                              Map<String, Integer> breakdown) {
    }

    /**
     * Bounds of the candles preceding the latest one, used for micro-breakout tests.
     */
    private record MicroRange(BigDecimal high, BigDecimal low) {
    }

    /**
     * Carries the expansion-edge results into the final MarketContext builder; rewardRisk holds
     * the estimator's normalized value.
     */
    private record ExpansionEdgeMetrics(BigDecimal vwap,
                                        BigDecimal atrPoints,
                                        BigDecimal latestRangePct,
                                        BigDecimal medianRangePct,
                                        BigDecimal rangeExpansionRatio,
                                        BigDecimal microRangeHigh,
                                        BigDecimal microRangeLow,
                                        boolean closeAboveVwap,
                                        boolean closeBelowVwap,
                                        boolean bullishMicroBreakout,
                                        boolean bearishMicroBreakout,
                                        BigDecimal rewardRisk,
                                        boolean longPreCostCandidate,
                                        boolean shortPreCostCandidate,
                                        boolean longApproved,
                                        boolean shortApproved,
                                        String longReason,
                                        String shortReason) {
    }
}
