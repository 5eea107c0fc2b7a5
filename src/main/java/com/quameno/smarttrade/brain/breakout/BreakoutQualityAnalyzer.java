/*
 * Grades a breakout that has already been detected by combining three collaborators. The
 * microstructure analyzer measures the breakout candle, the follow-through analyzer checks the
 * candles after it, and the exhaustion detector weighs the context and the microstructure. The
 * results feed a 0–100 quality score, a structural phase, and two eligibility flags: a first probe
 * entry and a later scale-in. Each analyze call runs the microstructure step first, then hands
 * everything to result(). result() adds exhaustion, scoring, phase and an audit trail, and keeps
 * no state between calls.
 */
package com.quameno.smarttrade.brain.breakout;

import com.quameno.smarttrade.brain.context.DirectionBias;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.sensor.model.OrderBook;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evalua una estructura ya percibida como intento de ruptura, no como senal de entrada.
 * La deteccion estructural vive en MarketContext; esta clase fusiona microestructura,
 * agotamiento y continuidad para decidir fase, probe y scale-in.
 */
public class BreakoutQualityAnalyzer {

    /**
     * Final collaborators shared by every call; the analyzer itself holds no per-breakout state.
     */
    private final MarketMicrostructureAnalyzer microstructureAnalyzer;
    private final BreakoutExhaustionDetector exhaustionDetector;
    private final FollowThroughRealAnalyzer followThroughAnalyzer;

    /**
     * Default wiring with fresh collaborators; the second constructor lets callers inject their
     * own.
     */
    public BreakoutQualityAnalyzer() {
        this(new MarketMicrostructureAnalyzer(), new BreakoutExhaustionDetector(), new FollowThroughRealAnalyzer());
    }

    public BreakoutQualityAnalyzer(MarketMicrostructureAnalyzer microstructureAnalyzer,
                                   BreakoutExhaustionDetector exhaustionDetector,
                                   FollowThroughRealAnalyzer followThroughAnalyzer) {
        this.microstructureAnalyzer = microstructureAnalyzer;
        this.exhaustionDetector = exhaustionDetector;
        this.followThroughAnalyzer = followThroughAnalyzer;
    }

    /**
     * Signal-time overload without an order book; it delegates with a null book, so book support
     * can only come from whatever the microstructure snapshot reports without one.
     */
    public BreakoutQualityResult analyzeAtSignal(MarketContext context, List<MarketData> candles, int breakoutIndex,
                                                 BreakoutDirection direction) {
        return analyzeAtSignal(context, candles, breakoutIndex, direction, null);
    }

    /**
     * Used on the breakout candle itself, so follow-through is the pending result and only the
     * microstructure, candidate check and exhaustion drive the outcome.
     */
    public BreakoutQualityResult analyzeAtSignal(MarketContext context, List<MarketData> candles, int breakoutIndex,
                                                 BreakoutDirection direction, OrderBook orderBook) {
        MarketMicrostructureSnapshot microstructure = microstructureAnalyzer.analyze(candles, breakoutIndex, direction, orderBook);
        return result(
                context,
                direction,
                microstructure,
                BreakoutFollowThroughResult.pending(),
                isCandidate(context, candles, breakoutIndex, direction)
        );
    }

    /**
     * Later evaluation. The candles after breakoutIndex up to evaluationIndex are checked against
     * the broken level and the context VWAP. This path calls the three-argument microstructure
     * analyze, with no order book.
     */
    public BreakoutQualityResult analyzeWithFollowThrough(MarketContext context,
                                                          List<MarketData> candles,
                                                          int breakoutIndex,
                                                          int evaluationIndex,
                                                          BreakoutDirection direction) {
        MarketMicrostructureSnapshot microstructure = microstructureAnalyzer.analyze(candles, breakoutIndex, direction);
        // The level is taken from the raw direction here; a null direction yields a null level,
        // which makes follow-through return pending.
        BigDecimal level = brokenLevel(context, direction);
        BreakoutFollowThroughResult followThrough = followThroughAnalyzer.analyze(
                direction,
                level,
                context == null ? null : context.getVwap(),
                candles,
                breakoutIndex,
                evaluationIndex
        );
        return result(context, direction, microstructure, followThrough, isCandidate(context, candles, breakoutIndex, direction));
    }

    /**
     * Maps the context's micro-breakout flags to a direction. The bullish flag is checked first,
     * so a context with both flags set is treated as BULLISH.
     */
    public BreakoutDirection directionFrom(MarketContext context) {
        if (context == null) {
            return BreakoutDirection.NONE;
        }
        if (context.isBullishMicroBreakout()) {
            return BreakoutDirection.BULLISH;
        }
        if (context.isBearishMicroBreakout()) {
            return BreakoutDirection.BEARISH;
        }
        return BreakoutDirection.NONE;
    }

    private BreakoutQualityResult result(MarketContext context,
                                         BreakoutDirection requestedDirection,
                                         MarketMicrostructureSnapshot microstructure,
                                         BreakoutFollowThroughResult followThrough,
                                         boolean candidate) {
        // Normalises a null direction to NONE so the collaborators and brokenLevel never receive
        // null.
        BreakoutDirection direction = requestedDirection == null ? BreakoutDirection.NONE : requestedDirection;
        BigDecimal level = brokenLevel(context, direction);

        // Exhaustion must be known before scoring and phase, because both read it.
        BreakoutExhaustionResult exhaustion = exhaustionDetector.detect(direction, context, microstructure);
        BreakoutQualityScore quality = qualityScore(context, direction, candidate, microstructure, exhaustion, followThrough);
        BreakoutStructuralPhase phase = phase(candidate, exhaustion, followThrough);

        // A probe entry needs a structural break, a score of at least 55, no exhaustion and no
        // failed reclaim. For example, a candidate scoring 65 that is not exhausted or invalidated
        // qualifies.
        boolean initialEligible = candidate
                && quality.probeEligible()
                && !exhaustion.exhausted()
                && !followThrough.invalidated();
        // Scale-in is strictly narrower: it also needs follow-through acceptance, which the
        // signal-time path cannot supply because it passes the pending result.
        boolean scaleInEligible = initialEligible
                && followThrough.accepted();

        // Audit order is fixed: score evidence, score warnings, exhaustion reasons, follow-through
        // blocking signals, then the follow-through reason code last.
        List<String> audit = new ArrayList<>(quality.evidence());
        audit.addAll(quality.warnings());
        audit.addAll(exhaustion.reasons());
        audit.addAll(followThrough.blockingSignals());
        audit.add(followThrough.reasonCode());

        return new BreakoutQualityResult(
                direction,
                phase,
                candidate,
                initialEligible,
                scaleInEligible,
                level,
                quality,
                exhaustion,
                followThrough,
                microstructure,
                audit
        );
    }

    /**
     * Additive score over named components. The positive maxima are 20+8+15+12+12+10+10+5+18 =
     * 110, and penalties go down to −85, so the total is clamped to 0–100.
     */
    private BreakoutQualityScore qualityScore(MarketContext context,
                                              BreakoutDirection direction,
                                              boolean candidate,
                                              MarketMicrostructureSnapshot microstructure,
                                              BreakoutExhaustionResult exhaustion,
                                              BreakoutFollowThroughResult followThrough) {
        Map<String, Integer> components = new LinkedHashMap<>();
        List<String> evidence = new ArrayList<>();
        // Warnings start from the microstructure warnings so they survive into the score and the
        // audit trail.
        List<String> warnings = new ArrayList<>(microstructure.warnings());

        add(components, evidence, "STRUCTURAL_BREAK", candidate ? 20 : 0, candidate);
        boolean aligned = aligned(context, direction);
        add(components, evidence, "DIRECTIONAL_BIAS", aligned ? 8 : 0, aligned);
        // Example: a volume ratio of 1.30 is below 1.50 but at least 1.10, so it earns 8 and is
        // listed as evidence. At 1.05 it scores 0 and is omitted.
        add(components, evidence, "VOLUME_EXPANSION",
                tier(microstructure.volumeRatio(), "1.50", 15, "1.10", 8),
                microstructure.volumeRatio().compareTo(new BigDecimal("1.10")) >= 0);
        add(components, evidence, "RANGE_EXPANSION",
                tier(microstructure.rangeExpansionRatio(), "1.80", 12, "1.20", 6),
                microstructure.rangeExpansionRatio().compareTo(new BigDecimal("1.20")) >= 0);
        add(components, evidence, "DIRECTIONAL_BODY",
                tier(microstructure.directionalBodyRatio(), "0.55", 12, "0.30", 6),
                microstructure.directionalBodyRatio().compareTo(new BigDecimal("0.30")) >= 0);
        add(components, evidence, "CLOSE_ACCEPTANCE",
                tier(microstructure.directionalCloseLocation(), "0.75", 10, "0.60", 5),
                microstructure.directionalCloseLocation().compareTo(new BigDecimal("0.60")) >= 0);

        // With no context, coverage is zero and this component scores 0. A ratio of 1.00 earns 5
        // and 1.80 earns 10.
        BigDecimal coverage = context == null ? BigDecimal.ZERO : BreakoutMath.nonNegative(context.getCostCoverageRatio());
        add(components, evidence, "COST_COVERAGE",
                tier(coverage, "1.80", 10, "1.00", 5),
                coverage.compareTo(BigDecimal.ONE) >= 0);

        // Book support is worth a flat 5 only when the book shows imbalance in the breakout's
        // direction.
        int bookScore = supports(direction, microstructure) ? 5 : 0;
        add(components, evidence, "ORDER_BOOK_SUPPORT", bookScore, bookScore > 0);

        // Follow-through adds acceptanceScore/5, capped at 18, but only when accepted. A score of
        // 80 gives 16; a score of 100 would give 20 and is capped to 18.
        int confirmationScore = followThrough.accepted() ? Math.min(18, followThrough.acceptanceScore() / 5) : 0;
        add(components, evidence, "REAL_FOLLOW_THROUGH", confirmationScore, followThrough.accepted());

        // A failed reclaim subtracts a fixed 35, enough on its own to pull a 65 below the 55 probe
        // threshold.
        if (followThrough.invalidated()) {
            components.put("FAILED_RECLAIM", -35);
            warnings.add("BREAKOUT_FAILED_RECLAIM");
        }
        if (exhaustion.exhausted()) {
            // The exhaustion penalty equals its score but never more than 50.
            components.put("EXHAUSTION", -Math.min(50, exhaustion.exhaustionScore()));
            warnings.add("BREAKOUT_EXHAUSTED");
        }

        // Example: structural break 20 + bias 8 + volume 8 + range 12 + body 12 + close 5 = 65.
        // The clamp keeps 65, and the probability becomes 65/100 = 0.65000000.
        int total = components.values().stream().mapToInt(Integer::intValue).sum();
        total = Math.max(0, Math.min(100, total));
        BigDecimal probability = new BigDecimal(total)
                .divide(new BigDecimal("100"), 8, RoundingMode.HALF_UP);
        return new BreakoutQualityScore(total, probability, components, evidence, warnings);
    }

    /**
     * Two-step threshold: highScore at or above the high threshold, baseScore at or above the
     * minimum, otherwise 0. Thresholds are passed as strings so BigDecimal keeps them exact.
     */
    private int tier(BigDecimal value, String highThreshold, int highScore, String minimumThreshold, int baseScore) {
        if (value.compareTo(new BigDecimal(highThreshold)) >= 0) {
            return highScore;
        }
        return value.compareTo(new BigDecimal(minimumThreshold)) >= 0 ? baseScore : 0;
    }

    /**
     * Every key is recorded even when it scores 0, so the component map always lists each check;
     * only present checks become evidence.
     */
    private void add(Map<String, Integer> components, List<String> evidence, String key, int value, boolean present) {
        components.put(key, value);
        if (present) {
            evidence.add(key);
        }
    }

    /**
     * Aligned only when the context bias matches a BULLISH or BEARISH direction; NONE or a null
     * context is never aligned.
     */
    private boolean aligned(MarketContext context, BreakoutDirection direction) {
        if (context == null) {
            return false;
        }
        return direction == BreakoutDirection.BULLISH && context.getDirectionBias() == DirectionBias.BULLISH
                || direction == BreakoutDirection.BEARISH && context.getDirectionBias() == DirectionBias.BEARISH;
    }

    /**
     * A bullish breakout needs imbalance of at least +0.15 and a bearish one at most −0.15. Any
     * other direction, or a missing book, gets no support.
     */
    private boolean supports(BreakoutDirection direction, MarketMicrostructureSnapshot microstructure) {
        if (!microstructure.orderBookAvailable()) {
            return false;
        }
        return direction == BreakoutDirection.BULLISH
                ? microstructure.orderBookImbalance().compareTo(new BigDecimal("0.15")) >= 0
                : direction == BreakoutDirection.BEARISH
                && microstructure.orderBookImbalance().compareTo(new BigDecimal("-0.15")) <= 0;
    }

    /**
     * Bullish breakouts test the micro-range high and bearish ones the micro-range low; NONE has
     * no level.
     */
    private BigDecimal brokenLevel(MarketContext context, BreakoutDirection direction) {
        if (context == null) {
            return null;
        }
        return direction == BreakoutDirection.BULLISH
                ? context.getMicroRangeHigh()
                : direction == BreakoutDirection.BEARISH ? context.getMicroRangeLow() : null;
    }

    /**
     * A candidate needs a positive level and a breakout-candle close strictly beyond it. A close
     * exactly on the level, an out-of-range index or a missing context all give false.
     */
    private boolean isCandidate(MarketContext context, List<MarketData> candles, int breakoutIndex,
                                BreakoutDirection direction) {
        BigDecimal level = brokenLevel(context, direction);
        if (context == null || level == null || level.compareTo(BigDecimal.ZERO) <= 0
                || candles == null || breakoutIndex < 0 || breakoutIndex >= candles.size()) {
            return false;
        }
        BigDecimal close = BreakoutMath.value(candles.get(breakoutIndex).getClose());
        return direction == BreakoutDirection.BULLISH && close.compareTo(level) > 0
                || direction == BreakoutDirection.BEARISH && close.compareTo(level) < 0;
    }

    /**
     * Checks run in priority order: not a candidate, then exhausted, then failed, then accepted.
     * An exhausted breakout therefore reports EXHAUSTED even if follow-through also failed.
     */
    private BreakoutStructuralPhase phase(boolean candidate, BreakoutExhaustionResult exhaustion,
                                          BreakoutFollowThroughResult followThrough) {
        if (!candidate) {
            return BreakoutStructuralPhase.NO_SETUP;
        }
        if (exhaustion.exhausted()) {
            return BreakoutStructuralPhase.EXHAUSTED;
        }
        if (followThrough.invalidated()) {
            return BreakoutStructuralPhase.FAILED;
        }
        if (followThrough.accepted()) {
            return BreakoutStructuralPhase.ACCEPTED;
        }
        return followThrough.evaluated()
                ? BreakoutStructuralPhase.ACCEPTANCE_PENDING
                : BreakoutStructuralPhase.ATTEMPT;
    }

}
