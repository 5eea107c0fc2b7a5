/*
 * Decides whether to ask for an AI opinion on the current market, builds a JSON dossier from
 * market context, entry timing, cost and the preliminary signal, and turns the JSON reply into an
 * AIMarketDossierDecision. observe drives the path: shouldCall gates the request, buildPrompt
 * serializes the dossier, then either the AI client or heuristicResponse produces a reply, and
 * parse reads it. The heuristic writes its answer in the same JSON shape, so one parser serves
 * both sources. A rejected gate or any unusable reply ends in a safeFallback decision carrying a
 * reason code. A failure while building the prompt propagates as an exception instead.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.brain.context.ConsensusDirection;
import com.quameno.smarttrade.brain.context.EntryTimingDiagnostics;
import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.brain.cost.TradingCostEstimate;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AIMarketDossierObserver {
    /**
     * Shared by buildPrompt, heuristicResponse and parse, so the prompt, the local answer and the
     * parsed reply all go through one configuration.
     */
    private final ObjectMapper objectMapper;
    private final AIClient aiClient;

    public AIMarketDossierObserver(ObjectMapper objectMapper, AIClient aiClient) {
        // A supplied mapper is copied before modules are registered, so the caller's instance
        // keeps its own configuration. A null argument gets a fresh mapper.
        this.objectMapper = objectMapper == null ? new ObjectMapper().findAndRegisterModules() : objectMapper.copy().findAndRegisterModules();
        // May be null, in which case observe answers with heuristicResponse instead of a client
        // request.
        this.aiClient = aiClient;
    }

    /**
     * recentCandles only contributes its last close to the prompt. live only affects the
     * live-enable check in shouldCall.
     */
    public AIMarketDossierDecision observe(AgentConfig config,
                                           MarketContext marketContext,
                                           EntryTimingDiagnostics timingDiagnostics,
                                           TradingCostEstimate costEstimate,
                                           Signal preliminarySignal,
                                           List<MarketData> recentCandles,
                                           boolean live) {
        // This fallback carries no raw response because nothing was requested.
        if (!shouldCall(config, marketContext, timingDiagnostics, live)) {
            return AIMarketDossierDecision.safeFallback("AI_MARKET_DOSSIER_OBSERVER_DISABLED_OR_NOT_NEAR_SETUP", null);
        }
        // Built outside the try, so an IllegalStateException from serialization reaches the caller
        // rather than becoming a fallback.
        String prompt = buildPrompt(config, marketContext, timingDiagnostics, costEstimate, preliminarySignal, recentCandles);
        try {
            String raw = aiClient == null
                    ? heuristicResponse(marketContext, timingDiagnostics, preliminarySignal)
                    : aiClient.requestDecision(null, prompt);
            // parse already turns its own errors into a fallback that keeps the raw text. The
            // catch below therefore handles only failures from the client call or the heuristic.
            return parse(raw);
        } catch (RuntimeException exception) {
            return AIMarketDossierDecision.safeFallback("AI_MARKET_DOSSIER_INVALID_RESPONSE: " + exception.getMessage(), null);
        }
    }

    /**
     * Checks run in this order: config present and observer enabled, live calls also need the live
     * observer flag, context and timing must be non-null, and the near-setup score applies only
     * when that option is on.
     */
    public boolean shouldCall(AgentConfig config, MarketContext marketContext, EntryTimingDiagnostics timingDiagnostics, boolean live) {
        if (config == null || !config.isAiMarketDossierObserverEnabled()) {
            return false;
        }
        if (live && !config.isAiObserverLiveEnabled()) {
            return false;
        }
        if (marketContext == null || timingDiagnostics == null) {
            return false;
        }
        if (!config.isAiObserverOnlyWhenNearSetup()) {
            return true;
        }
        // For example, a TRENDING regime, a PRE_BREAKOUT phase and a volumeRatio of 1.2 give 3
        // points, which is enough to make the call.
        return nearSetupScore(marketContext, timingDiagnostics) >= 3;
    }

    /**
     * Adds one point per condition met, from 0 to 8. Null ratios count as zero through positive.
     * Both arguments must be non-null, which shouldCall checks before calling it.
     */
    public int nearSetupScore(MarketContext context, EntryTimingDiagnostics timing) {
        int score = 0;
        if (context.getMarketRegime() == MarketRegime.EXPANDING || context.getMarketRegime() == MarketRegime.TRENDING) {
            score++;
        }
        if (timing.getEntryTimingPhase() == EntryTimingPhase.PRE_BREAKOUT
                || timing.getEntryTimingPhase() == EntryTimingPhase.BREAKOUT_CONFIRMATION
                || timing.getEntryTimingPhase() == EntryTimingPhase.EARLY_EXPANSION) {
            score++;
        }
        if (context.getEntryWindowState() == EntryWindowState.EARLY_VALID || context.getEntryWindowState() == EntryWindowState.DEGRADING) {
            score++;
        }
        if (context.isCloseAboveVwap() || context.isCloseBelowVwap()) {
            score++;
        }
        // This is a substring match, so any timing reason that contains this token scores,
        // whatever other text surrounds it.
        if (timing.getTimingReason() != null && timing.getTimingReason().contains("MICRO_RANGE_NOT_BROKEN")) {
            score++;
        }
        // Strictly above 1, so a volumeRatio of exactly 1.0 scores nothing.
        if (positive(context.getVolumeRatio()).compareTo(BigDecimal.ONE) > 0) {
            score++;
        }
        if (context.getTrendClassification() == TrendStrengthClassification.TRANSITIONAL
                || context.getTrendClassification() == TrendStrengthClassification.STRONG) {
            score++;
        }
        // Inclusive threshold: a cost coverage of 0.50 scores, 0.49 does not.
        if (positive(context.getCostCoverageRatio()).compareTo(new BigDecimal("0.50")) >= 0) {
            score++;
        }
        return score;
    }

    /**
     * context and timing must be non-null. config, costEstimate, signal and recentCandles may be
     * null. The LinkedHashMap keeps insertion order, so the instruction and response format come
     * first in the serialized text.
     */
    public String buildPrompt(AgentConfig config,
                              MarketContext context,
                              EntryTimingDiagnostics timing,
                              TradingCostEstimate costEstimate,
                              Signal signal,
                              List<MarketData> recentCandles) {
        Map<String, Object> dossier = new LinkedHashMap<>();
        dossier.put("instruction", "Você é um analista de mercado intraday. Avalie o dossiê de mercado de forma independente. "
                + "Você pode discordar do sinal técnico, inclusive quando ele for NONE, mas deve justificar usando MarketContext, "
                + "timing, VWAP, ATR, micro-range, volume, EMA, custo, reward/risk e payoff provável. Não force trade. "
                + "Se não houver vantagem clara, responda WAIT ou NO_TRADE. Sua resposta é opinião estratégica, não autorização de execução.");
        // These names must match what parse requires. An AI reply missing any required field is
        // rejected as a whole.
        dossier.put("responseFormat", "strict JSON: marketOpinion,timingAssessment,payoffAssessment,riskFlags,confidence,reason,wouldOverrideTechnicalBlock,expectedMovePoints,estimatedRewardRisk,suggestedEntryZoneLow,suggestedEntryZoneHigh,suggestedStopLoss,suggestedTakeProfit");
        // With no config the dossier reports SPOT and a null executionMode.
        dossier.put("tradingMode", config == null ? TradingMode.SPOT : config.getTradingMode());
        dossier.put("executionMode", config == null ? null : config.getExecutionMode());
        Map<String, Object> contextMap = new LinkedHashMap<>();
        contextMap.put("marketRegime", context.getMarketRegime());
        contextMap.put("directionBias", context.getDirectionBias());
        contextMap.put("trendClassification", context.getTrendClassification());
        // Only the consensus direction is sent, not the whole consensus object.
        contextMap.put("directionalConsensus", context.getDirectionalConsensus() == null ? null : context.getDirectionalConsensus().getDirection());
        contextMap.put("volumeRatio", context.getVolumeRatio());
        contextMap.put("rangePct", context.getRangePct());
        contextMap.put("costCoverageRatio", context.getCostCoverageRatio());
        contextMap.put("expectedMovePoints", context.getExpectedMovePoints());
        contextMap.put("vwap", context.getVwap());
        contextMap.put("atrPoints", context.getAtrPoints());
        contextMap.put("microRangeHigh", context.getMicroRangeHigh());
        contextMap.put("microRangeLow", context.getMicroRangeLow());
        dossier.put("marketContext", contextMap);
        // The timing and cost objects are serialized whole by the mapper, so their serializable
        // properties all appear in the prompt.
        dossier.put("timing", timing);
        dossier.put("cost", costEstimate);
        dossier.put("preliminarySignal", signal == null ? SignalType.NONE : signal.getSignalType());
        // Takes the close of the list's last element. It is null when the list is null or empty.
        dossier.put("recentClose", recentCandles == null || recentCandles.isEmpty() ? null : recentCandles.get(recentCandles.size() - 1).getClose());
        try {
            return objectMapper.writeValueAsString(dossier);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to build AI market dossier prompt", exception);
        }
    }

    /**
     * marketOpinion, timingAssessment and payoffAssessment must be exact enum constant names,
     * reason must be non-blank, and confidence plus five other decimals must be present and
     * non-null. Any exception, including an unknown enum name or malformed JSON, yields an
     * AI_MARKET_DOSSIER_INVALID_JSON fallback that keeps the raw text. riskFlags and
     * wouldOverrideTechnicalBlock are optional.
     */
    public AIMarketDossierDecision parse(String rawResponse) {
        try {
            JsonNode root = objectMapper.readTree(rawResponse);
            BigDecimal confidence = decimal(root, "confidence");
            // Bounds are inclusive: 0 and 1 pass, while 1.2 or -0.1 make the whole reply fall
            // back.
            if (confidence.compareTo(BigDecimal.ZERO) < 0 || confidence.compareTo(BigDecimal.ONE) > 0) {
                throw new IllegalArgumentException("confidence must be between 0 and 1");
            }
            return AIMarketDossierDecision.builder()
                    .marketOpinion(AIMarketOpinion.valueOf(text(root, "marketOpinion")))
                    .timingAssessment(AITimingAssessment.valueOf(text(root, "timingAssessment")))
                    .payoffAssessment(AIPayoffAssessment.valueOf(text(root, "payoffAssessment")))
                    .riskFlags(riskFlags(root.get("riskFlags")))
                    .confidence(confidence.setScale(4, RoundingMode.HALF_UP))
                    .reason(text(root, "reason"))
                    .wouldOverrideTechnicalBlock(root.path("wouldOverrideTechnicalBlock").asBoolean(false))
                    .expectedMovePoints(decimal(root, "expectedMovePoints"))
                    .estimatedRewardRisk(decimal(root, "estimatedRewardRisk"))
                    .suggestedEntryZoneLow(decimal(root, "suggestedEntryZoneLow"))
                    .suggestedEntryZoneHigh(decimal(root, "suggestedEntryZoneHigh"))
                    .suggestedStopLoss(decimal(root, "suggestedStopLoss"))
                    .suggestedTakeProfit(decimal(root, "suggestedTakeProfit"))
                    .rawResponse(rawResponse)
                    .build();
        } catch (Exception exception) {
            return AIMarketDossierDecision.safeFallback("AI_MARKET_DOSSIER_INVALID_JSON", rawResponse);
        }
    }

    /**
     * Maps the timing phase to a timing assessment and the cost-coverage ratio to a payoff grade,
     * then combines them with the directional consensus. For example, EARLY_EXPANSION with
     * coverage 1.5 and a BUY consensus gives VALID, GOOD and OPEN_BUY. With a NONE preliminary
     * signal that also sets override and a confidence of 0.70.
     */
    private String heuristicResponse(MarketContext context, EntryTimingDiagnostics timing, Signal signal) {
        AIMarketOpinion opinion = AIMarketOpinion.NO_TRADE;
        AITimingAssessment timingAssessment = AITimingAssessment.UNCLEAR;
        AIPayoffAssessment payoffAssessment = AIPayoffAssessment.POOR;
        boolean openBuy = context.getDirectionalConsensus() != null && context.getDirectionalConsensus().getDirection() == ConsensusDirection.BUY;
        boolean openSell = context.getDirectionalConsensus() != null && context.getDirectionalConsensus().getDirection() == ConsensusDirection.SELL;
        if (timing.getEntryTimingPhase() == EntryTimingPhase.LATE_EXPANSION) {
            timingAssessment = AITimingAssessment.LATE;
        } else if (timing.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION) {
            timingAssessment = AITimingAssessment.EXHAUSTED;
        } else if (timing.getEntryTimingPhase() == EntryTimingPhase.BREAKOUT_CONFIRMATION
                || timing.getEntryTimingPhase() == EntryTimingPhase.EARLY_EXPANSION) {
            timingAssessment = AITimingAssessment.VALID;
        } else if (timing.getEntryTimingPhase() == EntryTimingPhase.PRE_BREAKOUT) {
            // Any other phase, including null, leaves timing UNCLEAR, so the opinion stays
            // NO_TRADE.
            timingAssessment = AITimingAssessment.EARLY;
        }
        // The grades are 2.00 or more for ASYMMETRIC, 1 or more for GOOD and 0.50 or more for
        // FAIR, with anything lower left POOR. For example, 0.8 gives FAIR.
        if (positive(context.getCostCoverageRatio()).compareTo(new BigDecimal("2.00")) >= 0) {
            payoffAssessment = AIPayoffAssessment.ASYMMETRIC;
        } else if (positive(context.getCostCoverageRatio()).compareTo(BigDecimal.ONE) >= 0) {
            payoffAssessment = AIPayoffAssessment.GOOD;
        } else if (positive(context.getCostCoverageRatio()).compareTo(new BigDecimal("0.50")) >= 0) {
            payoffAssessment = AIPayoffAssessment.FAIR;
        }
        if ((timingAssessment == AITimingAssessment.VALID || timingAssessment == AITimingAssessment.EARLY)
                && payoffAssessment != AIPayoffAssessment.POOR) {
            // Without a BUY or SELL consensus, good timing and payoff still only produce WAIT.
            opinion = openBuy ? AIMarketOpinion.OPEN_BUY : openSell ? AIMarketOpinion.OPEN_SELL : AIMarketOpinion.WAIT;
        } else if (timingAssessment == AITimingAssessment.LATE || timingAssessment == AITimingAssessment.EXHAUSTED) {
            opinion = AIMarketOpinion.WAIT;
        }
        // A null preliminary signal never sets override. It is set only when the signal is NONE
        // and the opinion opens a position.
        boolean override = signal != null && signal.getSignalType() == SignalType.NONE
                && (opinion == AIMarketOpinion.OPEN_BUY || opinion == AIMarketOpinion.OPEN_SELL);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("marketOpinion", opinion.name());
        response.put("timingAssessment", timingAssessment.name());
        response.put("payoffAssessment", payoffAssessment.name());
        response.put("riskFlags", new ArrayList<>());
        // Both values lie inside the 0–1 range that parse enforces.
        response.put("confidence", override ? 0.70 : 0.60);
        response.put("reason", "LOCAL_SHADOW_DOSSIER timing=" + timing.getEntryTimingPhase() + " payoff=" + payoffAssessment);
        response.put("wouldOverrideTechnicalBlock", override);
        // Nulls and negatives become zero, so parse's decimal check finds a number here.
        response.put("expectedMovePoints", positive(context.getExpectedMovePoints()));
        response.put("estimatedRewardRisk", positive(context.getExpansionEdgeRewardRisk()));
        // The heuristic computes no entry zone, stop or target. Zeros are written because parse
        // rejects a missing or null decimal.
        response.put("suggestedEntryZoneLow", BigDecimal.ZERO);
        response.put("suggestedEntryZoneHigh", BigDecimal.ZERO);
        response.put("suggestedStopLoss", BigDecimal.ZERO);
        response.put("suggestedTakeProfit", BigDecimal.ZERO);
        try {
            return objectMapper.writeValueAsString(response);
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to build heuristic AI observer response", exception);
        }
    }

    /**
     * A missing or non-array node gives an empty list. Each item is read through asText, so
     * numeric flags arrive as text. The result is unmodifiable.
     */
    private List<String> riskFlags(JsonNode node) {
        if (node == null || !node.isArray()) {
            return List.of();
        }
        List<String> flags = new ArrayList<>();
        node.forEach(item -> flags.add(item.asText()));
        return List.copyOf(flags);
    }

    /**
     * A missing, null or blank field throws, and parse turns that into a fallback.
     */
    private String text(JsonNode root, String field) {
        JsonNode node = root.get(field);
        if (node == null || node.isNull() || node.asText().isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + field);
        }
        return node.asText();
    }

    private BigDecimal decimal(JsonNode root, String field) {
        JsonNode node = root.get(field);
        if (node == null || node.isNull()) {
            throw new IllegalArgumentException("Missing required decimal field: " + field);
        }
        if (!node.isNumber() && !node.isTextual()) {
            throw new IllegalArgumentException("Invalid decimal field: " + field);
        }
        // A quoted number such as "0.8" is parsed as text. Rounded HALF_UP to four places, for
        // example 1.23456 becomes 1.2346.
        return (node.isTextual() ? new BigDecimal(node.asText()) : node.decimalValue()).setScale(4, RoundingMode.HALF_UP);
    }

    private BigDecimal positive(BigDecimal value) {
        // Null becomes 0.0000 and negatives are clamped, so -0.3 becomes 0. Positive values keep
        // their own scale.
        return value == null ? BigDecimal.ZERO.setScale(4) : value.max(BigDecimal.ZERO);
    }
}
