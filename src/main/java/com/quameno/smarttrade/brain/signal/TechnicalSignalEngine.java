/*
 * Turns one bar of indicator values (fast and slow EMA, RSI, volume and average volume) into a
 * Signal carrying a type, strength, confidence and reason. The single-argument generate applies
 * EMA-trend, RSI-band and volume rules directly, with an optional anti-chop score that either
 * blocks entry or trims confidence. The context-aware generate instead runs a funnel of gates:
 * regime, strategy profile, fee coverage, entry window, directional consensus and technical
 * agreement. It then lets DirectionalSignalPolicy approve the chosen side, and derives confidence
 * from the entry score. Both paths first reject input with any null indicator, and a null
 * MarketContext falls back to the plain path. Mode-dependent thresholds come from ExecutionMode,
 * treated as NORMAL when unset, and the only shared state is the config, logger and policy fixed
 * at construction.
 */
package com.quameno.smarttrade.brain.signal;

import com.quameno.smarttrade.brain.context.ConsensusDirection;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.brain.strategy.policy.DirectionalSignalDecision;
import com.quameno.smarttrade.brain.strategy.policy.DirectionalSignalPolicy;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.StrategyProfileResolver;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class TechnicalSignalEngine implements MarketAwareSignalEngine {
    /**
     * Base confidence for each strength; buildSignal may lower a directional value by the
     * anti-chop penalty, but never below zero.
     */
    private static final BigDecimal WEAK_CONFIDENCE = BigDecimal.valueOf(0.40);
    private static final BigDecimal MEDIUM_CONFIDENCE = BigDecimal.valueOf(0.70);
    private static final BigDecimal STRONG_CONFIDENCE = BigDecimal.valueOf(0.90);
    /**
     * Scale 2, so a NONE signal reports 0.00 rather than 0.
     */
    private static final BigDecimal NONE_CONFIDENCE = BigDecimal.ZERO.setScale(2);
    /**
     * In SAFE mode this ratio is both the soft-volume threshold and the weak-signal floor, so weak
     * SAFE signals need at least 0.85 of average volume.
     */
    private static final BigDecimal SAFE_SOFT_VOLUME_RATIO = BigDecimal.valueOf(0.85);
    /**
     * Compared against the relative EMA spread |fast - slow| / |slow|, so 0.001 means the EMAs are
     * 0.1% apart.
     */
    private static final BigDecimal SAFE_STRONG_TREND_SPREAD = BigDecimal.valueOf(0.001000);

    private final AgentConfig agentConfig;
    private final AgentLogger logger;
    private final DirectionalSignalPolicy directionalSignalPolicy;

    /**
     * A null config is replaced by the default before the policy is built, so the engine and the
     * policy always read the same config; the logger is stored as given and is called on every
     * path through generate.
     */
    public TechnicalSignalEngine(AgentConfig agentConfig, AgentLogger logger) {
        this.agentConfig = agentConfig == null ? AgentConfig.defaultConfig() : agentConfig;
        this.logger = logger;
        this.directionalSignalPolicy = new DirectionalSignalPolicy(this.agentConfig);
    }

    @Override
    public Signal generate(IndicatorResult indicatorResult) {
        Signal invalidSignal = validateIndicatorResult(indicatorResult);
        if (invalidSignal != null) {
            return invalidSignal;
        }

        // Equal EMAs leave both flags false, which the later branches treat as "trend not
        // established".
        boolean uptrend = indicatorResult.getEmaFast().compareTo(indicatorResult.getEmaSlow()) > 0;
        boolean downtrend = indicatorResult.getEmaFast().compareTo(indicatorResult.getEmaSlow()) < 0;
        boolean buyRsiOk = rsiInBand(indicatorResult.getRsi(), agentConfig.getLongRsiMin(), agentConfig.getLongRsiMax());
        boolean sellRsiOk = rsiInBand(indicatorResult.getRsi(), agentConfig.getShortRsiMin(), agentConfig.getShortRsiMax());
        BigDecimal volumeRatio = volumeRatio(indicatorResult);
        // A non-positive average volume makes volumeRatio return 1, which counts as confirmed
        // here.
        boolean volumeConfirmed = volumeRatio.compareTo(BigDecimal.ONE) >= 0;
        // Switching on a null enum throws NullPointerException, so an unset mode is mapped to
        // NORMAL before any threshold lookup.
        ExecutionMode mode = agentConfig.getExecutionMode() == null ? ExecutionMode.NORMAL : agentConfig.getExecutionMode();
        BigDecimal softVolumeRatio = softVolumeRatio(mode);
        BigDecimal strongTrendSpread = strongTrendSpread(mode);
        boolean softVolumeConfirmed = volumeRatio.compareTo(softVolumeRatio) >= 0;
        // Compares raw volume against average times the multiplier, e.g. average 1000 and
        // multiplier 1.5 need volume above 1500; with a zero average, any positive volume counts
        // as strong.
        boolean strongVolume = indicatorResult.getVolume()
                .compareTo(indicatorResult.getAvgVolume().multiply(BigDecimal.valueOf(agentConfig.getStrongVolumeMultiplier()))) > 0;
        BigDecimal trendSpread = emaSpread(indicatorResult);
        // A clear score has no flags set, so when anti-chop is disabled no entry is blocked and no
        // confidence is penalized.
        AntiChopScore antiChopScore = AntiChopScore.clear();

        if (agentConfig.isAntiChopEnabled()) {
            antiChopScore = scoreMarketRegime(indicatorResult, volumeRatio, trendSpread);
            logger.infoEvent(
                    "brain.signal",
                    "MARKET_REGIME_CLASSIFIED",
                    null,
                    antiChopLogData(antiChopScore, volumeRatio, trendSpread, indicatorResult));

            // Blocks once the flag count reaches the configured block score, which
            // antiChopBlockScore keeps at 1 or more.
            if (antiChopScore.blocksEntry(antiChopBlockScore())) {
                logger.warnEvent(
                        "brain.signal",
                        "TRADE_BLOCKED_CHOPPY_MARKET",
                        null,
                        antiChopLogData(antiChopScore, volumeRatio, trendSpread, indicatorResult));
                // Uses the four-argument buildSignal, so this NONE result carries no anti-chop
                // penalty text.
                return buildSignal(SignalType.NONE,
                        SignalStrength.WEAK,
                        "No signal: marketRegime=CHOPPY; antiChopScore=" + antiChopScore.score() + "; " + antiChopScore.reason(),
                        indicatorResult);
            }
        }
        // Example in NORMAL mode: fast 100.08 and slow 100 give a spread of 0.000800, at least
        // 0.000700, so the trend is strong.
        boolean strongTrend = trendSpread.compareTo(strongTrendSpread) >= 0;
        // Computed up front but only consulted after both full-strength branches have failed.
        boolean weakSignalsAllowed = weakSignalsAllowed(mode, strongTrend, volumeRatio);

        // A full BUY needs an uptrend, RSI in the long band, and either volume at or above average
        // or soft volume under a strong trend; e.g. NORMAL with ratio 0.80 and a strong trend
        // gives a MEDIUM BUY with the soft-confirmation reason.
        if (uptrend && buyRsiOk && (volumeConfirmed || (softVolumeConfirmed && strongTrend))) {
            return buildSignal(
                    SignalType.BUY,
                    strongVolume ? SignalStrength.STRONG : SignalStrength.MEDIUM,
                    strongVolume
                            ? "BUY: fast EMA above slow EMA, RSI in long band, strong volume confirmation"
                            : (volumeConfirmed ? "BUY: fast EMA above slow EMA, RSI in long band, volume confirmed"
                            : "BUY: fast EMA above slow EMA, RSI in long band, soft volume confirmation under strong trend"),
                    indicatorResult,
                    antiChopScore
            );
        }

        // Mirror of the BUY rule; uptrend and downtrend cannot both hold, so the BUY-first order
        // never hides a SELL.
        if (downtrend && sellRsiOk && (volumeConfirmed || (softVolumeConfirmed && strongTrend))) {
            return buildSignal(
                    SignalType.SELL,
                    strongVolume ? SignalStrength.STRONG : SignalStrength.MEDIUM,
                    strongVolume
                            ? "SELL: fast EMA below slow EMA, RSI in short band, strong volume confirmation"
                            : (volumeConfirmed ? "SELL: fast EMA below slow EMA, RSI in short band, volume confirmed"
                            : "SELL: fast EMA below slow EMA, RSI in short band, soft volume confirmation under strong trend"),
                    indicatorResult,
                    antiChopScore
            );
        }

        // Picks the RSI band matching the trend direction; with no trend the result is false.
        boolean directionalRsiAligned = uptrend ? buyRsiOk : downtrend && sellRsiOk;
        // A WEAK signal covers trend and RSI agreement when volume sits between the mode's weak
        // floor and the soft threshold; e.g. NORMAL with ratio 0.60 qualifies only if weak signals
        // are enabled or the trend is strong.
        if (weakSignalsAllowed && (uptrend || downtrend) && directionalRsiAligned) {
            SignalType weakType = uptrend ? SignalType.BUY : SignalType.SELL;
            return buildSignal(
                    weakType,
                    SignalStrength.WEAK,
                    "Weak signal: trend and RSI aligned but only partial volume confirmation is available",
                    indicatorResult,
                    antiChopScore
            );
        }

        // Collects every failed condition so that the logged reason explains all the causes of
        // rejection, not only the first.
        StringBuilder rejectionReason = new StringBuilder("No signal: ");
        if (!uptrend && !downtrend) {
            rejectionReason.append("trend not established; ");
        } else {
            boolean rsiAligned = uptrend ? buyRsiOk : sellRsiOk;
            if (!rsiAligned) {
                rejectionReason.append("RSI not aligned with trend; ");
            }
        }
        // Volume below the soft threshold is reported separately from volume between the soft
        // threshold and the average.
        if (!softVolumeConfirmed) {
            rejectionReason.append("volume below adaptive threshold; ");
        } else if (!volumeConfirmed) {
            rejectionReason.append("volume below average and strong-trend override not available; ");
        }
        if ((uptrend || downtrend) && directionalRsiAligned && !weakSignalsAllowed) {
            rejectionReason.append("weak signals disabled for current setup; ");
        }
        // Guarantees the reason always names a cause, even when none of the specific checks
        // appended text.
        if ("No signal: ".contentEquals(rejectionReason)) {
            rejectionReason.append("entry filters did not align;");
        }

        // trim drops the trailing space left after the last "; " separator.
        String reason = rejectionReason.toString().trim();
        logger.info("Signal rejected reason={}", reason);
        return buildSignal(SignalType.NONE, SignalStrength.WEAK, reason, indicatorResult);
    }

    @Override
    public Signal generate(IndicatorResult indicatorResult, MarketContext marketContext) {
        // Validation runs before the null-context fallback, so the fallback path validates the
        // same input a second time.
        Signal invalidSignal = validateIndicatorResult(indicatorResult);
        if (invalidSignal != null) {
            return invalidSignal;
        }
        if (marketContext == null) {
            return generate(indicatorResult);
        }
        ExecutionMode mode = agentConfig.getExecutionMode() == null ? ExecutionMode.NORMAL : agentConfig.getExecutionMode();
        // Both sides are scored, but the decision keeps only the side picked by consensus and
        // technicals, or NONE with the score used for logging.
        EntryDecision decision = entryDecision(marketContext, mode, indicatorResult);
        // LinkedHashMap keeps the log fields in the order they are put.
        Map<String, Object> scoreLog = new LinkedHashMap<>();
        scoreLog.put("selectedSide", decision.signalType());
        scoreLog.put("selectedScore", decision.score());
        scoreLog.put("buyEntryScore", marketContext.getBuyEntryScore());
        scoreLog.put("sellEntryScore", marketContext.getSellEntryScore());
        scoreLog.put("marketRegime", marketContext.getMarketRegime());
        scoreLog.put("directionBias", marketContext.getDirectionBias());
        scoreLog.put("antiChopPenalty", marketContext.getAntiChopPenalty());
        scoreLog.put("spreadPenalty", marketContext.getSpreadPenalty());
        scoreLog.put("trendClassification", marketContext.getTrendClassification());
        // Trend strength may be absent, so its score is logged as null instead of dereferencing
        // it.
        scoreLog.put("trendStrength", marketContext.getTrendStrength() == null ? null : marketContext.getTrendStrength().getScore());
        scoreLog.put("directionalConsensus", marketContext.getDirectionalConsensus());
        scoreLog.put("entryWindowAge", marketContext.getEntryWindowAge());
        scoreLog.put("entryWindowState", marketContext.getEntryWindowState());
        scoreLog.put("expectedMovePoints", marketContext.getExpectedMovePoints());
        scoreLog.put("estimatedTradingCost", marketContext.getEstimatedTradingCost());
        scoreLog.put("costCoverageRatio", marketContext.getCostCoverageRatio());
        scoreLog.put("feeAwareApproved", marketContext.isFeeAwareApproved());
        scoreLog.put("feeAwareRejectionReason", marketContext.getFeeAwareRejectionReason());
        scoreLog.put("scoreBreakdown", marketContext.getScoreBreakdown());
        scoreLog.put("recommendedInitialFraction", decision.recommendedInitialFraction());
        scoreLog.put("policyReason", decision.policyReason());
        logger.infoEvent("brain.signal", "ENTRY_SCORE_CLASSIFIED", null, scoreLog);
        // The full reason string is built for allowed and blocked decisions alike, and is only
        // logged separately for rejections.
        String reason = reasonFromScore(decision, marketContext, mode);
        if (decision.signalType() == SignalType.NONE) {
            logger.info("Signal rejected reason={}", reason);
        }
        // Confidence comes from the entry score, not from strength, and this path never applies
        // the anti-chop penalty.
        return buildSignalWithConfidence(
                decision.signalType(),
                decision.strength(),
                decision.confidence(),
                decision.recommendedInitialFraction(),
                reason,
                indicatorResult);
    }

    /**
     * The switch has no default, so adding an ExecutionMode constant forces a threshold to be
     * chosen here before the code compiles.
     */
    private BigDecimal softVolumeRatio(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> SAFE_SOFT_VOLUME_RATIO;
            case NORMAL -> BigDecimal.valueOf(0.70);
            case AGGRESSIVE -> BigDecimal.valueOf(0.50);
        };
    }

    /**
     * Thresholds fall from SAFE to AGGRESSIVE, so riskier modes call a smaller EMA separation
     * strong.
     */
    private BigDecimal strongTrendSpread(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> SAFE_STRONG_TREND_SPREAD;
            case NORMAL -> BigDecimal.valueOf(0.000700);
            case AGGRESSIVE -> BigDecimal.valueOf(0.000450);
        };
    }

    /**
     * The volume floor is checked first and overrides everything else; above it, any one of the
     * weak-signal flag, a strong trend or AGGRESSIVE mode allows the signal. E.g. AGGRESSIVE with
     * ratio 0.40 passes even with weak signals disabled, while NORMAL with ratio 0.45 never
     * passes.
     */
    private boolean weakSignalsAllowed(ExecutionMode mode, boolean strongTrend, BigDecimal volumeRatio) {
        BigDecimal floor = switch (mode) {
            case SAFE -> SAFE_SOFT_VOLUME_RATIO;
            case NORMAL -> BigDecimal.valueOf(0.50);
            case AGGRESSIVE -> BigDecimal.valueOf(0.35);
        };
        if (volumeRatio.compareTo(floor) < 0) {
            return false;
        }
        return agentConfig.isWeakSignalEnabled() || strongTrend || mode == ExecutionMode.AGGRESSIVE;
    }

    /**
     * Inclusive at both ends; if min exceeds max, no RSI value can match.
     */
    private boolean rsiInBand(BigDecimal rsi, double min, double max) {
        return rsi.compareTo(BigDecimal.valueOf(min)) >= 0 && rsi.compareTo(BigDecimal.valueOf(max)) <= 0;
    }

    /**
     * Divides to four decimals with half-up rounding, e.g. 850 / 1000 gives 0.8500; a non-positive
     * average returns 1 to avoid dividing by zero.
     */
    private BigDecimal volumeRatio(IndicatorResult indicatorResult) {
        if (indicatorResult.getAvgVolume().compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ONE;
        }
        return indicatorResult.getVolume().divide(indicatorResult.getAvgVolume(), 4, RoundingMode.HALF_UP);
    }

    /**
     * The policy is consulted only once the funnel has picked a side. A policy block keeps the
     * funnel's score with the policy's reason, and an approval takes strength, fraction and reason
     * from the policy.
     */
    private EntryDecision entryDecision(MarketContext marketContext, ExecutionMode mode, IndicatorResult indicatorResult) {
        EntryDecision funnelDecision = preSignalFunnelDecision(marketContext, mode, indicatorResult);
        if (funnelDecision.signalType() == SignalType.NONE) {
            return funnelDecision;
        }
        SignalType side = funnelDecision.signalType();
        DirectionalSignalDecision policyDecision = directionalSignalPolicy.evaluate(
                side,
                mode,
                marketContext,
                scoreForSide(marketContext, side),
                indicatorResult);
        if (!policyDecision.allowed()) {
            return blockedDecision(funnelDecision.score(), policyDecision.reason());
        }
        return entryDecision(side, funnelDecision.score(), policyDecision);
    }

    /**
     * Gates run in a fixed order and the first failure decides the reason; blocked results carry
     * the better of the two side scores until consensus picks a side, and that side's score
     * afterwards.
     */
    private EntryDecision preSignalFunnelDecision(
            MarketContext marketContext,
            ExecutionMode mode,
            IndicatorResult indicatorResult) {
        if (!marketContextApproved(marketContext)) {
            return blockedDecision(
                    bestScore(marketContext),
                    "FUNNEL_BLOCKED_MARKET_CONTEXT regime=" + marketContext.getMarketRegime()
                            + " trendClassification=" + marketContext.getTrendClassification());
        }
        String profileBlockReason = profileBlockReason(marketContext);
        if (profileBlockReason != null) {
            return blockedDecision(
                    bestScore(marketContext),
                    profileBlockReason);
        }
        if (!costPaid(marketContext)) {
            return blockedDecision(
                    bestScore(marketContext),
                    "FUNNEL_BLOCKED_COST expectedMovePoints=" + marketContext.getExpectedMovePoints()
                            + " estimatedTradingCost=" + marketContext.getEstimatedTradingCost()
                            + " costCoverageRatio=" + marketContext.getCostCoverageRatio()
                            + " feeAwareApproved=" + marketContext.isFeeAwareApproved()
                            + " reason=" + marketContext.getFeeAwareRejectionReason());
        }
        if (!entryWindowValid(marketContext)) {
            return blockedDecision(
                    bestScore(marketContext),
                    "FUNNEL_BLOCKED_ENTRY_WINDOW state=" + marketContext.getEntryWindowState()
                            + " age=" + marketContext.getEntryWindowAge()
                            + " trendClassification=" + marketContext.getTrendClassification()
                            + " costCoverageRatio=" + marketContext.getCostCoverageRatio());
        }

        // A missing consensus counts as NEUTRAL, which blocks entry below.
        ConsensusDirection consensus = marketContext.getDirectionalConsensus() == null
                ? ConsensusDirection.NEUTRAL
                : marketContext.getDirectionalConsensus().getDirection();
        SignalType consensusSide = switch (consensus) {
            case BUY -> SignalType.BUY;
            case SELL -> SignalType.SELL;
            case CONFLICT, NEUTRAL -> SignalType.NONE;
        };
        if (consensusSide == SignalType.NONE) {
            return blockedDecision(bestScore(marketContext),
                    "FUNNEL_BLOCKED_CONSENSUS direction=" + consensus);
        }

        // Re-derives the EMA, RSI and volume entry without the anti-chop check, so only
        // directional agreement with consensus is tested here.
        TechnicalEntry technicalEntry = technicalEntry(indicatorResult, mode);
        if (technicalEntry.side() == SignalType.NONE) {
            return blockedDecision(scoreForSide(marketContext, consensusSide),
                    "FUNNEL_BLOCKED_TECHNICAL_SIGNAL " + technicalEntry.reason());
        }
        if (technicalEntry.side() != consensusSide) {
            return blockedDecision(
                    scoreForSide(marketContext, consensusSide),
                    "FUNNEL_BLOCKED_DIRECTION_MISMATCH consensus=" + consensusSide
                            + " technical=" + technicalEntry.side()
                            + " technicalReason=" + technicalEntry.reason());
        }

        // The zero fraction and technical strength are placeholders; entryDecision replaces both
        // with the policy's values when the policy allows the side.
        return new EntryDecision(
                consensusSide,
                technicalEntry.strength(),
                scoreForSide(marketContext, consensusSide),
                confidenceFromEntryScore(scoreForSide(marketContext, consensusSide)),
                BigDecimal.ZERO,
                "FUNNEL_ALLOWED side=" + consensusSide
                        + " technicalReason=" + technicalEntry.reason());
    }

    /**
     * Only EXPANDING or TRENDING regimes pass; a null regime fails.
     */
    private boolean marketContextApproved(MarketContext marketContext) {
        if (marketContext == null || marketContext.getMarketRegime() == null) {
            return false;
        }
        return marketContext.getMarketRegime() == MarketRegime.EXPANDING
                || marketContext.getMarketRegime() == MarketRegime.TRENDING;
    }

    /**
     * A null return means no block, whether the gate is off or the resolver finds no reason.
     */
    private String profileBlockReason(MarketContext marketContext) {
        if (!agentConfig.isStrategyProfileGateEnabled()) {
            return null;
        }
        return StrategyProfileResolver.profileBlockReason(agentConfig, marketContext);
    }

    /**
     * Cost is enforced only in ENFORCE mode. Coverage must reach the larger of the two configured
     * minimums, e.g. minimums 1.5 and 2.0 need 2.0, so 1.8 fails; a null coverage counts as zero.
     */
    private boolean costPaid(MarketContext marketContext) {
        if (feeAwareMode() != FeeAwareFilterMode.ENFORCE) {
            return true;
        }
        if (!marketContext.isFeeAwareApproved()) {
            return false;
        }
        BigDecimal coverage = marketContext.getCostCoverageRatio() == null ? BigDecimal.ZERO : marketContext.getCostCoverageRatio();
        BigDecimal requiredCoverage = BigDecimal.valueOf(agentConfig.getMinCostCoverageRatio())
                .max(BigDecimal.valueOf(agentConfig.getMinExpectedMoveCostMultiplier()));
        return coverage.compareTo(requiredCoverage) >= 0;
    }

    /**
     * An explicit mode other than OFF wins; otherwise the boolean flag maps to ENFORCE or OFF, so
     * OFF with the flag set still enforces.
     */
    private FeeAwareFilterMode feeAwareMode() {
        if (agentConfig.getFeeAwareFilterMode() != null && agentConfig.getFeeAwareFilterMode() != FeeAwareFilterMode.OFF) {
            return agentConfig.getFeeAwareFilterMode();
        }
        return agentConfig.isFeeAwareFilterEnabled() ? FeeAwareFilterMode.ENFORCE : FeeAwareFilterMode.OFF;
    }

    /**
     * EARLY_VALID always passes, and any state other than EARLY_VALID or DEGRADING (including
     * null) fails. DEGRADING passes only for an EXPLOSIVE trend with coverage of at least 1.5
     * times the cost minimum, e.g. 3.00 when that minimum is 2.0.
     */
    private boolean entryWindowValid(MarketContext marketContext) {
        EntryWindowState state = marketContext.getEntryWindowState();
        if (state == EntryWindowState.EARLY_VALID) {
            return true;
        }
        if (state != EntryWindowState.DEGRADING) {
            return false;
        }
        BigDecimal coverage = marketContext.getCostCoverageRatio() == null ? BigDecimal.ZERO : marketContext.getCostCoverageRatio();
        BigDecimal degradingCoverage = BigDecimal.valueOf(agentConfig.getMinCostCoverageRatio())
                .max(BigDecimal.valueOf(agentConfig.getMinExpectedMoveCostMultiplier()))
                .multiply(new BigDecimal("1.50"));
        return marketContext.getTrendClassification() == TrendStrengthClassification.EXPLOSIVE
                && coverage.compareTo(degradingCoverage) >= 0;
    }

    /**
     * Applies the same rules and thresholds as the single-argument generate, but returns short
     * reason codes; the two must change together to keep both paths consistent.
     */
    private TechnicalEntry technicalEntry(IndicatorResult indicatorResult, ExecutionMode mode) {
        boolean uptrend = indicatorResult.getEmaFast().compareTo(indicatorResult.getEmaSlow()) > 0;
        boolean downtrend = indicatorResult.getEmaFast().compareTo(indicatorResult.getEmaSlow()) < 0;
        boolean buyRsiOk = rsiInBand(indicatorResult.getRsi(), agentConfig.getLongRsiMin(), agentConfig.getLongRsiMax());
        boolean sellRsiOk = rsiInBand(indicatorResult.getRsi(), agentConfig.getShortRsiMin(), agentConfig.getShortRsiMax());
        BigDecimal volumeRatio = volumeRatio(indicatorResult);
        boolean volumeConfirmed = volumeRatio.compareTo(BigDecimal.ONE) >= 0;
        BigDecimal trendSpread = emaSpread(indicatorResult);
        boolean strongTrend = trendSpread.compareTo(strongTrendSpread(mode)) >= 0;
        boolean softVolumeConfirmed = volumeRatio.compareTo(softVolumeRatio(mode)) >= 0;
        boolean strongVolume = indicatorResult.getVolume()
                .compareTo(indicatorResult.getAvgVolume().multiply(BigDecimal.valueOf(agentConfig.getStrongVolumeMultiplier()))) > 0;

        if (uptrend && buyRsiOk && (volumeConfirmed || (softVolumeConfirmed && strongTrend))) {
            return new TechnicalEntry(
                    SignalType.BUY,
                    strongVolume ? SignalStrength.STRONG : SignalStrength.MEDIUM,
                    "EMA_FAST_ABOVE_SLOW RSI_LONG_BAND VOLUME_OK volumeRatio=" + volumeRatio);
        }
        if (downtrend && sellRsiOk && (volumeConfirmed || (softVolumeConfirmed && strongTrend))) {
            return new TechnicalEntry(
                    SignalType.SELL,
                    strongVolume ? SignalStrength.STRONG : SignalStrength.MEDIUM,
                    "EMA_FAST_BELOW_SLOW RSI_SHORT_BAND VOLUME_OK volumeRatio=" + volumeRatio);
        }
        // As in generate, a flat trend leaves this false, so the weak branch below cannot fire
        // without a direction.
        boolean directionalRsiAligned = uptrend ? buyRsiOk : downtrend && sellRsiOk;
        if (weakSignalsAllowed(mode, strongTrend, volumeRatio) && (uptrend || downtrend) && directionalRsiAligned) {
            SignalType side = uptrend ? SignalType.BUY : SignalType.SELL;
            return new TechnicalEntry(
                    side,
                    SignalStrength.WEAK,
                    "EMA_RSI_ALIGNED_PARTIAL_VOLUME side=" + side + " volumeRatio=" + volumeRatio);
        }
        // Lists every input flag so that a technical block in the funnel log shows which condition
        // failed.
        return new TechnicalEntry(
                SignalType.NONE,
                SignalStrength.WEAK,
                "technical filters did not align: uptrend=" + uptrend
                        + " downtrend=" + downtrend
                        + " buyRsiOk=" + buyRsiOk
                        + " sellRsiOk=" + sellRsiOk
                        + " volumeRatio=" + volumeRatio
                        + " softVolumeRatio=" + softVolumeRatio(mode));
    }

    /**
     * Used before a side is known, so blocked decisions still log a meaningful score.
     */
    private int bestScore(MarketContext marketContext) {
        return Math.max(marketContext.getBuyEntryScore(), marketContext.getSellEntryScore());
    }

    /**
     * Any side other than BUY, including NONE, reads the sell score.
     */
    private int scoreForSide(MarketContext marketContext, SignalType side) {
        return side == SignalType.BUY ? marketContext.getBuyEntryScore() : marketContext.getSellEntryScore();
    }

    /**
     * Confidence is rederived from the score; strength, fraction and reason come from the policy
     * decision.
     */
    private EntryDecision entryDecision(SignalType side, int score, DirectionalSignalDecision decision) {
        return new EntryDecision(
                side,
                decision.strength(),
                score,
                confidenceFromEntryScore(score),
                decision.recommendedInitialFraction(),
                decision.reason());
    }

    /**
     * A blocked decision keeps its score for labelling and logging, but always reports 0.00
     * confidence and a zero fraction.
     */
    private EntryDecision blockedDecision(int score, String reason) {
        return new EntryDecision(
                SignalType.NONE,
                SignalStrength.WEAK,
                score,
                NONE_CONFIDENCE,
                BigDecimal.ZERO,
                reason);
    }

    /**
     * Clamps to 0..100 and divides to two decimals: 85 gives 0.85, 130 gives 1.00 and -5 gives
     * 0.00.
     */
    private BigDecimal confidenceFromEntryScore(int score) {
        return BigDecimal.valueOf(Math.max(0, Math.min(100, score)))
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
    }

    /**
     * The label is derived from the score even when the decision is NONE, so a blocked entry can
     * still read label=STRONG.
     */
    private String reasonFromScore(EntryDecision decision, MarketContext marketContext, ExecutionMode mode) {
        String label = scoreLabel(decision.score());
        String prefix = decision.signalType() == SignalType.NONE ? "No signal" : decision.signalType().name();
        StringBuilder reason = new StringBuilder(prefix)
                .append(": entryScore=").append(decision.score())
                .append(" label=").append(label)
                .append(" mode=").append(mode)
                .append(" regime=").append(marketContext.getMarketRegime())
                .append(" bias=").append(marketContext.getDirectionBias())
                .append(" buyEntryScore=").append(marketContext.getBuyEntryScore())
                .append(" sellEntryScore=").append(marketContext.getSellEntryScore())
                .append(" antiChopPenalty=").append(marketContext.getAntiChopPenalty())
                .append(" spreadPenalty=").append(marketContext.getSpreadPenalty())
                .append(" trendClassification=").append(marketContext.getTrendClassification())
                .append(" trendStrength=").append(marketContext.getTrendStrength() == null ? null : marketContext.getTrendStrength().getScore())
                .append(" directionalConsensus=").append(marketContext.getDirectionalConsensus())
                .append(" entryWindowAge=").append(marketContext.getEntryWindowAge())
                .append(" entryWindowState=").append(marketContext.getEntryWindowState())
                .append(" expectedMovePoints=").append(marketContext.getExpectedMovePoints())
                .append(" estimatedTradingCost=").append(marketContext.getEstimatedTradingCost())
                .append(" costCoverageRatio=").append(marketContext.getCostCoverageRatio())
                .append(" feeAwareApproved=").append(marketContext.isFeeAwareApproved())
                .append(" recommendedInitialFraction=").append(decision.recommendedInitialFraction())
                .append(" policyReason=").append(decision.policyReason())
                .append(" scoreBreakdown=").append(marketContext.getScoreBreakdown());
        // Warnings are appended last so the structured fields keep a stable order ahead of them.
        reason.append(" warnings=").append(marketContext.getWarnings());
        return reason.toString();
    }

    /**
     * Bands: below 40 NONE, 40 to 59 OBSERVE, 60 to 74 MEDIUM, 75 to 89 STRONG, 90 and above
     * VERY_STRONG; the label only annotates the reason and never changes the signal type.
     */
    private String scoreLabel(int score) {
        if (score < 40) {
            return "NONE";
        }
        if (score < 60) {
            return "OBSERVE";
        }
        if (score < 75) {
            return "MEDIUM";
        }
        if (score < 90) {
            return "STRONG";
        }
        return "VERY_STRONG";
    }

    /**
     * Relative EMA separation to six decimals, e.g. fast 101 and slow 100 give 0.010000; a zero
     * slow EMA divides by 1, yielding the absolute difference instead.
     */
    private BigDecimal emaSpread(IndicatorResult indicatorResult) {
        BigDecimal denominator = indicatorResult.getEmaSlow().abs().compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ONE
                : indicatorResult.getEmaSlow().abs();
        return indicatorResult.getEmaFast().subtract(indicatorResult.getEmaSlow())
                .abs()
                .divide(denominator, 6, RoundingMode.HALF_UP);
    }

    private AntiChopScore scoreMarketRegime(IndicatorResult indicatorResult,
                                            BigDecimal volumeRatio,
                                            BigDecimal trendSpread) {
        // The config value is a percentage, and movePointLeft(2) turns it into a fraction, e.g.
        // 0.05 becomes 0.0005 to match emaSpread.
        boolean lowSpread = trendSpread.compareTo(
                BigDecimal.valueOf(agentConfig.getAntiChopMinEmaSpreadPct()).movePointLeft(2)) < 0;
        // Inclusive RSI band; a reading inside it counts as directionless.
        boolean neutralRsi = indicatorResult.getRsi().compareTo(BigDecimal.valueOf(agentConfig.getAntiChopRsiLow())) >= 0
                && indicatorResult.getRsi().compareTo(BigDecimal.valueOf(agentConfig.getAntiChopRsiHigh())) <= 0;
        boolean lowVolume = volumeRatio.compareTo(BigDecimal.valueOf(agentConfig.getAntiChopMinVolumeRatio())) < 0;
        // Always false, so this flag never contributes to blocking or penalties.
        boolean narrowRange = false;
        return new AntiChopScore(lowSpread, neutralRsi, lowVolume, narrowRange);
    }

    /**
     * Logs the flags behind the anti-chop score next to their raw inputs for both the
     * classification and block events.
     */
    private Map<String, Object> antiChopLogData(AntiChopScore antiChopScore,
                                                BigDecimal volumeRatio,
                                                BigDecimal trendSpread,
                                                IndicatorResult indicatorResult) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("marketRegime", antiChopScore.regime(antiChopBlockScore()));
        data.put("antiChopScore", antiChopScore.score());
        data.put("antiChopBlockScore", antiChopBlockScore());
        data.put("lowSpread", antiChopScore.lowSpread());
        data.put("neutralRsi", antiChopScore.neutralRsi());
        data.put("lowVolume", antiChopScore.lowVolume());
        data.put("narrowRange", antiChopScore.narrowRange());
        data.put("narrowRangeAvailable", false);
        data.put("volumeRatio", volumeRatio);
        // Multiplied back to a percentage so the logged value matches the units of the config
        // threshold.
        data.put("emaSpreadPct", trendSpread.multiply(new BigDecimal("100")));
        data.put("rsi", indicatorResult.getRsi());
        data.put("reason", antiChopScore.reason());
        return data;
    }

    private Signal buildSignal(SignalType signalType,
                               SignalStrength strength,
                               String reason,
                               IndicatorResult indicatorResult) {
        // The clear score makes this overload skip the anti-chop penalty entirely.
        return buildSignal(signalType, strength, reason, indicatorResult, AntiChopScore.clear());
    }

    /**
     * Starts from the strength-based confidence and, for BUY or SELL with at least one anti-chop
     * flag, subtracts the clamped penalty, floors it at zero and rescales to two decimals; e.g.
     * MEDIUM 0.70 with penalty 0.15 gives 0.55.
     */
    private Signal buildSignal(SignalType signalType,
                               SignalStrength strength,
                               String reason,
                               IndicatorResult indicatorResult,
                               AntiChopScore antiChopScore) {
        BigDecimal confidence = confidenceFor(signalType, strength);
        String finalReason = reason;
        if (signalType != SignalType.NONE && antiChopScore.penalizesConfidence()) {
            BigDecimal confidencePenalty = antiChopConfidencePenalty();
            confidence = confidence.subtract(confidencePenalty)
                    .max(BigDecimal.ZERO)
                    .setScale(2, RoundingMode.HALF_UP);
            finalReason = reason
                    + "; antiChopScore=" + antiChopScore.score()
                    + " confidencePenalty=" + confidencePenalty
                    + " (" + antiChopScore.reason() + ")";
            logger.infoEvent(
                    "brain.signal",
                    "ANTI_CHOP_CONFIDENCE_PENALTY_APPLIED",
                    null,
                    Map.of(
                            "antiChopScore", antiChopScore.score(),
                            "confidencePenalty", confidencePenalty,
                            "lowSpread", antiChopScore.lowSpread(),
                            "neutralRsi", antiChopScore.neutralRsi(),
                            "lowVolume", antiChopScore.lowVolume(),
                            "narrowRange", antiChopScore.narrowRange(),
                            "narrowRangeAvailable", false,
                            "reason", antiChopScore.reason()));
        }
        // The signal takes the indicator timestamp, not the current time, so it stays tied to the
        // bar that produced it.
        Signal signal = Signal.builder()
                .signalType(signalType)
                .strength(strength)
                .confidence(confidence)
                .reason(finalReason)
                .timestamp(indicatorResult.getTimestamp())
                .build();
        logger.info("Signal generated type={} strength={} reason={}", signal.getSignalType(), signal.getStrength(), signal.getReason());
        return signal;
    }

    /**
     * Unlike buildSignal, this overload takes confidence as given and also sets the recommended
     * initial fraction.
     */
    private Signal buildSignalWithConfidence(SignalType signalType,
                                             SignalStrength strength,
                                             BigDecimal confidence,
                                             BigDecimal recommendedInitialFraction,
                                             String reason,
                                             IndicatorResult indicatorResult) {
        Signal signal = Signal.builder()
                .signalType(signalType)
                .strength(strength)
                .confidence(confidence)
                .recommendedInitialFraction(recommendedInitialFraction)
                .reason(reason)
                .timestamp(indicatorResult.getTimestamp())
                .build();
        logger.info("Signal generated type={} strength={} reason={}", signal.getSignalType(), signal.getStrength(), signal.getReason());
        return signal;
    }

    /**
     * Never below 1, so a zero score can never block; with a value of 1, one flag blocks before
     * the penalty can apply.
     */
    private int antiChopBlockScore() {
        return Math.max(1, agentConfig.getAntiChopBlockScore());
    }

    /**
     * Clamped to 0..1 at two decimals, e.g. 1.7 becomes 1.00 and -0.2 becomes 0.00.
     */
    private BigDecimal antiChopConfidencePenalty() {
        BigDecimal penalty = BigDecimal.valueOf(agentConfig.getAntiChopConfidencePenalty());
        if (penalty.compareTo(BigDecimal.ZERO) < 0) {
            return BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        if (penalty.compareTo(BigDecimal.ONE) > 0) {
            return BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
        }
        return penalty.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Returns null when every required value is present, which both generate methods read as
     * permission to continue; a null input is stamped with the current time because it has no
     * timestamp.
     */
    private Signal validateIndicatorResult(IndicatorResult indicatorResult) {
        if (indicatorResult == null
                || indicatorResult.getEmaFast() == null
                || indicatorResult.getEmaSlow() == null
                || indicatorResult.getRsi() == null
                || indicatorResult.getVolume() == null
                || indicatorResult.getAvgVolume() == null) {
            logger.warn("Signal input invalid due to missing indicator values");
            return Signal.builder()
                    .signalType(SignalType.NONE)
                    .strength(SignalStrength.WEAK)
                    .confidence(NONE_CONFIDENCE)
                    .reason("No signal: missing indicator values")
                    .timestamp(indicatorResult != null ? indicatorResult.getTimestamp() : Instant.now())
                    .build();
        }
        return null;
    }

    /**
     * NONE always maps to 0.00 whatever strength is passed.
     */
    private BigDecimal confidenceFor(SignalType signalType, SignalStrength strength) {
        if (signalType == SignalType.NONE) {
            return NONE_CONFIDENCE;
        }
        return switch (strength) {
            case WEAK -> WEAK_CONFIDENCE;
            case MEDIUM -> MEDIUM_CONFIDENCE;
            case STRONG -> STRONG_CONFIDENCE;
        };
    }

    /**
     * policyReason holds the funnel's reason when the funnel decides and the policy's reason after
     * policy evaluation.
     */
    private record EntryDecision(
            SignalType signalType,
            SignalStrength strength,
            int score,
            BigDecimal confidence,
            BigDecimal recommendedInitialFraction,
            String policyReason
    ) {
    }

    /**
     * Result of the context-free technical check used by the funnel; side NONE means no technical
     * entry.
     */
    private record TechnicalEntry(
            SignalType side,
            SignalStrength strength,
            String reason
    ) {
    }

    /**
     * One flag per chop symptom; the score counts the set flags, from 0 to 3.
     */
    private record AntiChopScore(
            boolean lowSpread,
            boolean neutralRsi,
            boolean lowVolume,
            boolean narrowRange
    ) {
        static AntiChopScore clear() {
            return new AntiChopScore(false, false, false, false);
        }

        int score() {
            int result = 0;
            if (lowSpread) result++;
            if (neutralRsi) result++;
            if (lowVolume) result++;
            // narrowRange is not counted in the score.
            return result;
        }

        /**
         * A score reaching the block threshold, e.g. 2 flags against a threshold of 2, blocks.
         */
        boolean blocksEntry(int blockScore) {
            return score() >= blockScore;
        }

        /**
         * Any flag triggers the penalty, so two flags below the block threshold also lower
         * confidence.
         */
        boolean penalizesConfidence() {
            return score() >= 1;
        }

        /**
         * Blocking is checked first, so with a threshold of 1 a single flag reads CHOPPY; with a
         * threshold of 3, two flags read MIXED.
         */
        String regime(int blockScore) {
            if (blocksEntry(blockScore)) {
                return "CHOPPY";
            }
            if (penalizesConfidence()) {
                return "MIXED";
            }
            return "TRENDING";
        }

        /**
         * Fixed key order, so log and reason text can be compared across signals.
         */
        String reason() {
            return "lowSpread=" + lowSpread
                    + ",neutralRsi=" + neutralRsi
                    + ",lowVolume=" + lowVolume
                    + ",narrowRange=" + narrowRange
                    + ",narrowRangeAvailable=false";
        }
    }
}
