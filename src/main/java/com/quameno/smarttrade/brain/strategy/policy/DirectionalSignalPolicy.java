/*
 * Decides whether a proposed BUY or SELL entry may proceed, and returns a decision carrying a
 * strength, a reason string and a position fraction. evaluate runs a fixed chain of blocking
 * checks over the MarketContext: regime, SAFE anti-chop, the structural gate, directional bias,
 * the RSI band and a SELL-only gate. After those checks it picks a mode-specific rule that sets
 * the fraction from entryScore. The structural gate chains its own sub-gates (economic profile,
 * expansion edge, regime, trend, volume, range, entry window, consensus, fee filter) and returns
 * at the first failure. The only shared state is the AgentConfig fixed at construction, and every
 * threshold is read from it on each call.
 */
package com.quameno.smarttrade.brain.strategy.policy;

import com.quameno.smarttrade.brain.context.ConsensusDirection;
import com.quameno.smarttrade.brain.context.DirectionBias;
import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryWindowDiagnostic;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Holds no state between calls except the config, so one instance can evaluate any number of
 * signals; each gate returns as soon as it blocks, and the reason text names the first failing
 * rule.
 */
public class DirectionalSignalPolicy {

    /**
     * Built with scale 2 so it prints as "1.00", matching the two-decimal starter fractions in
     * reason strings.
     */
    private static final BigDecimal FULL_FRACTION = BigDecimal.ONE.setScale(2, RoundingMode.HALF_UP);
    private static final BigDecimal NORMAL_STARTER_FRACTION = new BigDecimal("0.50");
    private static final BigDecimal AGGRESSIVE_STARTER_FRACTION = new BigDecimal("0.30");
    /**
     * Floor for cost coverage on the one-minute profile; the configured ratios can raise the
     * requirement above it but never lower it.
     */
    private static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");
    /**
     * Minimum expected move left after subtracting trading cost on the one-minute profile; a
     * larger cost raises this requirement.
     */
    private static final BigDecimal ONE_MINUTE_MIN_NET_CAPTURE_POINTS = new BigDecimal("280");

    /**
     * Never null after construction, so the helpers dereference it without checks.
     */
    private final AgentConfig config;

    public DirectionalSignalPolicy() {
        this(AgentConfig.defaultConfig());
    }

    /**
     * A null config falls back to the defaults rather than failing later inside a gate.
     */
    public DirectionalSignalPolicy(AgentConfig config) {
        this.config = config == null ? AgentConfig.defaultConfig() : config;
    }

    /**
     * The side is validated first because later steps map it onto SignalDirection with a two-way
     * ternary that would treat anything else as SELL. A null executionMode is read as NORMAL. A
     * null indicators object, or a null RSI inside it, skips the RSI checks rather than blocking.
     */
    public DirectionalSignalDecision evaluate(SignalType side,
                                              ExecutionMode executionMode,
                                              MarketContext marketContext,
                                              int entryScore,
                                              IndicatorResult indicators) {
        if (side != SignalType.BUY && side != SignalType.SELL) {
            return DirectionalSignalDecision.block("Directional policy blocked: side must be BUY or SELL");
        }
        if (marketContext == null) {
            return DirectionalSignalDecision.block("Directional policy blocked: marketContext is unavailable");
        }
        // Defaulting here keeps the final switch exhaustive and keeps the structural gate's
        // fraction choice well-defined.
        ExecutionMode mode = executionMode == null ? ExecutionMode.NORMAL : executionMode;
        if (marketContext.getMarketRegime() == MarketRegime.CHOPPY) {
            return DirectionalSignalDecision.block("Directional policy blocked: CHOPPY market blocks both BUY and SELL");
        }
        // Only SAFE mode rejects on severe anti-chop; NORMAL and AGGRESSIVE move on to the
        // structural gate, which has its own range and spread floors.
        if (mode == ExecutionMode.SAFE && severeAntiChop(marketContext)) {
            return DirectionalSignalDecision.block("Directional policy blocked: SAFE anti-chop is severe");
        }
        // When the structural gate is switched off it still returns an allowed decision, so this
        // check then passes and the evaluation moves on.
        DirectionalSignalDecision structuralGate = evaluateDirectionalGate(marketContext, side == SignalType.BUY ? SignalDirection.BUY : SignalDirection.SELL, mode);
        if (!structuralGate.allowed()) {
            return structuralGate;
        }
        // Bias alignment is checked after the structural gate, so a structural block reason takes
        // priority in the returned message.
        if (!sideHasContext(side, marketContext)) {
            return DirectionalSignalDecision.block("Directional policy blocked: " + side + " is not aligned with market bias/context");
        }
        if (!rsiTradable(side, indicators)) {
            return DirectionalSignalDecision.block("Directional policy blocked: RSI outside configured band for " + side);
        }
        // For BUY this gate always allows, so only SELL entries can be stopped here.
        DirectionalSignalDecision sellGate = evaluateSellEntryGate(side, marketContext, entryScore);
        if (!sellGate.allowed()) {
            return sellGate;
        }

        // Each mode applies its own score floor and sets the final strength and fraction; the
        // structural gate's fraction is discarded once it passes.
        return switch (mode) {
            case SAFE -> safeDecision(side, entryScore, marketContext, indicators);
            case NORMAL -> normalDecision(side, entryScore, marketContext, indicators);
            case AGGRESSIVE -> aggressiveDecision(side, entryScore, marketContext, indicators);
        };
    }

    /**
     * Public so callers can run the structural checks alone. Each rule returns at the first
     * failure, so the reason names the earliest broken rule in this order. On success the fraction
     * depends only on mode: 0.30 for AGGRESSIVE, otherwise 0.50.
     */
    public DirectionalSignalDecision evaluateDirectionalGate(MarketContext context, SignalDirection direction, ExecutionMode mode) {
        // With the gate inactive, every context, even a null one, is allowed at MEDIUM strength
        // and no other rule below runs.
        if (!structuralGateActive()) {
            return new DirectionalSignalDecision(true,
                    SignalStrength.MEDIUM,
                    "STRUCTURAL_GATE_OBSERVATION_ONLY",
                    NORMAL_STARTER_FRACTION);
        }
        if (context == null) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_CONTEXT_UNAVAILABLE");
        }
        // Economic and expansion-edge checks run before regime checks, so a CHOPPY market that
        // also fails economics reports the economic reason.
        DirectionalSignalDecision profileEconomics = evaluateEconomicProfileGate(context, direction);
        if (!profileEconomics.allowed()) {
            return profileEconomics;
        }
        // Evaluated only when the edge feature is enabled for simulation or explicitly for live
        // use; otherwise the context's edge approval flags are ignored.
        if (expansionEdgeActive()) {
            DirectionalSignalDecision edge = evaluateExpansionEdge(context, direction);
            if (!edge.allowed()) {
                return edge;
            }
        }
        if (context.getMarketRegime() == MarketRegime.CHOPPY) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_CHOPPY");
        }
        // Only EXPANDING and TRENDING pass; UNKNOWN or any other regime is blocked here.
        if (context.getMarketRegime() != MarketRegime.EXPANDING
                && context.getMarketRegime() != MarketRegime.TRENDING) {
            return DirectionalSignalDecision.block("MARKET_REGIME_NOT_EXPANDING regime=" + context.getMarketRegime());
        }
        // The trend comparison relies on the enum declaration order of TrendStrengthClassification
        // running from weakest to strongest.
        TrendStrengthClassification min = minTrendClassification();
        // A missing trend classification is read as DEAD, so it fails any minimum above DEAD.
        TrendStrengthClassification actual = context.getTrendClassification() == null ? TrendStrengthClassification.DEAD : context.getTrendClassification();
        if (actual.ordinal() < min.ordinal()) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_TREND_STRENGTH actual=" + actual + " min=" + min);
        }
        // TRANSITIONAL is blocked even when the configured minimum would allow it, for example a
        // minimum of TRANSITIONAL or lower.
        if (actual == TrendStrengthClassification.TRANSITIONAL) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_TRANSITIONAL_EDGE_NOT_PROVEN");
        }
        // This dereferences volume ratio, range, compression, spread and cost coverage directly,
        // so the context must supply non-null values for each of them.
        if (context.getVolumeRatio().compareTo(BigDecimal.valueOf(config.getMinVolumeRatio())) < 0) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_VOLUME volumeRatio=" + context.getVolumeRatio() + " min=" + config.getMinVolumeRatio());
        }
        // Uses <= so a range exactly equal to the anti-chop maximum is still blocked; the range
        // must strictly exceed it.
        if (context.getRangePct().compareTo(BigDecimal.valueOf(config.getAntiChopMaxRangePct())) <= 0) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_RANGE rangePct=" + context.getRangePct() + " min>" + config.getAntiChopMaxRangePct());
        }
        // A NONE window passes only through the structural exception, which needs at least STRONG
        // trend, EXPANDING regime, a structural diagnostic, matching consensus, cost coverage of
        // 0.75 or more and enough volume.
        if (context.getEntryWindowState() == EntryWindowState.NONE
                && !structuralNoneAllowed(context, direction, actual)) {
            return DirectionalSignalDecision.block("ENTRY_WINDOW_NONE_TRUE age=" + context.getEntryWindowAge() + " diagnostic=" + entryWindowDiagnostic(context));
        }
        // A negative window age means the age is unknown and is not treated as late.
        if (context.getEntryWindowState() == EntryWindowState.LATE
                || (context.getEntryWindowAge() > config.getMaxEntryWindowAge() && context.getEntryWindowAge() >= 0)) {
            return DirectionalSignalDecision.block("ENTRY_WINDOW_LATE age=" + context.getEntryWindowAge() + " state=" + context.getEntryWindowState());
        }
        // A DEGRADING window needs both an EXPLOSIVE trend and cost coverage at or above 1.5 times
        // the larger configured cost ratio; failing either one blocks.
        if (context.getEntryWindowState() == EntryWindowState.DEGRADING
                && (actual != TrendStrengthClassification.EXPLOSIVE
                || context.getCostCoverageRatio().compareTo(degradingCostCoverageFloor()) < 0)) {
            return DirectionalSignalDecision.block("ENTRY_WINDOW_DEGRADING_REQUIRES_EXPLOSIVE trend=" + actual + " costCoverage=" + context.getCostCoverageRatio());
        }
        // Candle compression below 0.70 blocks regardless of mode or config.
        if (context.getCandleCompression().compareTo(new BigDecimal("0.70")) < 0) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_COMPRESSION compression=" + context.getCandleCompression());
        }
        if (context.getEmaSpreadPct().compareTo(BigDecimal.valueOf(config.getAntiChopMinEmaSpreadPct())) < 0) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_LOW_SPREAD emaSpreadPct=" + context.getEmaSpreadPct());
        }
        // A missing consensus counts as NEUTRAL, which never equals BUY or SELL, so it always
        // blocks here.
        ConsensusDirection expected = direction == SignalDirection.BUY ? ConsensusDirection.BUY : ConsensusDirection.SELL;
        ConsensusDirection actualDirection = context.getDirectionalConsensus() == null
                ? ConsensusDirection.NEUTRAL
                : context.getDirectionalConsensus().getDirection();
        if (actualDirection != expected) {
            return DirectionalSignalDecision.block("STRUCTURAL_GATE_BLOCKED_DIRECTIONAL_DISAGREEMENT expected=" + expected + " actual=" + actualDirection);
        }
        // The trending check runs only for TRENDING regimes; EXPANDING regimes skip it.
        if (context.getMarketRegime() == MarketRegime.TRENDING) {
            DirectionalSignalDecision trendingDecision = evaluateTrendingConfirmation(context, actualDirection, expected);
            if (!trendingDecision.allowed()) return trendingDecision;
        }
        // The fee-aware approval flag matters only in ENFORCE mode; in other modes a rejected
        // context still passes.
        if (feeAwareMode() == FeeAwareFilterMode.ENFORCE && !context.isFeeAwareApproved()) {
            return DirectionalSignalDecision.block("COST_FILTER_BLOCKED " + context.getFeeAwareRejectionReason());
        }
        // The reason string gathers trend, consensus, window state, diagnostic and cost coverage
        // so a caller can log why the entry was allowed.
        return new DirectionalSignalDecision(true,
                SignalStrength.STRONG,
                "STRUCTURAL_GATE_ALLOWED trend=" + actual + " consensus=" + actualDirection
                        + " entryWindow=" + context.getEntryWindowState()
                        + " entryWindowDiagnostic=" + entryWindowDiagnostic(context)
                        + " costCoverage=" + context.getCostCoverageRatio(),
                mode == ExecutionMode.AGGRESSIVE ? AGGRESSIVE_STARTER_FRACTION : NORMAL_STARTER_FRACTION);
    }

    /**
     * Always returns MEDIUM and 0.50 when allowed; the caller uses this only as pass or fail.
     */
    private DirectionalSignalDecision evaluateEconomicProfileGate(MarketContext context, SignalDirection direction) {
        // SELL is refused outright in SPOT_MARGIN mode unless live short expansion trades are
        // enabled, and the message lists the replay thresholds from config.
        if (direction == SignalDirection.SELL && sellLockedUntilReplayPromotion()) {
            return DirectionalSignalDecision.block("ECONOMIC_PROFILE_BLOCKED_SELL_REPLAY_NOT_PROMOTED"
                    + " profile=SELL_" + timeframeLabel()
                    + " requiredProfitFactor>=" + config.getMinReplayProfitFactorForLive()
                    + " requiredExpectancyNet>=" + config.getMinReplayExpectancyForLive()
                    + " requiredFeeRatio<=" + config.getMaxReplayFeeRatioForLive());
        }
        // Applies only to one-minute intervals; other timeframes pass this gate without any cost
        // checks.
        if (isOneMinuteProfile()) {
            BigDecimal coverage = context.getCostCoverageRatio() == null ? BigDecimal.ZERO : context.getCostCoverageRatio();
            // Takes the largest of the two configured ratios and the 2.00 floor. Example: ratios
            // of 1.5 and 1.8 give max(1.5, 1.8, 2.00) = 2.00.
            BigDecimal required = BigDecimal.valueOf(config.getMinCostCoverageRatio())
                    .max(BigDecimal.valueOf(config.getMinExpectedMoveCostMultiplier()))
                    .max(ONE_MINUTE_MIN_COST_COVERAGE);
            BigDecimal expectedMove = context.getExpectedMovePoints() == null ? BigDecimal.ZERO : context.getExpectedMovePoints();
            BigDecimal cost = context.getEstimatedTradingCost() == null ? BigDecimal.ZERO : context.getEstimatedTradingCost();
            // Null move or cost values count as zero, so a missing expected move yields a
            // non-positive net move and blocks.
            BigDecimal netMove = expectedMove.subtract(cost);
            // Example: an expected move of 500 and a cost of 150 give a net of 350 against a
            // required max(150, 280) = 280, which passes; a cost of 300 would require a net of
            // 300.
            BigDecimal requiredNetMove = cost.max(ONE_MINUTE_MIN_NET_CAPTURE_POINTS);
            if (coverage.compareTo(required) < 0 || netMove.compareTo(requiredNetMove) < 0) {
                return DirectionalSignalDecision.block("ECONOMIC_PROFILE_BLOCKED_1M_NET_CAPTURE"
                        + " profile=" + (direction == SignalDirection.BUY ? "BUY_1M" : "SELL_1M")
                        + " expectedMovePoints=" + expectedMove
                        + " estimatedTradingCost=" + cost
                        + " expectedNetMoveAfterCost=" + netMove
                        + " requiredNetMoveAfterCost=" + requiredNetMove
                        + " costCoverage=" + coverage
                        + " requiredCostCoverage=" + required);
            }
        }
        // The profile label is the side plus the timeframe label, for example "BUY_5M".
        return new DirectionalSignalDecision(true,
                SignalStrength.MEDIUM,
                "ECONOMIC_PROFILE_ALLOWED profile=" + (direction == SignalDirection.BUY ? "BUY_" : "SELL_") + timeframeLabel(),
                NORMAL_STARTER_FRACTION);
    }

    /**
     * Outside SPOT_MARGIN trading mode, SELL is never locked by this rule.
     */
    private boolean sellLockedUntilReplayPromotion() {
        if (config.getTradingMode() != TradingMode.SPOT_MARGIN) return false;
        return !config.isExpansionEdgeShortLiveEnabled();
    }

    /**
     * A missing interval setting counts as one minute; matching ignores case and surrounding
     * spaces.
     */
    private boolean isOneMinuteProfile() {
        String interval = config.getBybitInterval() == null ? "1" : config.getBybitInterval().trim().toLowerCase();
        return "1".equals(interval) || "1m".equals(interval) || "1min".equals(interval);
    }

    /**
     * Maps the one- and five-minute spellings to "1M" and "5M"; any other interval is upper-cased
     * as is, so "15" stays "15" and "1h" becomes "1H".
     */
    private String timeframeLabel() {
        String interval = config.getBybitInterval() == null ? "1" : config.getBybitInterval().trim().toLowerCase();
        if ("5".equals(interval) || "5m".equals(interval) || "5min".equals(interval)) return "5M";
        if ("1".equals(interval) || "1m".equals(interval) || "1min".equals(interval)) return "1M";
        return interval.toUpperCase(Locale.ROOT);
    }

    /**
     * Exception that lets a NONE entry window pass the structural gate; every listed condition
     * must hold.
     */
    private boolean structuralNoneAllowed(MarketContext context, SignalDirection direction, TrendStrengthClassification trendClassification) {
        // Uses the same ordinal ordering as the main trend check, so STRONG and anything declared
        // after it qualify.
        if (context == null || trendClassification.ordinal() < TrendStrengthClassification.STRONG.ordinal()) return false;
        if (context.getMarketRegime() != MarketRegime.EXPANDING) return false;
        EntryWindowDiagnostic diagnostic = entryWindowDiagnostic(context);
        boolean structuralTiming = diagnostic == EntryWindowDiagnostic.STRUCTURAL_BREAKOUT
                || diagnostic == EntryWindowDiagnostic.STRUCTURAL_PULLBACK
                || diagnostic == EntryWindowDiagnostic.STRUCTURAL_CONTINUATION;
        if (!structuralTiming) return false;
        ConsensusDirection expected = direction == SignalDirection.BUY ? ConsensusDirection.BUY : ConsensusDirection.SELL;
        ConsensusDirection actualDirection = context.getDirectionalConsensus() == null
                ? ConsensusDirection.NEUTRAL
                : context.getDirectionalConsensus().getDirection();
        if (actualDirection != expected) return false;
        // The 0.75 cost-coverage floor is fixed here, unlike the configured floors used elsewhere.
        return context.getCostCoverageRatio().compareTo(new BigDecimal("0.75")) >= 0
                && context.getVolumeRatio().compareTo(BigDecimal.valueOf(config.getMinVolumeRatio())) >= 0;
    }

    /**
     * Missing diagnostics, or a missing diagnostic value, default to NO_SETUP_TRUE, which never
     * counts as structural timing.
     */
    private EntryWindowDiagnostic entryWindowDiagnostic(MarketContext context) {
        EntryTimingDiagnostics diagnostics = context == null ? null : context.getEntryTimingDiagnostics();
        return diagnostics == null || diagnostics.getEntryWindowDiagnostic() == null
                ? EntryWindowDiagnostic.NO_SETUP_TRUE
                : diagnostics.getEntryWindowDiagnostic();
    }

    /**
     * Called only when consensus already matches, so the first clause acts only as a guard; the
     * real requirement is an EARLY_VALID window.
     */
    private DirectionalSignalDecision evaluateTrendingConfirmation(MarketContext context, ConsensusDirection actualDirection,
                                                                   ConsensusDirection expected) {
        // Any window other than EARLY_VALID (NONE, DEGRADING and so on) is blocked for TRENDING
        // regimes.
        if (actualDirection != expected || context.getEntryWindowState() != EntryWindowState.EARLY_VALID) {
            return DirectionalSignalDecision.block("TRENDING_WEAK_CONFIRMATION consensus=" + actualDirection
                    + " entryWindow=" + context.getEntryWindowState());
        }
        // Expansion strength must be at least 0.65 and the trend EXPLOSIVE; a null or lower
        // strength falls through to the TRENDING_WITHOUT_EXPANSION block.
        if (context.getExpansionStrength() != null && context.getExpansionStrength().compareTo(new BigDecimal("0.6500")) >= 0) {
            if (context.getTrendClassification() != TrendStrengthClassification.EXPLOSIVE) {
                return DirectionalSignalDecision.block("TRENDING_WEAK_CONFIRMATION trend=" + context.getTrendClassification()
                        + " required=EXPLOSIVE_FOR_TRENDING");
            }
            return new DirectionalSignalDecision(true,
                    SignalStrength.STRONG,
                    "TRENDING_CONFIRMATION_OK",
                    NORMAL_STARTER_FRACTION);
        }
        return DirectionalSignalDecision.block("TRENDING_WITHOUT_EXPANSION expansionStrength=" + context.getExpansionStrength());
    }

    /**
     * Gates on approval flags already computed into the context for each side; this method only
     * selects and reports them.
     */
    private DirectionalSignalDecision evaluateExpansionEdge(MarketContext context, SignalDirection direction) {
        // SELL needs short expansion enabled plus either a simulation mode or live short approval,
        // before the context flag is even read.
        if (direction == SignalDirection.SELL && !shortAllowedForContext()) {
            return DirectionalSignalDecision.block("EXPANSION_EDGE_SHORT_DISABLED replay edge not approved for current mode");
        }
        // The approval flag and its reason are both picked by direction, so a BUY is never judged
        // by the short-side flags.
        boolean approved = direction == SignalDirection.BUY ? context.isExpansionEdgeLongApproved() : context.isExpansionEdgeShortApproved();
        String reason = direction == SignalDirection.BUY ? context.getExpansionEdgeLongReason() : context.getExpansionEdgeShortReason();
        // A context without a rejection reason still blocks, with a generic reason.
        if (!approved) {
            return DirectionalSignalDecision.block(reason == null ? "EXPANSION_EDGE_BLOCKED" : reason);
        }
        return new DirectionalSignalDecision(true,
                SignalStrength.STRONG,
                "EXPANSION_EDGE_ALLOWED direction=" + direction
                        + " vwap=" + context.getVwap()
                        + " atr=" + context.getAtrPoints()
                        + " rangeExpansionRatio=" + context.getRangeExpansionRatio()
                        + " costCoverage=" + context.getCostCoverageRatio()
                        + " rewardRisk=" + context.getExpansionEdgeRewardRisk(),
                NORMAL_STARTER_FRACTION);
    }

    /**
     * Both simulation flags enable the edge check without the live switch, so simulation runs may
     * be stricter than live runs that lack it.
     */
    private boolean expansionEdgeActive() {
        return config.isExpansionEdgeEnabled()
                && (config.isSimulationMode() || config.isExecutionSimulationMode() || config.isExpansionEdgeLiveEnabled());
    }

    /**
     * Requires the short switch in every mode; simulation only removes the need for the live short
     * switch.
     */
    private boolean shortAllowedForContext() {
        if (!config.isExpansionEdgeShortEnabled()) return false;
        return config.isSimulationMode() || config.isExecutionSimulationMode() || config.isExpansionEdgeShortLiveEnabled();
    }

    /**
     * SAFE allows only full-size entries: a score of 75 or more, bias aligned with a TRENDING or
     * EXPANDING regime, and no reversal candidate.
     */
    private DirectionalSignalDecision safeDecision(SignalType side, int entryScore, MarketContext context, IndicatorResult indicators) {
        if (entryScore < 75) {
            return DirectionalSignalDecision.block("Directional policy blocked: SAFE requires strong score >=75 for " + side);
        }
        if (!strongContext(side, context)) {
            return DirectionalSignalDecision.block("Directional policy blocked: SAFE requires strong directional confirmation for " + side);
        }
        if (!rsiTradable(side, indicators)) {
            return DirectionalSignalDecision.block("Directional policy blocked: SAFE RSI outside configured band for " + side);
        }
        return new DirectionalSignalDecision(true,
                SignalStrength.STRONG,
                "Directional policy allowed " + side + ": SAFE strong setup, no starter",
                FULL_FRACTION);
    }

    /**
     * Scores of 60 to 74 enter at a 0.50 starter; 75 and above enter at full size. Example: a
     * score of 70 gives MEDIUM and 0.50, while 80 gives STRONG and 1.00.
     */
    private DirectionalSignalDecision normalDecision(SignalType side, int entryScore, MarketContext context, IndicatorResult indicators) {
        if (entryScore < 60) {
            return DirectionalSignalDecision.block("Directional policy blocked: NORMAL requires score >=60 for " + side);
        }
        if (!moderateConfirmation(side, context, indicators)) {
            return DirectionalSignalDecision.block("Directional policy blocked: NORMAL requires moderate confirmation for " + side);
        }
        // Strength and fraction share the same 75 cutoff, so a STRONG result always carries the
        // full fraction.
        SignalStrength strength = entryScore >= 75 ? SignalStrength.STRONG : SignalStrength.MEDIUM;
        BigDecimal fraction = entryScore >= 75 ? FULL_FRACTION : NORMAL_STARTER_FRACTION;
        return new DirectionalSignalDecision(true,
                strength,
                "Directional policy allowed " + side + ": NORMAL mirrored confirmation, fraction=" + fraction,
                fraction);
    }

    /**
     * Extends the score range down to 40 by allowing a 0.30 starter for 40 to 59; from 60 upward
     * it uses the same cutoffs as NORMAL.
     */
    private DirectionalSignalDecision aggressiveDecision(SignalType side, int entryScore, MarketContext context, IndicatorResult indicators) {
        if (entryScore < 40) {
            return DirectionalSignalDecision.block("Directional policy blocked: AGGRESSIVE requires score >=40 for " + side);
        }
        // Example: a score of 50 with a known regime passes goodStarterContext and returns WEAK
        // with a fraction of 0.30.
        if (entryScore < 60) {
            if (!goodStarterContext(side, context, indicators)) {
                return DirectionalSignalDecision.block("Directional policy blocked: AGGRESSIVE starter requires good context for " + side);
            }
            return new DirectionalSignalDecision(true,
                    SignalStrength.WEAK,
                    "Directional policy allowed " + side + ": AGGRESSIVE incomplete setup, starter mandatory; scale-in waits for confirmation",
                    AGGRESSIVE_STARTER_FRACTION);
        }
        // Example: a score of 65 gives MEDIUM and 0.50, and a score of 75 gives STRONG and 1.00.
        SignalStrength strength = entryScore >= 75 ? SignalStrength.STRONG : SignalStrength.MEDIUM;
        BigDecimal fraction = entryScore >= 75 ? FULL_FRACTION : NORMAL_STARTER_FRACTION;
        return new DirectionalSignalDecision(true,
                strength,
                "Directional policy allowed " + side + ": AGGRESSIVE medium-or-better setup; scale-in waits for confirmation",
                fraction);
    }

    /**
     * Severe when the penalty is 20 or more, or when any warning text contains "lowRange" or
     * "lowSpread"; the warnings list must be non-null.
     */
    private boolean severeAntiChop(MarketContext context) {
        return context.getAntiChopPenalty() >= 20
                || context.getWarnings().stream().anyMatch(warning -> warning.contains("lowRange"))
                || context.getWarnings().stream().anyMatch(warning -> warning.contains("lowSpread"));
    }

    /**
     * Active only when enabled and running in a simulation mode or with the live switch on; when
     * inactive, evaluateDirectionalGate allows everything.
     */
    private boolean structuralGateActive() {
        return config.isStructuralGateEnabled()
                && (config.isSimulationMode()
                || config.isExecutionSimulationMode()
                || config.isStructuralGateLiveEnabled());
    }

    /**
     * Parses the configured minimum trend by name, ignoring case and surrounding spaces.
     */
    private TrendStrengthClassification minTrendClassification() {
        // A null setting throws on trim and an unknown name throws from valueOf; both are caught
        // and fall back to STRONG.
        try {
            return TrendStrengthClassification.valueOf(config.getMinTrendClassification().trim().toUpperCase());
        } catch (RuntimeException exception) {
            return TrendStrengthClassification.STRONG;
        }
    }

    /**
     * Example: configured ratios of 1.2 and 1.5 give max(1.2, 1.5) × 1.50 = 2.250 as the floor for
     * DEGRADING windows.
     */
    private BigDecimal degradingCostCoverageFloor() {
        return BigDecimal.valueOf(config.getMinCostCoverageRatio())
                .max(BigDecimal.valueOf(config.getMinExpectedMoveCostMultiplier()))
                .multiply(new BigDecimal("1.50"));
    }

    /**
     * An explicit mode other than OFF wins. Otherwise the boolean flag maps to ENFORCE or OFF, so
     * OFF plus an enabled flag still enforces.
     */
    private FeeAwareFilterMode feeAwareMode() {
        if (config.getFeeAwareFilterMode() != null && config.getFeeAwareFilterMode() != FeeAwareFilterMode.OFF) {
            return config.getFeeAwareFilterMode();
        }
        return config.isFeeAwareFilterEnabled() ? FeeAwareFilterMode.ENFORCE : FeeAwareFilterMode.OFF;
    }

    /**
     * True when the bias matches the side; when the bias differs, a reversal candidate still
     * passes. Example: a SELL with BULLISH bias passes only if the context is a reversal
     * candidate.
     */
    private boolean sideHasContext(SignalType side, MarketContext context) {
        DirectionBias expected = side == SignalType.BUY ? DirectionBias.BULLISH : DirectionBias.BEARISH;
        return context.getDirectionBias() == expected
                || (context.isBreakoutCandidate() && context.getDirectionBias() == expected)
                || (context.isReversalCandidate() && context.getDirectionBias() != expected);
    }

    /**
     * Used only by SAFE mode, where a reversal candidate fails even if bias and regime match.
     */
    private boolean strongContext(SignalType side, MarketContext context) {
        DirectionBias expected = side == SignalType.BUY ? DirectionBias.BULLISH : DirectionBias.BEARISH;
        return context.getDirectionBias() == expected
                && (context.getMarketRegime() == MarketRegime.TRENDING || context.getMarketRegime() == MarketRegime.EXPANDING)
                && !context.isReversalCandidate();
    }

    /**
     * Fixed floors of 0.70 volume ratio and 0.045 EMA spread, plus the configured RSI band for the
     * side.
     */
    private boolean moderateConfirmation(SignalType side, MarketContext context, IndicatorResult indicators) {
        return context.getVolumeRatio().compareTo(new BigDecimal("0.70")) >= 0
                && context.getEmaSpreadPct().compareTo(new BigDecimal("0.045")) >= 0
                && rsiTradable(side, indicators);
    }

    /**
     * Any one condition is enough: a known regime, a volume ratio of at least 1, or RSI inside the
     * band.
     */
    private boolean goodStarterContext(SignalType side, MarketContext context, IndicatorResult indicators) {
        return context.getMarketRegime() != MarketRegime.UNKNOWN
                || context.getVolumeRatio().compareTo(BigDecimal.ONE) >= 0
                || rsiTradable(side, indicators);
    }

    /**
     * Picks the long or short band by side; both bounds are inclusive.
     */
    private boolean rsiTradable(SignalType side, IndicatorResult indicators) {
        // With no RSI available the band check passes, so the RSI gates never block on missing
        // indicators.
        if (indicators == null || indicators.getRsi() == null) {
            return true;
        }
        BigDecimal min = BigDecimal.valueOf(side == SignalType.BUY ? config.getLongRsiMin() : config.getShortRsiMin());
        BigDecimal max = BigDecimal.valueOf(side == SignalType.BUY ? config.getLongRsiMax() : config.getShortRsiMax());
        return indicators.getRsi().compareTo(min) >= 0 && indicators.getRsi().compareTo(max) <= 0;
    }

    /**
     * Applies extra configured floors only to SELL; BUY, or a null context, returns an allowed
     * result.
     */
    private DirectionalSignalDecision evaluateSellEntryGate(SignalType side, MarketContext context, int entryScore) {
        // The allowed result here is used only for its allowed flag; its strength and fraction are
        // not passed on by evaluate.
        if (side != SignalType.SELL || context == null) {
            return new DirectionalSignalDecision(true, SignalStrength.MEDIUM, "SELL_ENTRY_GATE_NOT_APPLICABLE", NORMAL_STARTER_FRACTION);
        }
        // The score-75 requirement applies only when the strong-signal setting is on; the volume
        // and EMA spread floors always apply to SELL.
        if (config.isStrategySellRequireStrongSignal() && entryScore < 75) {
            return DirectionalSignalDecision.block("SELL_ENTRY_GATE_BLOCKED_STRONG_SIGNAL_REQUIRED entryScore=" + entryScore);
        }
        if (context.getVolumeRatio().compareTo(BigDecimal.valueOf(config.getStrategySellMinVolumeRatio())) < 0) {
            return DirectionalSignalDecision.block("SELL_ENTRY_GATE_BLOCKED_VOLUME volumeRatio=" + context.getVolumeRatio()
                    + " min=" + config.getStrategySellMinVolumeRatio());
        }
        if (context.getEmaSpreadPct().compareTo(BigDecimal.valueOf(config.getStrategySellMinEmaSpreadPct())) < 0) {
            return DirectionalSignalDecision.block("SELL_ENTRY_GATE_BLOCKED_EMA_SPREAD emaSpreadPct=" + context.getEmaSpreadPct()
                    + " min=" + config.getStrategySellMinEmaSpreadPct());
        }
        return new DirectionalSignalDecision(true, SignalStrength.STRONG, "SELL_ENTRY_GATE_ALLOWED", NORMAL_STARTER_FRACTION);
    }
}
