/*
 * Turns a technical trading signal into a final approve-or-reject decision. It builds a prompt,
 * sends it to an AI client, parses the reply, then runs the parsed decision through a fixed chain
 * of local policies. The chain runs in this order: a relaxed override that can turn some AI
 * rejections into approvals when indicators, volume, EMA spread, candle structure and market
 * regime agree; a confidence-based position-fraction fallback; an optional starter-size cap for
 * scale-in entries; and a minimum-confidence floor. Prompts and raw replies are kept per trace id
 * in concurrent maps for later audit lookups, and any exception in the pipeline becomes a
 * rejection instead of propagating.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Orchestrates the AI review pipeline from technical signal to parsed decision.
 */
public class PromptDrivenAIDecisionEngine implements AIDecisionEngine, AIDecisionAuditTrail {

    /**
     * Confidence given to a relaxed override in NORMAL mode when the signal is not STRONG. SAFE
     * and AGGRESSIVE use their own literals in relaxedMinConfidence.
     */
    private static final BigDecimal RELAXED_MIN_CONFIDENCE = new BigDecimal("0.62");

    /**
     * Confidence given to a relaxed override of a STRONG signal in NORMAL mode. It is deliberately
     * above RELAXED_MIN_CONFIDENCE so that stronger signals carry more confidence.
     */
    private static final BigDecimal STRONG_SIGNAL_CONFIDENCE = new BigDecimal("0.68");
    /**
     * Default NORMAL-mode minimum for volume divided by average volume. The SAFE and AGGRESSIVE
     * thresholds are derived from it, and the full constructor falls back to it when passed null.
     */
    private static final BigDecimal RELAXED_VOLUME_RATIO = new BigDecimal("1.50");
    /**
     * NORMAL-mode minimum gap between fast and slow EMA as a fraction of price; 0.00050 means
     * 0.05% of price.
     */
    private static final BigDecimal RELAXED_TREND_SPREAD = new BigDecimal("0.00050");

    
    /**
     * Collaborators used in sequence by review: the builder produces the prompt, the client
     * returns raw text, the parser turns that text into an AIDecision, and the logger records
     * every stage.
     */
    private final AIClient aiClient;
    private final AIPromptBuilder promptBuilder;
    private final AIResponseParser responseParser;
    private final AgentLogger logger;
    /**
     * Master switch for maybeRelaxReject. The side and live-margin flags that follow are consulted
     * only when this is true.
     */
    private final boolean relaxedPolicyEnabled;
    private final boolean relaxedPolicyAllowInLiveSpotMargin;
    private final boolean relaxedPolicyAllowBuy;
    private final boolean relaxedPolicyAllowSell;
    private final BigDecimal relaxedPolicyNormalMinVolumeRatio;
    /**
     * When true, MEDIUM signals can pass the relaxed override, but only in AGGRESSIVE mode.
     * Otherwise only STRONG signals qualify.
     */
    private final boolean relaxedPolicyAggressiveAllowMedium;
    /**
     * When true, an AI reason containing "weak trend" blocks the relaxed override outright, even
     * though isRelaxableReason would accept that phrase.
     */
    private final boolean relaxedPolicyBlockOnWeakTrend;
    /**
     * When true, an AI reason containing "unclear price structure" blocks the relaxed override in
     * the same way as the weak-trend flag.
     */
    private final boolean relaxedPolicyBlockOnUnclearStructure;
    private final boolean relaxedPolicySellAllowInLiveSpotMargin;
    /**
     * Scale-in settings. When enabled, an approved BUY or SELL is cut to a starter fraction, which
     * applyStarterPositionSizing clamps to between 0.01 and 0.50.
     */
    private final boolean scaleInEnabled;
    private final BigDecimal scaleInInitialPct;
    /**
     * Anti-chop settings used by classifyMarketRegime. The regime counts as CHOPPY if any one test
     * trips: EMA spread below the minimum, RSI inside the low/high band inclusive, volume ratio
     * below the minimum, or a narrow high-low range over the lookback window.
     */
    private final boolean antiChopEnabled;
    private final BigDecimal antiChopMinEmaSpread;
    private final BigDecimal antiChopRsiLow;
    private final BigDecimal antiChopRsiHigh;
    private final BigDecimal antiChopMinVolumeRatio;
    private final int antiChopRangeLookback;
    private final BigDecimal antiChopMaxRangePct;
    /**
     * Audit stores keyed by trace id. This class only adds or overwrites entries, and a later
     * request with the same id replaces the earlier payload.
     */
    private final Map<String, String> promptsByTraceId = new ConcurrentHashMap<>();
    private final Map<String, String> rawResponsesByTraceId = new ConcurrentHashMap<>();
    

    /**
     * Creates the prompt-driven AI engine with its required collaborators.
     *
     * @param aiClient transport-level client used to contact the model provider
     * @param promptBuilder builder that serializes request context into the AI prompt
     * @param responseParser parser that converts raw model output into a structured decision
     * @param logger structured logger used for prompt, response, and failure events
     */
    public PromptDrivenAIDecisionEngine(AIClient aiClient,
                                        AIPromptBuilder promptBuilder,
                                        AIResponseParser responseParser,
                                        AgentLogger logger) {
        // Enables the relaxed override for both sides, and for BUY in live spot-margin accounts.
        // The 8-argument constructor then leaves scale-in and anti-chop off.
        this(aiClient, promptBuilder, responseParser, logger, true, true, true, true);
    }

    public PromptDrivenAIDecisionEngine(AIClient aiClient,
                                        AIPromptBuilder promptBuilder,
                                        AIResponseParser responseParser,
                                        AgentLogger logger,
                                        boolean relaxedPolicyEnabled,
                                        boolean relaxedPolicyAllowInLiveSpotMargin,
                                        boolean relaxedPolicyAllowBuy,
                                        boolean relaxedPolicyAllowSell) {
        this.aiClient = aiClient;
        this.promptBuilder = promptBuilder;
        this.responseParser = responseParser;
        this.logger = logger;
        this.relaxedPolicyEnabled = relaxedPolicyEnabled;
        this.relaxedPolicyAllowInLiveSpotMargin = relaxedPolicyAllowInLiveSpotMargin;
        this.relaxedPolicyAllowBuy = relaxedPolicyAllowBuy;
        this.relaxedPolicyAllowSell = relaxedPolicyAllowSell;
        // The narrower constructor fixes every remaining policy to defaults: NORMAL volume ratio
        // 1.50, MEDIUM signals not allowed in AGGRESSIVE, weak-trend and unclear-structure reasons
        // blocking, scale-in and anti-chop disabled.
        this.relaxedPolicyNormalMinVolumeRatio = RELAXED_VOLUME_RATIO;
        this.relaxedPolicyAggressiveAllowMedium = false;
        this.relaxedPolicyBlockOnWeakTrend = true;
        this.relaxedPolicyBlockOnUnclearStructure = true;
        this.relaxedPolicySellAllowInLiveSpotMargin = false;
        this.scaleInEnabled = false;
        this.scaleInInitialPct = new BigDecimal("0.30");
        this.antiChopEnabled = false;
        this.antiChopMinEmaSpread = new BigDecimal("0.00050");
        this.antiChopRsiLow = new BigDecimal("45");
        this.antiChopRsiHigh = new BigDecimal("55");
        this.antiChopMinVolumeRatio = BigDecimal.ONE;
        this.antiChopRangeLookback = 6;
        this.antiChopMaxRangePct = new BigDecimal("0.0012");
    }

    public PromptDrivenAIDecisionEngine(AIClient aiClient,
                                        AIPromptBuilder promptBuilder,
                                        AIResponseParser responseParser,
                                        AgentLogger logger,
                                        boolean relaxedPolicyEnabled,
                                        boolean relaxedPolicyAllowInLiveSpotMargin,
                                        boolean relaxedPolicyAllowBuy,
                                        boolean relaxedPolicyAllowSell,
                                        BigDecimal relaxedPolicyNormalMinVolumeRatio,
                                        boolean relaxedPolicyAggressiveAllowMedium,
                                        boolean relaxedPolicyBlockOnWeakTrend,
                                        boolean relaxedPolicyBlockOnUnclearStructure,
                                        boolean relaxedPolicySellAllowInLiveSpotMargin,
                                        boolean scaleInEnabled,
                                        BigDecimal scaleInInitialPct,
                                        boolean antiChopEnabled,
                                        BigDecimal antiChopMinEmaSpread,
                                        BigDecimal antiChopRsiLow,
                                        BigDecimal antiChopRsiHigh,
                                        BigDecimal antiChopMinVolumeRatio,
                                        int antiChopRangeLookback,
                                        BigDecimal antiChopMaxRangePct) {
        this.aiClient = aiClient;
        this.promptBuilder = promptBuilder;
        this.responseParser = responseParser;
        this.logger = logger;
        this.relaxedPolicyEnabled = relaxedPolicyEnabled;
        this.relaxedPolicyAllowInLiveSpotMargin = relaxedPolicyAllowInLiveSpotMargin;
        this.relaxedPolicyAllowBuy = relaxedPolicyAllowBuy;
        this.relaxedPolicyAllowSell = relaxedPolicyAllowSell;
        // Every nullable BigDecimal setting falls back to the same default the narrower
        // constructor uses. Passing null therefore behaves the same as not configuring the value.
        this.relaxedPolicyNormalMinVolumeRatio = value(relaxedPolicyNormalMinVolumeRatio, RELAXED_VOLUME_RATIO);
        this.relaxedPolicyAggressiveAllowMedium = relaxedPolicyAggressiveAllowMedium;
        this.relaxedPolicyBlockOnWeakTrend = relaxedPolicyBlockOnWeakTrend;
        this.relaxedPolicyBlockOnUnclearStructure = relaxedPolicyBlockOnUnclearStructure;
        this.relaxedPolicySellAllowInLiveSpotMargin = relaxedPolicySellAllowInLiveSpotMargin;
        this.scaleInEnabled = scaleInEnabled;
        this.scaleInInitialPct = value(scaleInInitialPct, new BigDecimal("0.30"));
        this.antiChopEnabled = antiChopEnabled;
        this.antiChopMinEmaSpread = value(antiChopMinEmaSpread, new BigDecimal("0.00050"));
        this.antiChopRsiLow = value(antiChopRsiLow, new BigDecimal("45"));
        this.antiChopRsiHigh = value(antiChopRsiHigh, new BigDecimal("55"));
        this.antiChopMinVolumeRatio = value(antiChopMinVolumeRatio, BigDecimal.ONE);
        // The lookback is floored at 2, so 0 or a negative value still compares at least two
        // candles in hasNarrowRecentRange.
        this.antiChopRangeLookback = Math.max(2, antiChopRangeLookback);
        this.antiChopMaxRangePct = value(antiChopMaxRangePct, new BigDecimal("0.0012"));
    }

    /**
     * Reviews the request by constructing the prompt, contacting the model, and parsing the response.
     *
     * @param request normalized AI request including signal, market state, and portfolio context
     * @return the parsed {@link AIDecision} or a rejection decision when validation fails
     */
    @Override
    public AIDecision review(AIDecisionRequest request) {
        // A single try covers prompt building, the client call, parsing and every policy step. A
        // failure at any point, including a null indicator value hit during relaxation, ends as a
        // rejection in the catch block.
        try {
            String prompt = promptBuilder.build(request);
            // The prompt is stored and logged before the client call, so it stays available
            // through promptFor even when the request to the model fails.
            remember(promptsByTraceId, request.getTraceId(), prompt);
            logger.infoEvent("brain.ai", "ai_prompt", request.getTraceId(), prompt);
            
            String rawResponse = aiClient.requestDecision(request, prompt);
            // The raw reply is stored before parsing, so rawResponseFor can return the text that
            // caused a parse failure.
            remember(rawResponsesByTraceId, request.getTraceId(), rawResponse);
            logger.infoEvent(
                    "brain.ai",
                    "ai_raw_response",
                    request.getTraceId(),
                    rawResponse
            );

            AIDecision parsed = responseParser.parse(rawResponse);
            // Order matters here. Relaxation runs first so an overridden reject receives its own
            // sizing. The fallback fills a null fraction before the starter cap compares against
            // it. The confidence floor runs last so it sees the final confidence and the
            // RELAXED_REJECTION_POLICY source marker.
            AIDecision decision = enforceApprovalConfidenceFloor(
                    applyStarterPositionSizing(
                            applyPositionFractionFallback(maybeRelaxReject(parsed, request), request),
                            request
                    ),
                    request
            );
            
            logger.infoEvent(
                    "brain.ai",
                    "ai_parsed_decision",
                    request.getTraceId(),
                    decision
            );
            
            return decision;
            
        } catch (Exception exception) {
            logger.errorEvent(
                    "brain.ai",
                    "ai_failure",
                    request.getTraceId(),
                    request,
                    exception
            );
            
            // The failure is turned into a reject carrying the signal type and the exception
            // message, so callers always receive a decision object rather than an exception.
            return AIDecision.reject(
                    request.getTraceId(),
                    request.getSignal().getSignalType(),
                    "AI validation failed: " + exception.getMessage()
            );
        }
    }

    @Override
    public String promptFor(String traceId) {
        // A null trace id is answered directly, because ConcurrentHashMap does not accept null
        // keys on lookup.
        return traceId == null ? null : promptsByTraceId.get(traceId);
    }
    

    @Override
    public String rawResponseFor(String traceId) {
        return traceId == null ? null : rawResponsesByTraceId.get(traceId);
    }

    private void remember(Map<String, String> store, String traceId, String payload) {
        // Skips null or blank ids and null payloads. ConcurrentHashMap rejects null keys and
        // values, and a blank id could not be looked up meaningfully later.
        if (traceId == null || traceId.isBlank() || payload == null) {
            return;
        }

        store.put(traceId, payload);
    }

    private AIDecision applyPositionFractionFallback(AIDecision decision, AIDecisionRequest request) {
        // Rejections carry no size, so only approved decisions are considered for a fallback
        // fraction.
        if (!decision.isApproved()) {
            return decision;
        }
        
        // A fraction supplied by the model, or already set by the relaxed override, is kept as is.
        if (decision.getPositionFraction() != null) {
            return decision;
        }
        
        ExecutionMode mode = modeOf(request);
        // The fraction is derived from mode and confidence. For example, NORMAL with confidence
        // 0.72 falls in the 0.70 to 0.85 band and gets 0.75, while AGGRESSIVE with 0.90 gets 1.
        BigDecimal fallbackFraction = fallbackPositionFraction(mode, decision.getConfidence());
        
        AIDecision enriched = decision.toBuilder()
                .positionFraction(fallbackFraction)
                .positionFractionSource("FALLBACK_CONFIDENCE_POLICY")
                .reason(decision.getReason() + " | positionFraction fallback applied")
                .build();

        logger.warnEvent(
                "brain.ai",
                "ai_position_fraction_fallback",
                request.getTraceId(),
                enriched
        );
        
        return enriched;
    }

    private AIDecision applyStarterPositionSizing(AIDecision decision, AIDecisionRequest request) {
        // The starter cap applies only when scale-in is on and the decision is an approved one
        // with a signal. HOLD or NONE sides pass through unchanged below.
        if (!scaleInEnabled || decision == null || !decision.isApproved() || request == null || request.getSignal() == null) {
            return decision;
        }
        SignalType side = request.getSignal().getSignalType();
        boolean buyAllowed = side == SignalType.BUY;
        boolean sellAllowed = side == SignalType.SELL;
        if (!buyAllowed && !sellAllowed) {
            return decision;
        }
        // A missing fraction is treated as full size 1, so it is still cut down to the starter
        // size.
        BigDecimal current = decision.getPositionFraction() == null ? BigDecimal.ONE : decision.getPositionFraction();
        // The configured percentage is clamped to the range 0.01 to 0.50. For example, 0.30 stays
        // 0.30, 0.80 becomes 0.50 and 0 becomes 0.01.
        BigDecimal starter = scaleInInitialPct.max(new BigDecimal("0.01")).min(new BigDecimal("0.50"));
        // A decision that is already at or below the starter size is left alone, so this step only
        // ever shrinks a position. For example, a current 0.25 against a starter of 0.30 is
        // unchanged.
        if (current.compareTo(starter) <= 0) {
            return decision;
        }
        AIDecision resized = decision.toBuilder()
                .positionFraction(starter)
                .positionFractionSource("STARTER_POSITION_SCALE_IN_POLICY")
                .reason(decision.getReason() + " | starter position applied: initialPct=" + starter)
                .build();
        logger.infoEvent("brain.ai", "STARTER_POSITION_OPENED", request.getTraceId(), Map.of(
                "symbol", "UNKNOWN",
                "side", side,
                "executionMode", modeOf(request),
                "signalStrength", request.getSignal().getStrength(),
                "technicalConfidence", value(resized.getTechnicalConfidence(), BigDecimal.ZERO),
                "currentScaleStage", "STARTER_OPEN",
                "positionFraction", starter,
                "reason", "Initial entry reduced before RiskManager sizing"));
        return resized;
    }

    private AIDecision maybeRelaxReject(AIDecision decision, AIDecisionRequest request) {
        // Only rejections are candidates for relaxation. A missing signal or missing indicators
        // leaves the decision untouched rather than failing.
        if (decision.isApproved() || request == null || request.getSignal() == null || request.getIndicatorResult() == null) {
            return decision;
        }
        if (!relaxedPolicyEnabled || !relaxedPolicySideAllowed(request)) {
            return decision;
        }
        // A live spot-margin account is one whose account snapshot source does not contain
        // SIMULATED. In such an account the override is refused unless it is explicitly allowed,
        // and the refusal is logged.
        if (isLiveSpotMarginRequest(request) && (!relaxedPolicyAllowInLiveSpotMargin
                || (request.getSignal().getSignalType() == SignalType.SELL && !relaxedPolicySellAllowInLiveSpotMargin))) {
            logger.warnEvent("brain.ai", "ai_relaxed_reject_override_blocked", request.getTraceId(), Map.of(
                    "reason", "RELAXED_POLICY_DISABLED_FOR_LIVE_SPOT_MARGIN",
                    "signalType", request.getSignal().getSignalType()));
            return decision;
        }
        ExecutionMode mode = modeOf(request);
        // SAFE mode never receives an override from this method, whatever the indicators show.
        if (mode == ExecutionMode.SAFE) {
            return decision;
        }

        // The AI reason is lowercased once, so every phrase check below is a case-insensitive
        // substring match. A null reason becomes empty and matches nothing.
        String reason = decision.getReason() == null ? "" : decision.getReason().toLowerCase();
        boolean strongSignal = request.getSignal().getStrength() == com.quameno.smarttrade.model.SignalStrength.STRONG;
        // The block checks run before the relaxable-reason checks. In NORMAL mode this means any
        // non-STRONG signal is stopped here. A reason containing "low volume" or "chop" is also
        // stopped here, even though isRelaxableReason lists "low volume".
        if (blocksByAiReason(reason, mode, request.getSignal().getStrength())) {
            logger.warnEvent("brain.ai", "RELAXED_FALLBACK_BLOCKED_WEAK_STRUCTURE", request.getTraceId(), Map.of(
                    "side", request.getSignal().getSignalType(),
                    "executionMode", mode,
                    "signalStrength", request.getSignal().getStrength(),
                    "reason", decision.getReason()));
            return decision;
        }
        // To proceed, the reason must name a soft technical doubt and must not mention a hard risk
        // or account constraint. For example, "weak trend but stop loss too tight" fails because
        // of "stop loss".
        if (!isRelaxableReason(reason, strongSignal) || isHardAiRejectionReason(reason)) {
            return decision;
        }

        IndicatorResult indicators = request.getIndicatorResult();
        // A missing or non-positive price is replaced by 1. This keeps the EMA-spread division
        // from dividing by zero and gives buildTradePlan a positive price.
        BigDecimal price = request.getCurrentPrice() != null && request.getCurrentPrice().compareTo(BigDecimal.ZERO) > 0
                ? request.getCurrentPrice()
                : BigDecimal.ONE;
        // Volume over average volume, to 4 decimals. For example, 1500 over 1000 gives 1.5000. A
        // missing or non-positive average gives a neutral ratio of 1.
        BigDecimal volumeRatio = indicators.getAvgVolume() == null || indicators.getAvgVolume().compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ONE
                : indicators.getVolume().divide(indicators.getAvgVolume(), 4, RoundingMode.HALF_UP);
        // Absolute EMA gap as a fraction of price, to 6 decimals. For example, fast 100.2 and slow
        // 100.1 at price 100 give 0.001000. A null EMA here throws and review turns it into a
        // rejection.
        BigDecimal emaSpread = indicators.getEmaFast().subtract(indicators.getEmaSlow()).abs()
                .divide(price, 6, RoundingMode.HALF_UP);
        boolean mediumSignal = request.getSignal().getStrength() == com.quameno.smarttrade.model.SignalStrength.MEDIUM;
        boolean weakSignal = request.getSignal().getStrength() == com.quameno.smarttrade.model.SignalStrength.WEAK;
        boolean technicalAlignment = hasTechnicalAlignment(request.getSignal().getSignalType(), indicators);
        boolean structureAcceptable = hasAcceptableStructure(
                request.getSignal().getSignalType(),
                request.getRecentCandles(),
                mode,
                strongSignal
        );
        // Both thresholds depend on mode and strength. For example, a STRONG signal in NORMAL mode
        // needs a spread of at least 0.000175 and a volume ratio of at least 1.30.
        boolean trendHealthy = emaSpread.compareTo(relaxedTrendSpread(mode, request.getSignal().getStrength())) >= 0;
        boolean volumeHealthy = volumeRatio.compareTo(relaxedVolumeRatio(mode, request.getSignal().getStrength())) >= 0;
        // With anti-chop disabled this returns UNKNOWN, which never blocks. Only an explicit
        // CHOPPY result stops the override.
        String marketRegime = classifyMarketRegime(request, emaSpread, volumeRatio);
        if ("CHOPPY".equals(marketRegime)) {
            logger.warnEvent("brain.ai", "TRADE_BLOCKED_CHOPPY_MARKET", request.getTraceId(), Map.of(
                    "side", request.getSignal().getSignalType(),
                    "executionMode", mode,
                    "signalStrength", request.getSignal().getStrength(),
                    "volumeRatio", volumeRatio,
                    "emaSpreadPct", emaSpread.multiply(new BigDecimal("100")),
                    "reason", "marketRegime=CHOPPY"));
            return decision;
        }
        // Because NORMAL non-STRONG signals were already blocked above, this effectively admits
        // STRONG signals, plus MEDIUM signals in AGGRESSIVE mode when that flag is on. WEAK
        // signals are never admitted.
        boolean signalAllowed = strongSignal
                || mediumSignal && mode == ExecutionMode.AGGRESSIVE && relaxedPolicyAggressiveAllowMedium;

        // Every filter must pass. A single failure keeps the original rejection, and the failure
        // is logged with the measured ratio and spread, the spread shown in percent.
        if (!technicalAlignment || !trendHealthy || !volumeHealthy || !structureAcceptable || !signalAllowed) {
            logger.warnEvent("brain.ai", "SCALE_IN_ADD_BLOCKED", request.getTraceId(), Map.of(
                    "side", request.getSignal().getSignalType(),
                    "executionMode", mode,
                    "signalStrength", request.getSignal().getStrength(),
                    "volumeRatio", volumeRatio,
                    "emaSpreadPct", emaSpread.multiply(new BigDecimal("100")),
                    "reason", "Relaxed fallback filters rejected setup"));
            return decision;
        }
        // The AI's rejection carries no usable levels, so entry, stop and target are computed
        // locally from the price, recent candle extremes and the request's minimum risk/reward.
        TradePlan tradePlan = buildTradePlan(request.getSignal().getSignalType(), price, request.getRecentCandles(), request.getMinRiskReward());
        // Confidence is a fixed per-mode value, not anything the model returned. In NORMAL mode,
        // for example, STRONG gets 0.68 and other admitted signals get 0.62; the later floor may
        // still raise these.
        BigDecimal confidence = strongSignal ? strongSignalConfidence(mode) : relaxedMinConfidence(mode);
        BigDecimal positionFraction = relaxedPositionFraction(mode, strongSignal);
        // The override is built as a fresh approval. It keeps the trace id and the original AI
        // reason as the technical reason, copies the request's execution and borrowing flags, and
        // tags the sizing source so enforceApprovalConfidenceFloor can recognise it.
        AIDecision relaxed = AIDecision.builder()
                .traceId(decision.getTraceId())
                .decision(AIDecisionStatus.APPROVE)
                .signalType(request.getSignal().getSignalType())
                .technicalDecision("APPROVE")
                .technicalConfidence(confidence)
                .technicalReason(decision.getTechnicalReason() == null ? decision.getReason() : decision.getTechnicalReason())
                .operationalDecision("EXECUTABLE")
                .executionAllowed(request.getExecutionAllowed())
                .borrowingAvailable(request.getBorrowingAvailable())
                .operationalReason("Relaxed policy confirmed technical setup; final execution remains guarded by RiskManager and exchange preflight.")
                .entryPrice(tradePlan.entryPrice())
                .stopLoss(tradePlan.stopLoss())
                .takeProfit(tradePlan.takeProfit())
                .riskReward(tradePlan.riskReward())
                .confidence(confidence)
                .positionFraction(positionFraction)
                .positionFractionSource("RELAXED_REJECTION_POLICY")
                .reason(decision.getReason()
                        + " | fallback override approved by " + mode + " entry relaxation"
                        + ": aligned EMA/RSI, volumeRatio=" + volumeRatio
                        + ", emaSpread=" + emaSpread)
                .build();
        logger.warnEvent("brain.ai", "ai_relaxed_reject_override", request.getTraceId(), relaxed);
        logger.warnEvent("brain.ai", "RELAXED_FALLBACK_APPROVED", request.getTraceId(), Map.of(
                "side", request.getSignal().getSignalType(),
                "executionMode", mode,
                "signalStrength", request.getSignal().getStrength(),
                "technicalConfidence", confidence,
                "volumeRatio", volumeRatio,
                "emaSpreadPct", emaSpread.multiply(new BigDecimal("100")),
                "reason", "Relaxed fallback approved strong technical setup"));
        return relaxed;
    }

    /**
     * Returns true to stop the override entirely. NORMAL mode tolerates only STRONG signals; after
     * that, volume and chop wording always block, and weak-trend and unclear-structure wording
     * block when their flags are set.
     */
    private boolean blocksByAiReason(String reason, ExecutionMode mode, com.quameno.smarttrade.model.SignalStrength strength) {
        if (mode == ExecutionMode.NORMAL && strength != com.quameno.smarttrade.model.SignalStrength.STRONG) {
            return true;
        }
        if (reason.contains("low volume") || reason.contains("choppy market") || reason.contains("chop")) {
            return true;
        }
        if (relaxedPolicyBlockOnWeakTrend && reason.contains("weak trend")) {
            return true;
        }
        return relaxedPolicyBlockOnUnclearStructure && reason.contains("unclear price structure");
    }

    /**
     * Disabled anti-chop returns UNKNOWN without logging. When enabled, each result is logged
     * together with the four component flags so a blocked trade can be explained.
     */
    private String classifyMarketRegime(AIDecisionRequest request, BigDecimal emaSpread, BigDecimal volumeRatio) {
        if (!antiChopEnabled || request == null || request.getIndicatorResult() == null) {
            return "UNKNOWN";
        }
        IndicatorResult indicators = request.getIndicatorResult();
        boolean lowSpread = emaSpread.compareTo(antiChopMinEmaSpread) < 0;
        boolean neutralRsi = indicators.getRsi() != null
                && indicators.getRsi().compareTo(antiChopRsiLow) >= 0
                && indicators.getRsi().compareTo(antiChopRsiHigh) <= 0;
        boolean lowVolume = volumeRatio.compareTo(antiChopMinVolumeRatio) < 0;
        boolean narrowRange = hasNarrowRecentRange(request.getRecentCandles(), request.getCurrentPrice());
        // TRENDING requires all four chop tests to be false. For example, healthy spread and
        // volume with RSI at 50 still yields CHOPPY because 50 lies inside the default 45 to 55
        // band.
        String regime = !lowSpread && !neutralRsi && !lowVolume && !narrowRange ? "TRENDING" : "CHOPPY";
        logger.infoEvent("brain.ai", "MARKET_REGIME_CLASSIFIED", request.getTraceId(), Map.of(
                "marketRegime", regime,
                "volumeRatio", volumeRatio,
                "emaSpreadPct", emaSpread.multiply(new BigDecimal("100")),
                "rsi", indicators.getRsi(),
                "reason", "lowSpread=" + lowSpread + ",neutralRsi=" + neutralRsi + ",lowVolume=" + lowVolume + ",narrowRange=" + narrowRange));
        return regime;
    }

    private boolean hasNarrowRecentRange(List<MarketData> candles, BigDecimal currentPrice) {
        // With too few candles or no usable price, the range test reports not narrow, so it cannot
        // make the regime CHOPPY on its own.
        if (candles == null || candles.size() < antiChopRangeLookback || currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // Takes only the newest antiChopRangeLookback candles, assuming the list is ordered oldest
        // to newest.
        List<MarketData> window = candles.subList(Math.max(0, candles.size() - antiChopRangeLookback), candles.size());
        BigDecimal high = window.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(currentPrice);
        BigDecimal low = window.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(currentPrice);
        // For example, a window high of 100.10 and low of 100.00 at price 100 gives 0.001000,
        // which is at or below the default 0.0012, so the range counts as narrow.
        BigDecimal rangePct = high.subtract(low).abs().divide(currentPrice, 6, RoundingMode.HALF_UP);
        return rangePct.compareTo(antiChopMaxRangePct) <= 0;
    }

    /**
     * Soft reasons the override may overrule. Generic rejection wording from
     * isStrongTechnicalRejection qualifies only for STRONG signals.
     */
    private boolean isRelaxableReason(String reason, boolean strongSignal) {
        return reason.contains("weak trend")
                || reason.contains("low volume")
                || reason.contains("partial volume")
                || reason.contains("unclear price structure")
                || reason.contains("insufficient confirmation")
                || reason.contains("neutral")
                || reason.contains("borderline")
                || (strongSignal && isStrongTechnicalRejection(reason));
    }

    private boolean isStrongTechnicalRejection(String reason) {
        return reason.contains("technical signal")
                || reason.contains("technical setup")
                || reason.contains("setup rejected")
                || reason.contains("trade rejected")
                || reason.contains("ai rejected trade");
    }

    /**
     * Only BUY and SELL can be relaxed, each behind its own flag. Any other signal type returns
     * false.
     */
    private boolean relaxedPolicySideAllowed(AIDecisionRequest request) {
        SignalType side = request.getSignal().getSignalType();
        return (side == SignalType.BUY && relaxedPolicyAllowBuy)
                || (side == SignalType.SELL && relaxedPolicyAllowSell);
    }

    /**
     * All conditions must hold: SPOT_MARGIN trading mode, margin explicitly enabled, and a
     * snapshot source that is present and does not contain SIMULATED in any case. A null source is
     * treated as not live.
     */
    private boolean isLiveSpotMarginRequest(AIDecisionRequest request) {
        return request.getTradingMode() == TradingMode.SPOT_MARGIN
                && Boolean.TRUE.equals(request.getMarginEnabled())
                && request.getAccountSnapshot() != null
                && request.getAccountSnapshot().getSource() != null
                && !request.getAccountSnapshot().getSource().toUpperCase().contains("SIMULATED");
    }

    /**
     * Phrases pointing to risk, sizing, balance, borrowing or exposure constraints, which the
     * relaxed override must never overrule.
     */
    private boolean isHardAiRejectionReason(String reason) {
        return reason.contains("invalid stop")
                || reason.contains("stop loss")
                || reason.contains("risk/reward")
                || reason.contains("min risk")
                || reason.contains("minimum")
                || reason.contains("floor")
                || reason.contains("borrow")
                || reason.contains("balance")
                || reason.contains("exposure")
                || reason.contains("overextended");
    }

    /**
     * BUY needs the fast EMA above the slow EMA and RSI below 70. Anything else that is not NONE
     * is treated as SELL, needing the fast EMA below the slow EMA and RSI above 30. Equal EMAs
     * fail both sides.
     */
    private boolean hasTechnicalAlignment(SignalType signalType, IndicatorResult indicators) {
        if (signalType == null || indicators == null || signalType == SignalType.NONE) {
            return false;
        }
        if (signalType == SignalType.BUY) {
            return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                    && indicators.getRsi().compareTo(new BigDecimal("70")) < 0;
        }
        return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
                && indicators.getRsi().compareTo(new BigDecimal("30")) > 0;
    }

    /**
     * A missing request or execution mode is treated as NORMAL. The switch-based threshold methods
     * therefore always receive a non-null mode from here.
     */
    private ExecutionMode modeOf(AIDecisionRequest request) {
        return request != null && request.getExecutionMode() != null ? request.getExecutionMode() : ExecutionMode.NORMAL;
    }

    /**
     * Applies only to approvals that carry a confidence. A null confidence passes unchecked.
     */
    private AIDecision enforceApprovalConfidenceFloor(AIDecision decision, AIDecisionRequest request) {
        if (decision == null || !decision.isApproved()) {
            return decision;
        }
        BigDecimal minimum = minimumApprovalConfidence(request);
        if (decision.getConfidence() == null || decision.getConfidence().compareTo(minimum) >= 0) {
            return decision;
        }
        // A relaxed override is raised to the floor instead of being rejected. For example, a 0.62
        // relaxed approval against a 0.65 minimum becomes 0.65 with a note appended to its reason.
        if ("RELAXED_REJECTION_POLICY".equals(decision.getPositionFractionSource())) {
            AIDecision normalized = decision.toBuilder()
                    .confidence(minimum)
                    .reason(decision.getReason() + " | confidence aligned to minimum approval policy " + minimum)
                    .build();
            logger.warnEvent("brain.ai", "ai_confidence_floor_applied", request.getTraceId(), normalized);
            return normalized;
        }
        // Any other approval below the floor is replaced by a rejection showing both values to 2
        // decimals. For example, a model confidence of 0.55 with no request minimum gives
        // "aiConfidence=0.55 threshold=0.60".
        AIDecision rejected = AIDecision.reject(
                decision.getTraceId(),
                decision.getSignalType(),
                "AI approval below minimum confidence policy: aiConfidence="
                        + decision.getConfidence().setScale(2, RoundingMode.HALF_UP)
                        + " threshold="
                        + minimum.setScale(2, RoundingMode.HALF_UP));
        logger.warnEvent("brain.ai", "ai_confidence_floor_reject", request.getTraceId(), rejected);
        return rejected;
    }

    /**
     * Confidence for relaxed approvals of non-STRONG signals. It steps down from SAFE to
     * AGGRESSIVE.
     */
    private BigDecimal relaxedMinConfidence(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.70");
            case NORMAL -> RELAXED_MIN_CONFIDENCE;
            case AGGRESSIVE -> new BigDecimal("0.58");
        };
    }

    /**
     * Confidence for relaxed approvals of STRONG signals, always 0.06 above the matching
     * non-strong value.
     */
    private BigDecimal strongSignalConfidence(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.76");
            case NORMAL -> STRONG_SIGNAL_CONFIDENCE;
            case AGGRESSIVE -> new BigDecimal("0.64");
        };
    }

    /**
     * Base volume thresholds. SAFE is never below 1, NORMAL is the configured ratio, and
     * AGGRESSIVE is capped at 1.20; with the default 1.50 these give 1.50, 1.50 and 1.20.
     */
    private BigDecimal relaxedVolumeRatio(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> relaxedPolicyNormalMinVolumeRatio.max(BigDecimal.ONE);
            case NORMAL -> relaxedPolicyNormalMinVolumeRatio;
            case AGGRESSIVE -> relaxedPolicyNormalMinVolumeRatio.min(new BigDecimal("1.20"));
        };
    }

    /**
     * STRONG lowers the base by 0.20 with a floor of 0.25. WEAK raises it but caps it at 1. With
     * defaults, NORMAL gives 1.30 for STRONG and min(1.65, 1) = 1.00 for WEAK, and AGGRESSIVE
     * gives 1.00 for STRONG.
     */
    private BigDecimal relaxedVolumeRatio(ExecutionMode mode, com.quameno.smarttrade.model.SignalStrength strength) {
        BigDecimal base = relaxedVolumeRatio(mode);
        if (strength == com.quameno.smarttrade.model.SignalStrength.STRONG) {
            return base.subtract(new BigDecimal("0.20")).max(new BigDecimal("0.25"));
        }
        if (strength == com.quameno.smarttrade.model.SignalStrength.WEAK) {
            return base.add(mode == ExecutionMode.AGGRESSIVE ? new BigDecimal("0.05") : new BigDecimal("0.15")).min(BigDecimal.ONE);
        }
        return base;
    }

    /**
     * Base EMA-spread thresholds as a fraction of price. SAFE requires twenty times NORMAL, and
     * AGGRESSIVE accepts almost flat averages.
     */
    private BigDecimal relaxedTrendSpread(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.0010");
            case NORMAL -> RELAXED_TREND_SPREAD;
            case AGGRESSIVE -> new BigDecimal("0.00003");
        };
    }

    /**
     * STRONG scales the base by 0.35 with a floor of 0.00001, and WEAK multiplies it. For example,
     * NORMAL gives 0.000175 for STRONG and 0.0010 for WEAK, and AGGRESSIVE STRONG gives 0.0000105.
     */
    private BigDecimal relaxedTrendSpread(ExecutionMode mode, com.quameno.smarttrade.model.SignalStrength strength) {
        BigDecimal base = relaxedTrendSpread(mode);
        if (strength == com.quameno.smarttrade.model.SignalStrength.STRONG) {
            return base.multiply(new BigDecimal("0.35")).max(new BigDecimal("0.00001"));
        }
        if (strength == com.quameno.smarttrade.model.SignalStrength.WEAK) {
            return base.multiply(mode == ExecutionMode.AGGRESSIVE ? new BigDecimal("1.50") : new BigDecimal("2.00"));
        }
        return base;
    }

    /**
     * Fixed size for relaxed approvals. It grows with mode aggressiveness and is larger for STRONG
     * signals; for example, NORMAL gives 0.75 for STRONG and 0.50 otherwise.
     */
    private BigDecimal relaxedPositionFraction(ExecutionMode mode, boolean strongSignal) {
        return switch (mode) {
            case SAFE -> strongSignal ? new BigDecimal("0.50") : new BigDecimal("0.25");
            case NORMAL -> strongSignal ? new BigDecimal("0.75") : new BigDecimal("0.50");
            case AGGRESSIVE -> strongSignal ? new BigDecimal("0.85") : new BigDecimal("0.60");
        };
    }

    /**
     * Confidence bands are at least 0.85, at least 0.70, and below. For example, SAFE with 0.80
     * gets 0.50, and NORMAL with 0.60 gets 0.50. A null confidence would throw here and review
     * would turn it into a rejection.
     */
    private BigDecimal fallbackPositionFraction(ExecutionMode mode, BigDecimal confidence) {
        return switch (mode) {
            case SAFE -> confidence.compareTo(BigDecimal.valueOf(0.85)) >= 0
                    ? new BigDecimal("0.75")
                    : confidence.compareTo(BigDecimal.valueOf(0.70)) >= 0
                    ? new BigDecimal("0.50")
                    : new BigDecimal("0.25");
            case NORMAL -> confidence.compareTo(BigDecimal.valueOf(0.85)) >= 0
                    ? BigDecimal.ONE
                    : confidence.compareTo(BigDecimal.valueOf(0.70)) >= 0
                    ? new BigDecimal("0.75")
                    : new BigDecimal("0.50");
            case AGGRESSIVE -> confidence.compareTo(BigDecimal.valueOf(0.85)) >= 0
                    ? BigDecimal.ONE
                    : confidence.compareTo(BigDecimal.valueOf(0.70)) >= 0
                    ? new BigDecimal("0.85")
                    : new BigDecimal("0.60");
        };
    }

    /**
     * Null-coalescing helper for optional BigDecimal settings and logged values.
     */
    private BigDecimal value(BigDecimal candidate, BigDecimal fallback) {
        return candidate == null ? fallback : candidate;
    }

    /**
     * The default floor is 0.60. A request value is rounded to 2 decimals through its double
     * value, so 0.655 becomes 0.66.
     */
    private BigDecimal minimumApprovalConfidence(AIDecisionRequest request) {
        if (request == null || request.getMinApprovalConfidence() == null) {
            return new BigDecimal("0.60");
        }
        return BigDecimal.valueOf(request.getMinApprovalConfidence().doubleValue()).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Clear structure compares only the first and last candle. BUY needs both a higher high and a
     * higher low; anything else that is not NONE needs both a lower high and a lower low.
     */
    private boolean hasClearStructure(SignalType signalType, List<MarketData> candles) {
        if (candles == null || candles.size() < 2 || signalType == null || signalType == SignalType.NONE) {
            return false;
        }
        MarketData first = candles.get(0);
        MarketData last = candles.get(candles.size() - 1);
        return signalType == SignalType.BUY
                ? last.getHigh().compareTo(first.getHigh()) > 0 && last.getLow().compareTo(first.getLow()) > 0
                : last.getHigh().compareTo(first.getHigh()) < 0 && last.getLow().compareTo(first.getLow()) < 0;
    }

    private boolean hasAcceptableStructure(
            SignalType signalType,
            List<MarketData> candles,
            ExecutionMode mode,
            boolean strongSignal
    ) {
        // Clear structure is always enough. Otherwise SAFE mode and lists of fewer than two
        // candles are rejected before the looser momentum test.
        if (hasClearStructure(signalType, candles)) {
            return true;
        }
        if (mode == ExecutionMode.SAFE || candles == null || candles.size() < 2 || signalType == null || signalType == SignalType.NONE) {
            return false;
        }
        MarketData first = candles.get(0);
        MarketData last = candles.get(candles.size() - 1);
        BigDecimal closeChange = last.getClose().subtract(first.getClose());
        long alignedCloses = countAlignedCloses(signalType, candles);
        // The number of rising (or falling) close-to-close steps required is a share of the candle
        // count. With 9 candles, NORMAL needs 4 and AGGRESSIVE needs 3, and the value never falls
        // below 1.
        long requiredAlignedCloses = mode == ExecutionMode.AGGRESSIVE
                ? Math.max(1, candles.size() / 3)
                : Math.max(1, candles.size() / 2);
        boolean closeMomentum = signalType == SignalType.BUY
                ? closeChange.compareTo(BigDecimal.ZERO) >= 0
                : closeChange.compareTo(BigDecimal.ZERO) <= 0;
        // The net close change must not oppose the side. Then either enough steps must align, or,
        // for a STRONG signal, a single aligned step is enough.
        return closeMomentum && (alignedCloses >= requiredAlignedCloses || strongSignal && alignedCloses > 0);
    }

    /**
     * Counts consecutive close pairs moving with the side. Unchanged closes count for both BUY and
     * SELL, and any other side type counts nothing.
     */
    private long countAlignedCloses(SignalType signalType, List<MarketData> candles) {
        long aligned = 0;
        for (int i = 1; i < candles.size(); i++) {
            int sign = candles.get(i).getClose().compareTo(candles.get(i - 1).getClose());
            if ((signalType == SignalType.BUY && sign >= 0) || (signalType == SignalType.SELL && sign <= 0)) {
                aligned++;
            }
        }
        return aligned;
    }

    private TradePlan buildTradePlan(SignalType signalType,
                                     BigDecimal price,
                                     List<MarketData> candles,
                                     Double minRiskReward) {
        // A missing minimum risk/reward defaults to 2.00. A given value is rounded to 2 decimals
        // and used as the exact target multiple.
        BigDecimal fallbackRiskReward = minRiskReward == null
                ? new BigDecimal("2.00")
                : BigDecimal.valueOf(minRiskReward).setScale(2, RoundingMode.HALF_UP);
        List<MarketData> window = candles == null || candles.isEmpty() ? List.of() : candles;
        // BUY stops are anchored to the lowest low of the supplied candles and SELL stops to the
        // highest high. With no candles the level is the price itself, so the minimum-distance
        // rule decides the stop.
        BigDecimal structuralLevel = signalType == SignalType.BUY
                ? window.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(price)
                : window.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(price);
        // Minimum stop distance is 0.30% of price. For example, at price 100 the distance is
        // 0.3000.
        BigDecimal minimumDistance = price.multiply(new BigDecimal("0.0030")).setScale(4, RoundingMode.HALF_UP);
        // The stop is the wider of the structural level and the minimum distance. For a BUY at 100
        // with lowest low 99.5, the stop is 99.5 and the risk is 0.5; with lowest low 99.9, the
        // stop is 99.7 and the risk is 0.3.
        BigDecimal stopLoss = signalType == SignalType.BUY
                ? structuralLevel.min(price.subtract(minimumDistance))
                : structuralLevel.max(price.add(minimumDistance));
        BigDecimal riskDistance = signalType == SignalType.BUY
                ? price.subtract(stopLoss)
                : stopLoss.subtract(price);
        // Keeps the risk distance at no less than the minimum and re-derives the stop from it, so
        // the target below is never computed from a smaller risk.
        if (riskDistance.compareTo(minimumDistance) < 0) {
            riskDistance = minimumDistance;
            stopLoss = signalType == SignalType.BUY
                    ? price.subtract(riskDistance)
                    : price.add(riskDistance);
        }
        // The target sits the risk distance times the multiple beyond the entry. For example, a
        // BUY at 100 with risk 0.5 and multiple 2.00 targets 101.0000.
        BigDecimal takeProfit = signalType == SignalType.BUY
                ? price.add(riskDistance.multiply(fallbackRiskReward))
                : price.subtract(riskDistance.multiply(fallbackRiskReward));
        return new TradePlan(
                price.setScale(4, RoundingMode.HALF_UP),
                stopLoss.setScale(4, RoundingMode.HALF_UP),
                takeProfit.setScale(4, RoundingMode.HALF_UP),
                fallbackRiskReward);
    }

    /**
     * Immutable bundle of the locally computed levels that maybeRelaxReject copies into the
     * relaxed approval.
     */
    private record TradePlan(BigDecimal entryPrice,
                             BigDecimal stopLoss,
                             BigDecimal takeProfit,
                             BigDecimal riskReward) {
    }
}
