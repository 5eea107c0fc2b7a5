/*
 * Turns an AIDecisionRequest into one JSON string that serves as the prompt for an AI trading
 * decision. build fills an insertion-ordered map with fixed Portuguese instructions, the request's
 * raw values and nested sections made by the private helpers, then serializes it once with a
 * private ObjectMapper. Most helpers only copy fields, while the market structure helper derives
 * ratios from the recent candles. The mapper is the only state kept between calls, so each build
 * call stands alone. Derived "Pct" values are plain fractions, so 0.04 means four percent.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no per-request state; its one field is set up in the constructor and reused by every build
 * call.
 */
public class AIPromptBuilder {
    /**
     * Used only by build. It is a configured copy, not the mapper passed to the constructor.
     */
    private final ObjectMapper objectMapper;

    public AIPromptBuilder(ObjectMapper objectMapper) {
        // Copying first means module registration does not change the mapper the caller passed in.
        // findAndRegisterModules then adds the Jackson modules found on the classpath, so types
        // those modules handle serialize in their usual form.
        this.objectMapper = objectMapper.copy().findAndRegisterModules();
    }

    /**
     * Builds the prompt in one pass: fixed instruction sections first, then request data, then
     * mode guidance and the response contract last. Getters are called on request directly, so a
     * null request fails here with a NullPointerException before any helper runs. Null field
     * values pass through and appear in the JSON as null unless the mapper's settings leave them
     * out.
     */
    public String build(AIDecisionRequest request) {
        // LinkedHashMap keeps insertion order, so JSON keys come out in the order they are put
        // here. Reordering these put calls reorders the prompt.
        Map<String, Object> payload = new LinkedHashMap<>();
        // The role, task, output, decisionContext and analysisDimensions entries are fixed
        // instructions. They tell the model to treat MarketContext as its primary diagnosis, not
        // to invent or recompute data, and to answer in strict JSON.
        payload.put("role", "Voce e o modulo de decisao de trading do Smart Trade Boot.");
        payload.put(
                "task",
                "Avalie racionalmente o MarketContext, a posicao atual, o risco e o modo de execucao. "
                        + "Confirme, rejeite ou recomende manejo apenas a partir do diagnostico recebido."
        );
        payload.put(
                "output",
                "Retorne JSON estrito, sem markdown, usando os campos do responseContract."
        );
        payload.put(
                "decisionContext",
                List.of(
                        "Nao invente dados ausentes.",
                        "Nao recalcule EMA, RSI, volumeRatio, rangePct ou momentum basico; use MarketContext como diagnostico primario.",
                        "Nao crie sinal paralelo. O signal e o entryScore ja representam a leitura tecnica do sistema.",
                        "Nao ignore o executionMode.",
                        "Nao aprove operacao se o contexto estiver ruim.",
                        "Separe explicitamente motivo tecnico, motivo de risco e motivo operacional.",
                        "Pode decidir entrada parcial quando houver oportunidade, mas confianca incompleta.",
                        "Pode decidir entrada total apenas quando o setup for forte e coerente.",
                        "Pode decidir fechamento parcial ou total quando a posicao atual perder qualidade.",
                        "Mantenha separadas a qualidade tecnica do trade e a executabilidade operacional."
                )
        );
        payload.put(
                "analysisDimensions",
                List.of(
                        "Qualidade tecnica: EMA, RSI, momentum, volume, candles, estrutura, stop placement e risco-retorno.",
                        "Executabilidade: executionAllowed, tradingMode, margin/borrow status, buying power, saldos e limites minimos da exchange.",
                        "Contexto de oportunidade: assimetria esperada, fees, juros, ruido do timeframe e qualidade do preco atual.",
                        "Tamanho racional: nenhuma entrada, entrada parcial, entrada total, reducao parcial ou fechamento total."
                )
        );
        // Map.of has no defined iteration order, so unlike the rest of the payload these three
        // keys may be serialized in any order. It also rejects null values, which works here only
        // because every value is a constant.
        payload.put(
                "tradingModeSemantics",
                Map.of(
                        "SPOT", "availableBalance e saldos livres representam o poder executavel real.",
                        "SPOT_MARGIN", "availableBalance sozinho nao representa o poder total de execucao. Quando borrowingAvailable=true e executionAllowed=true, o sistema pode operar acima do saldo livre dentro de maxBorrowable e das restricoes da exchange.",
                        "interpretation", "Em SPOT_MARGIN, diferencie falta de saldo livre de falta real de poder de execucao."
                )
        );
        // From here the request's objects are handed to Jackson unchanged, so their own
        // serialization decides how they look in the prompt.
        payload.put("signal", request.getSignal());
        payload.put("indicators", request.getIndicatorResult());
        // marketContext and marketStructure come from helpers that write only available=false when
        // their source is missing. This lets the model tell missing data apart from zero values.
        payload.put("marketContext", buildMarketContext(request));
        payload.put("currentPrice", request.getCurrentPrice());
        payload.put("recentCandles", request.getRecentCandles());
        payload.put("marketStructure", buildMarketStructureSummary(request));
        payload.put("tradingMode", request.getTradingMode());
        payload.put("executionMode", request.getExecutionMode());
        // currentPositionState repeats spotExposure and aggregateExposure, which are also written
        // at top level below, and adds the signal's side and strength.
        payload.put("currentPositionState", buildCurrentPositionState(request));
        // Margin settings are grouped under one key. Either value may be null and is written as it
        // is.
        Map<String, Object> margin = new LinkedHashMap<>();
        margin.put("enabled", request.getMarginEnabled());
        margin.put("level", request.getMarginLevel());
        payload.put("margin", margin);
        payload.put("accountSnapshot", request.getAccountSnapshot());
        payload.put("spotExposure", request.getSpotExposure());
        payload.put("aggregateExposure", request.getAggregateExposure());
        payload.put("performanceSnapshot", request.getPerformanceSnapshot());
        payload.put("realizedPnl", request.getRealizedPnl());
        payload.put("accruedFees", request.getAccruedFees());
        payload.put("accruedInterest", request.getAccruedInterest());
        // operationalContext repeats executionAllowed and the borrowing fields that
        // buildExecutionFlags also writes. It adds the raw borrow limits and buying power amounts
        // instead of only positive-or-not flags.
        Map<String, Object> operationalContext = new LinkedHashMap<>();
        operationalContext.put("executionAllowed", request.getExecutionAllowed());
        operationalContext.put("borrowingAvailable", request.getBorrowingAvailable());
        operationalContext.put("borrowingStatus", request.getBorrowingStatus());
        operationalContext.put("maxBorrowableBase", request.getMaxBorrowableBase());
        operationalContext.put("maxBorrowableQuote", request.getMaxBorrowableQuote());
        operationalContext.put("effectiveBaseBuyingPower", request.getEffectiveBaseBuyingPower());
        operationalContext.put("effectiveQuoteBuyingPower", request.getEffectiveQuoteBuyingPower());
        // True only when tradingMode is non-null and its enum name is exactly SPOT_MARGIN. A null
        // mode gives false instead of failing. Because the check compares by name, renaming the
        // constant would silently make this false.
        operationalContext.put("freeBalanceIsNotTotalBuyingPowerInSpotMargin", request.getTradingMode() != null && "SPOT_MARGIN".equals(request.getTradingMode().name()));
        payload.put("operationalContext", operationalContext);
        payload.put("executionFlags", buildExecutionFlags(request));
        // riskPolicy carries the raw limits. buildRiskFlags below repeats minRiskReward and
        // minApprovalConfidence next to its derived availability flags.
        Map<String, Object> riskPolicy = new LinkedHashMap<>();
        riskPolicy.put("baseRiskPerTrade", request.getBaseRiskPerTrade());
        riskPolicy.put("maxRiskPerTrade", request.getMaxRiskPerTrade());
        riskPolicy.put("minStopDistancePct", request.getMinStopDistancePct());
        riskPolicy.put("maxStopDistancePct", request.getMaxStopDistancePct());
        riskPolicy.put("minRiskReward", request.getMinRiskReward());
        riskPolicy.put("minApprovalConfidence", request.getMinApprovalConfidence());
        riskPolicy.put("maxPositionSize", request.getMaxPositionSize());
        riskPolicy.put("allowStackingEntries", request.getAllowStackingEntries());
        payload.put("riskPolicy", riskPolicy);
        payload.put("riskFlags", buildRiskFlags(request));
        // Exchange minimums are written under prompt-facing names: exchangeMinOrderQty becomes
        // minExecutableQty and exchangeMinNotional becomes minExecutableNotional.
        // buildExecutionFlags keeps the original names.
        Map<String, Object> exchangeConstraints = new LinkedHashMap<>();
        exchangeConstraints.put("minExecutableQty", request.getExchangeMinOrderQty());
        exchangeConstraints.put("minExecutableNotional", request.getExchangeMinNotional());
        exchangeConstraints.put("minimumBorrowBaseQty", request.getMinimumBorrowBaseQty());
        exchangeConstraints.put("minimumBorrowQuoteQty", request.getMinimumBorrowQuoteQty());
        payload.put("exchangeConstraints", exchangeConstraints);
        // The null check must come first, because a switch on a null enum throws a
        // NullPointerException. The switch expression has no default, so it must name every
        // ExecutionMode constant. Adding a constant stops this from compiling until a case is
        // added here.
        payload.put("modeGuidance", request.getExecutionMode() == null
                ? "Modo de execucao indisponivel; use julgamento balanceado."
                : switch (request.getExecutionMode()) {
            case SAFE -> "SAFE: maior preservacao de capital, confirmacao mais forte e exposicao menor quando a oportunidade ainda nao esta completa.";
            case NORMAL -> "NORMAL: seletividade balanceada entre oportunidade e protecao; setups coerentes podem receber exposicao parcial ou total conforme qualidade e risco.";
            case AGGRESSIVE -> "AGGRESSIVE: participacao mais cedo pode ser racional quando ha alinhamento tecnico, execucao disponivel e expectativa positiva; exposicao parcial e uma alternativa para confianca incompleta.";
        });
        // sizingContext and responseContract describe the expected answer. positionFraction runs
        // from 0 to 1 for partial actions, null leaves sizing to the engine, and APPROVE or
        // SCALE_IN require a full trade plan.
        payload.put(
                "sizingContext",
                "positionFraction entre 0 e 1 representa entrada/reducao parcial; "
                        + "null deixa o motor aplicar sizing deterministico conforme confidence."
        );
        payload.put(
                "responseContract",
                List.of(
                        "decision: APPROVE, REJECT, REDUCE, CLOSE, HOLD ou SCALE_IN. APPROVE/SCALE_IN exigem plano completo de trade.",
                        "side: BUY, SELL ou NONE.",
                        "technicalConfidence: 0 a 1.",
                        "positionFraction: 0 a 1 quando a acao racional for parcial.",
                        "technicalReason: razao tecnica baseada em MarketContext e entryScore, sem recalcular indicadores.",
                        "riskReason: razao de risco, separada de estrutura de mercado e de execucao.",
                        "executionReason: razao operacional, separada da qualidade grafica.",
                        "invalidationCondition: condicao objetiva que invalida a tese.",
                        "recommendedAction: acao operacional curta e auditavel.",
                        "entryPrice, stopLoss, takeProfit e riskReward: obrigatorios quando decision for APPROVE ou SCALE_IN."
                )
        );

        // Serialization runs once, after every section is in place, so a failure never returns a
        // partial prompt.
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException exception) {
            // The checked JsonProcessingException is wrapped in an unchecked
            // IllegalStateException. Callers of build handle no checked exception but still get
            // the cause.
            throw new IllegalStateException("Failed to serialize AI prompt", exception);
        }
    }

    /**
     * Flattens the MarketContext into its diagnostics in a fixed key order. When the request or
     * its MarketContext is null, the map holds only available=false and none of the other keys.
     */
    private Map<String, Object> buildMarketContext(AIDecisionRequest request) {
        Map<String, Object> context = new LinkedHashMap<>();
        if (request == null || request.getMarketContext() == null) {
            context.put("available", false);
            return context;
        }

        MarketContext marketContext = request.getMarketContext();
        // Every value is copied unchanged. Nothing here recomputes or checks the scores, in line
        // with the prompt's rule that the model treat them as the primary diagnosis.
        context.put("available", true);
        context.put("marketRegime", marketContext.getMarketRegime());
        context.put("directionBias", marketContext.getDirectionBias());
        context.put("buyEntryScore", marketContext.getBuyEntryScore());
        context.put("sellEntryScore", marketContext.getSellEntryScore());
        context.put("scoreBreakdown", marketContext.getScoreBreakdown());
        context.put("volumeRatio", marketContext.getVolumeRatio());
        context.put("emaSpreadPct", marketContext.getEmaSpreadPct());
        context.put("rangePct", marketContext.getRangePct());
        context.put("recentMomentumPct", marketContext.getRecentMomentumPct());
        context.put("candleCompression", marketContext.getCandleCompression());
        context.put("breakoutCandidate", marketContext.isBreakoutCandidate());
        context.put("reversalCandidate", marketContext.isReversalCandidate());
        context.put("antiChopPenalty", marketContext.getAntiChopPenalty());
        context.put("spreadPenalty", marketContext.getSpreadPenalty());
        context.put("trendStrength", marketContext.getTrendStrength());
        context.put("trendClassification", marketContext.getTrendClassification());
        context.put("momentumStrength", marketContext.getMomentumStrength());
        context.put("expansionStrength", marketContext.getExpansionStrength());
        context.put("directionalAgreement", marketContext.getDirectionalAgreement());
        context.put("directionalConsensus", marketContext.getDirectionalConsensus());
        context.put("entryWindowAge", marketContext.getEntryWindowAge());
        context.put("entryWindowState", marketContext.getEntryWindowState());
        context.put("lateEntryRisk", marketContext.getLateEntryRisk());
        context.put("expectedMovePoints", marketContext.getExpectedMovePoints());
        context.put("estimatedTradingCost", marketContext.getEstimatedTradingCost());
        context.put("costCoverageRatio", marketContext.getCostCoverageRatio());
        context.put("feeAwareApproved", marketContext.isFeeAwareApproved());
        context.put("feeAwareRejectionReason", marketContext.getFeeAwareRejectionReason());
        context.put("vwap", marketContext.getVwap());
        context.put("atrPoints", marketContext.getAtrPoints());
        context.put("latestRangePct", marketContext.getLatestRangePct());
        context.put("medianRangePct", marketContext.getMedianRangePct());
        context.put("rangeExpansionRatio", marketContext.getRangeExpansionRatio());
        context.put("microRangeHigh", marketContext.getMicroRangeHigh());
        context.put("microRangeLow", marketContext.getMicroRangeLow());
        context.put("closeAboveVwap", marketContext.isCloseAboveVwap());
        context.put("closeBelowVwap", marketContext.isCloseBelowVwap());
        context.put("bullishMicroBreakout", marketContext.isBullishMicroBreakout());
        context.put("bearishMicroBreakout", marketContext.isBearishMicroBreakout());
        context.put("expansionEdgeRewardRisk", marketContext.getExpansionEdgeRewardRisk());
        context.put("expansionEdgeLongApproved", marketContext.isExpansionEdgeLongApproved());
        context.put("expansionEdgeShortApproved", marketContext.isExpansionEdgeShortApproved());
        context.put("expansionEdgeLongReason", marketContext.getExpansionEdgeLongReason());
        context.put("expansionEdgeShortReason", marketContext.getExpansionEdgeShortReason());
        context.put("warnings", marketContext.getWarnings());
        return context;
    }

    /**
     * Collects the request's exposure objects and a summary of the signal. hasAggregateExposure
     * checks only that the object is non-null, not that any position is open. A null signal yields
     * null side and strength instead of an exception.
     */
    private Map<String, Object> buildCurrentPositionState(AIDecisionRequest request) {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("spotExposure", request.getSpotExposure());
        state.put("aggregateExposure", request.getAggregateExposure());
        state.put("hasAggregateExposure", request.getAggregateExposure() != null);
        state.put("signalSide", request.getSignal() == null ? null : request.getSignal().getSignalType());
        state.put("signalStrength", request.getSignal() == null ? null : request.getSignal().getStrength());
        return state;
    }

    /**
     * Mixes raw risk values with derived flags. riskPolicyAvailable is true when at least one of
     * baseRiskPerTrade or maxRiskPerTrade is set, and performanceSnapshotAvailable is true when a
     * snapshot exists. riskManagerRemainsAuthoritative is always true.
     */
    private Map<String, Object> buildRiskFlags(AIDecisionRequest request) {
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("riskPolicyAvailable", request.getBaseRiskPerTrade() != null || request.getMaxRiskPerTrade() != null);
        flags.put("minRiskReward", request.getMinRiskReward());
        flags.put("minApprovalConfidence", request.getMinApprovalConfidence());
        flags.put("performanceSnapshotAvailable", request.getPerformanceSnapshot() != null);
        flags.put("realizedPnl", request.getRealizedPnl());
        flags.put("accruedFees", request.getAccruedFees());
        flags.put("accruedInterest", request.getAccruedInterest());
        flags.put("riskManagerRemainsAuthoritative", true);
        return flags;
    }

    /**
     * Summarizes whether an order could be executed. The buying power flags are true only for
     * strictly positive amounts, so null, zero and negative all give false. For example, an
     * effective quote buying power of 0 yields hasEffectiveQuoteBuyingPower=false.
     */
    private Map<String, Object> buildExecutionFlags(AIDecisionRequest request) {
        Map<String, Object> flags = new LinkedHashMap<>();
        flags.put("executionAllowed", request.getExecutionAllowed());
        flags.put("borrowingAvailable", request.getBorrowingAvailable());
        flags.put("borrowingStatus", request.getBorrowingStatus());
        flags.put("hasEffectiveQuoteBuyingPower", request.getEffectiveQuoteBuyingPower() != null && request.getEffectiveQuoteBuyingPower().compareTo(BigDecimal.ZERO) > 0);
        flags.put("hasEffectiveBaseBuyingPower", request.getEffectiveBaseBuyingPower() != null && request.getEffectiveBaseBuyingPower().compareTo(BigDecimal.ZERO) > 0);
        flags.put("exchangeMinOrderQty", request.getExchangeMinOrderQty());
        flags.put("exchangeMinNotional", request.getExchangeMinNotional());
        return flags;
    }

    /**
     * Builds a price structure summary from the recent candles, using the first candle as the
     * start and the last as the end. With no candles the map holds only available=false. Example
     * used below: closes 100, 102, 101, 104, with highs peaking at 105 and lows bottoming at 99.
     * These give range 6, priceChange 4, higherCloseCount 2 and lowerCloseCount 1.
     */
    private Map<String, Object> buildMarketStructureSummary(AIDecisionRequest request) {
        Map<String, Object> summary = new LinkedHashMap<>();
        if (request == null || request.getRecentCandles() == null || request.getRecentCandles().isEmpty()) {
            summary.put("available", false);
            return summary;
        }

        List<MarketData> candles = request.getRecentCandles();
        MarketData first = candles.get(0);
        MarketData last = candles.get(candles.size() - 1);
        BigDecimal currentPrice = request.getCurrentPrice();
        // The list is non-empty here, so max and min always find a value and the orElse fallbacks
        // are not reached.
        BigDecimal highestHigh = candles.stream()
                .map(MarketData::getHigh)
                .max(BigDecimal::compareTo)
                .orElse(last.getHigh());
        BigDecimal lowestLow = candles.stream()
                .map(MarketData::getLow)
                .min(BigDecimal::compareTo)
                .orElse(last.getLow());
        // totalRange is the highest high minus the lowest low across all candles, not the last
        // candle's own range.
        BigDecimal totalRange = highestHigh.subtract(lowestLow);
        BigDecimal netChange = last.getClose().subtract(first.getClose());

        summary.put("available", true);
        summary.put("candleCount", candles.size());
        summary.put("firstClose", first.getClose());
        summary.put("lastClose", last.getClose());
        summary.put("priceChange", netChange);
        summary.put("highestHigh", highestHigh);
        summary.put("lowestLow", lowestLow);
        summary.put("range", totalRange);
        summary.put("directionBias", directionalBias(netChange));
        // Each ratio is added only when its divisor is positive, so a zero or missing price leaves
        // the key out instead of throwing. In the example, priceChangePct is 4 / 100 = 0.040000.
        // With currentPrice 104, rangePctOfPrice is 6 / 104 = 0.057692.
        if (first.getClose() != null && first.getClose().compareTo(BigDecimal.ZERO) > 0) {
            summary.put("priceChangePct", netChange.divide(first.getClose(), 6, RoundingMode.HALF_UP));
        }
        if (currentPrice != null && currentPrice.compareTo(BigDecimal.ZERO) > 0) {
            summary.put("rangePctOfPrice", totalRange.divide(currentPrice, 6, RoundingMode.HALF_UP));
        }
        // A flat range leaves all three keys out. In the example, closeLocationInRange is (104 -
        // 99) / 6 = 0.833333, where 0 is the low and 1 the high. distanceFromRangeHighPct is 1 /
        // 104 = 0.009615 and distanceFromRangeLowPct is 5 / 104 = 0.048077. Both distances divide
        // by the last close, not by the current price.
        if (totalRange.compareTo(BigDecimal.ZERO) > 0) {
            summary.put("closeLocationInRange",
                    last.getClose().subtract(lowestLow).divide(totalRange, 6, RoundingMode.HALF_UP));
            summary.put("distanceFromRangeHighPct",
                    highestHigh.subtract(last.getClose()).divide(last.getClose(), 6, RoundingMode.HALF_UP));
            summary.put("distanceFromRangeLowPct",
                    last.getClose().subtract(lowestLow).divide(last.getClose(), 6, RoundingMode.HALF_UP));
        }
        summary.put("higherCloseCount", countHigherCloses(candles));
        summary.put("lowerCloseCount", countLowerCloses(candles));
        summary.put("lastCandleDirection", candleDirection(last));
        // lastThreeCandleBias and recentMomentumPct both use the last three candles, or fewer when
        // the list is shorter.
        summary.put("lastThreeCandleBias", lastNCandleBias(candles, 3));
        summary.put("lastCandleBodyPct", candleBodyPct(last));
        summary.put("lastCandleRangePct", candleRangePct(last));
        summary.put("averageBodyPct", averageBodyPct(candles));
        summary.put("averageRangePct", averageRangePct(candles));
        summary.put("recentMomentumPct", recentMomentumPct(candles, 3));

        // These keys are added only when indicators exist and the current price is positive.
        // emaSpreadPct is the fast EMA minus the slow EMA, over the current price. With 101 and
        // 100 at price 104 it is 0.009615, and emaTrendBias is BULLISH.
        if (request.getIndicatorResult() != null && currentPrice != null && currentPrice.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal emaSpread = request.getIndicatorResult().getEmaFast()
                    .subtract(request.getIndicatorResult().getEmaSlow())
                    .divide(currentPrice, 6, RoundingMode.HALF_UP);
            summary.put("emaSpreadPct", emaSpread);
            summary.put("emaTrendBias", emaSpread.signum() > 0 ? "BULLISH" : emaSpread.signum() < 0 ? "BEARISH" : "NEUTRAL");
            // volumeRatio is current volume over average volume, kept to four decimals instead of
            // the six used elsewhere. For 150 over 100 it is 1.5000. It is left out when the
            // average is missing or not positive.
            if (request.getIndicatorResult().getAvgVolume() != null && request.getIndicatorResult().getAvgVolume().compareTo(BigDecimal.ZERO) > 0) {
                summary.put("volumeRatio", request.getIndicatorResult().getVolume()
                        .divide(request.getIndicatorResult().getAvgVolume(), 4, RoundingMode.HALF_UP));
            }
        }
        return summary;
    }

    /**
     * Maps the sign of a change to BULLISH, BEARISH or NEUTRAL, with exactly zero as NEUTRAL. A
     * null change gives UNKNOWN.
     */
    private String directionalBias(BigDecimal netChange) {
        if (netChange == null) {
            return "UNKNOWN";
        }
        return netChange.signum() > 0 ? "BULLISH" : netChange.signum() < 0 ? "BEARISH" : "NEUTRAL";
    }

    /**
     * Counts adjacent pairs where a close is above the one before it. Equal closes count here and
     * in countLowerCloses for neither side, so the two counts can sum to less than size minus one.
     * A single candle gives 0.
     */
    private int countHigherCloses(List<MarketData> candles) {
        int count = 0;
        for (int i = 1; i < candles.size(); i++) {
            if (candles.get(i).getClose().compareTo(candles.get(i - 1).getClose()) > 0) {
                count++;
            }
        }
        return count;
    }

    private int countLowerCloses(List<MarketData> candles) {
        int count = 0;
        for (int i = 1; i < candles.size(); i++) {
            if (candles.get(i).getClose().compareTo(candles.get(i - 1).getClose()) < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares close with open. Missing prices give UNKNOWN, and a close equal to the open gives
     * NEUTRAL.
     */
    private String candleDirection(MarketData candle) {
        if (candle == null || candle.getClose() == null || candle.getOpen() == null) {
            return "UNKNOWN";
        }
        int sign = candle.getClose().compareTo(candle.getOpen());
        return sign > 0 ? "BULLISH" : sign < 0 ? "BEARISH" : "NEUTRAL";
    }

    /**
     * Tallies candle directions over the last count candles, starting at index zero when the list
     * is shorter. NEUTRAL and UNKNOWN candles count for neither side, and a tie returns MIXED. For
     * example, bullish, bearish, neutral gives one each, so the result is MIXED.
     */
    private String lastNCandleBias(List<MarketData> candles, int count) {
        if (candles.isEmpty()) {
            return "UNKNOWN";
        }
        int bullish = 0;
        int bearish = 0;
        int start = Math.max(0, candles.size() - count);
        for (int i = start; i < candles.size(); i++) {
            String direction = candleDirection(candles.get(i));
            if ("BULLISH".equals(direction)) {
                bullish++;
            } else if ("BEARISH".equals(direction)) {
                bearish++;
            }
        }
        if (bullish > bearish) {
            return "BULLISH";
        }
        if (bearish > bullish) {
            return "BEARISH";
        }
        return "MIXED";
    }

    /**
     * Body size as a fraction of the close, ignoring direction: open 100 and close 102 give 2 /
     * 102 = 0.019608. Missing prices or a zero close return zero instead of throwing.
     */
    private BigDecimal candleBodyPct(MarketData candle) {
        if (candle == null || candle.getClose() == null || candle.getOpen() == null || candle.getClose().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return candle.getClose().subtract(candle.getOpen()).abs()
                .divide(candle.getClose(), 6, RoundingMode.HALF_UP);
    }

    /**
     * High-to-low span over the close: high 105, low 99 and close 104 give 6 / 104 = 0.057692.
     * Uses the same zero fallback as candleBodyPct.
     */
    private BigDecimal candleRangePct(MarketData candle) {
        if (candle == null || candle.getHigh() == null || candle.getLow() == null || candle.getClose() == null || candle.getClose().compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return candle.getHigh().subtract(candle.getLow())
                .divide(candle.getClose(), 6, RoundingMode.HALF_UP);
    }

    /**
     * Averages the per-candle values over all candles. Candles that fall back to zero still count
     * in the divisor and pull the average down, so values of 0.02 and 0 average 0.010000.
     */
    private BigDecimal averageBodyPct(List<MarketData> candles) {
        if (candles.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (MarketData candle : candles) {
            total = total.add(candleBodyPct(candle));
        }
        return total.divide(BigDecimal.valueOf(candles.size()), 6, RoundingMode.HALF_UP);
    }

    private BigDecimal averageRangePct(List<MarketData> candles) {
        if (candles.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (MarketData candle : candles) {
            total = total.add(candleRangePct(candle));
        }
        return total.divide(BigDecimal.valueOf(candles.size()), 6, RoundingMode.HALF_UP);
    }

    /**
     * Relative change from the close count - 1 candles before the last to the last close. With
     * count 3 and closes 100, 102, 101, 104, the start index is 1, giving (104 - 102) / 102 =
     * 0.019608. Fewer than two candles, a missing or zero start close, or a missing end close give
     * zero.
     */
    private BigDecimal recentMomentumPct(List<MarketData> candles, int count) {
        if (candles.size() < 2) {
            return BigDecimal.ZERO;
        }
        int start = Math.max(0, candles.size() - count);
        BigDecimal startClose = candles.get(start).getClose();
        BigDecimal endClose = candles.get(candles.size() - 1).getClose();
        if (startClose == null || startClose.compareTo(BigDecimal.ZERO) == 0 || endClose == null) {
            return BigDecimal.ZERO;
        }
        return endClose.subtract(startClose).divide(startClose, 6, RoundingMode.HALF_UP);
    }
}
