/*
 * Produces a trade decision locally as a JSON string, with no external service call.
 * requestDecision has buildDecision build an ordered map and serializes it with the injected
 * ObjectMapper. buildDecision measures volume participation, EMA spread, RSI extension and candle
 * structure against thresholds chosen by execution mode and signal strength. It then runs an
 * ordered chain of rejections before approving. An approval adds a stop/target plan taken from the
 * recent candle window, an additive confidence score and a position fraction stepped by
 * confidence. Approvals and rejections emit the same keys in the same order, and AgentConfig
 * supplies the structure lookback and minimum risk/reward.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub local que gera decisões sem depender de um serviço externo.
 */
public class StubAIClient implements AIClient {

    /**
     * Serializes the decision map; Jackson failures surface as IllegalStateException from
     * requestDecision.
     */
    private final ObjectMapper objectMapper;
    /**
     * Read on every decision for getAiStructureLookback and getAiMinRiskReward.
     */
    private final AgentConfig config;

    public StubAIClient(ObjectMapper objectMapper, AgentConfig config) {
        this.objectMapper = objectMapper;
        this.config = config;
    }

    @Override
    public String requestDecision(AIDecisionRequest request, String prompt) {
        Map<String, Object> response = buildDecision(request);

        try {
            // LinkedHashMap keeps insertion order, so the JSON keys come out in the order approve
            // and reject put them.
            return objectMapper.writeValueAsString(response);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Failed to serialize stub AI response", exception);
        }
    }

    /**
     * Evaluates every quality flag up front, then returns the first matching rejection in a fixed
     * order: no signal, spot short, spot-margin short without margin, execution disallowed, then
     * the technical filters. Only a request that passes all of these is approved.
     */
    private Map<String, Object> buildDecision(AIDecisionRequest request) {
        SignalType signalType = request.getSignal().getSignalType();
        SignalStrength strength = request.getSignal().getStrength();
        ExecutionMode mode = executionMode(request);
        IndicatorResult indicators = request.getIndicatorResult();
        BigDecimal price = request.getCurrentPrice();
        boolean spotMode = request.getTradingMode() == TradingMode.SPOT;
        boolean spotMargin = request.getTradingMode() == TradingMode.SPOT_MARGIN;
        // Margin counts as active only in SPOT_MARGIN with marginEnabled exactly TRUE and a margin
        // level strictly above 1; a level of exactly 1 or a null level leaves shorts blocked.
        boolean marginActive = spotMargin
                && Boolean.TRUE.equals(request.getMarginEnabled())
                && request.getMarginLevel() != null
                && request.getMarginLevel().compareTo(BigDecimal.ONE) > 0;

        // A zero average volume yields a neutral ratio of 1 instead of a division by zero;
        // otherwise, for example, volume 300 over average 200 gives 1.5000.
        BigDecimal volumeRatio = indicators.getAvgVolume().compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ONE
                : indicators.getVolume().divide(indicators.getAvgVolume(), 4, RoundingMode.HALF_UP);
        BigDecimal emaSpread = emaSpread(indicators, price);

        // Example: a NORMAL, non-STRONG signal needs a spread of at least 0.00050, so a spread of
        // 0.00040 marks the trend weak.
        boolean weakTrend = emaSpread.compareTo(minTrendSpread(mode, strength)) < 0;
        // BUY is checked against an RSI ceiling and any other type against a floor; NONE has
        // already been evaluated here but is rejected below before these flags matter. Example:
        // NORMAL BUY with RSI 71 exceeds 70 and is overextended.
        boolean overextended = signalType == SignalType.BUY
                ? indicators.getRsi().compareTo(maxBuyRsi(mode)) > 0
                : indicators.getRsi().compareTo(minSellRsi(mode)) < 0;
        boolean lowVolume = volumeRatio.compareTo(minVolumeRatio(mode, strength)) < 0;
        boolean choppy = !hasClearStructure(signalType, request.getRecentCandles());

        if (signalType == SignalType.NONE) {
            return reject(request, signalType,
                    "No directional technical signal",
                    "REJECT", "UNKNOWN");
        }

        if (signalType == SignalType.SELL && spotMode) {
            return reject(request, signalType,
                    "Spot mode does not allow short selling",
                    "REJECT", "BLOCKED");
        }

        if (signalType == SignalType.SELL && spotMargin && !marginActive) {
            return reject(request, signalType,
                    "Spot margin requires borrowing enabled to short",
                    "REJECT", "BLOCKED");
        }

        // Only an explicit FALSE blocks; a null executionAllowed is treated as allowed. The
        // technical decision is still reported as APPROVE here, because the block is operational.
        if (Boolean.FALSE.equals(request.getExecutionAllowed())) {
            return reject(request, signalType,
                    "Execution context is not allowed",
                    "APPROVE", "BLOCKED");
        }

        boolean strongSignal = strength == SignalStrength.STRONG;
        // A STRONG signal whose volume ratio reaches 1.20 in AGGRESSIVE mode (1.50 otherwise) and
        // whose EMAs and RSI point the signal's way may override some structural weaknesses.
        boolean highVolumeContinuation = strongSignal
                && volumeRatio.compareTo(new BigDecimal(mode == ExecutionMode.AGGRESSIVE ? "1.20" : "1.50")) >= 0
                && hasDirectionalAlignment(signalType, indicators);
        // A weak trend is forgiven in NORMAL and AGGRESSIVE modes, but choppy structure only in
        // AGGRESSIVE; overextension and low volume are never forgiven.
        boolean weakTrendTolerated = weakTrend && highVolumeContinuation && mode != ExecutionMode.SAFE;
        boolean choppyTolerated = choppy && highVolumeContinuation && mode == ExecutionMode.AGGRESSIVE;

        // The reason lists every raised flag, tolerated ones included. At least one flag is true
        // whenever this branch is entered, which rejectionReason needs for its trimming.
        if ((weakTrend && !weakTrendTolerated) || overextended || lowVolume || (choppy && !choppyTolerated)) {
            return reject(request, signalType,
                    rejectionReason(weakTrend, overextended, lowVolume, choppy),
                    "REJECT", "UNKNOWN");
        }

        // The raw weakTrend and choppy flags are passed on, so a tolerated weakness still
        // withholds its confidence bonus.
        return approve(request, signalType, indicators, volumeRatio, weakTrend, choppy, mode);
    }

    /**
     * Builds the approval payload from the trade plan, the confidence and the position fraction.
     * The same confidence value fills both technicalConfidence and confidence.
     */
    private Map<String, Object> approve(AIDecisionRequest request,
                                        SignalType signalType,
                                        IndicatorResult indicators,
                                        BigDecimal volumeRatio,
                                        boolean weakTrend,
                                        boolean choppy,
                                        ExecutionMode mode) {
        BigDecimal price = request.getCurrentPrice();
        TradePlan tradePlan = buildTradePlan(signalType, price, request.getRecentCandles());
        BigDecimal confidence = calculateConfidence(indicators, volumeRatio, weakTrend, choppy, mode);
        BigDecimal positionFraction = positionFraction(confidence, mode);

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("traceId", request.getTraceId());
        response.put("decision", AIDecisionStatus.APPROVE.name());
        response.put("signalType", signalType.name());
        response.put("technicalDecision", "APPROVE");
        response.put("technicalConfidence", confidence);
        response.put("technicalReason", "Local fallback validated EMA/RSI alignment, volume participation and usable candle structure for " + mode);
        response.put("operationalDecision", "EXECUTABLE");
        // A null flag is reported as true, matching the null-means-allowed rule in buildDecision.
        response.put("executionAllowed", request.getExecutionAllowed() == null || request.getExecutionAllowed());
        response.put("borrowingAvailable", request.getBorrowingAvailable() == null || request.getBorrowingAvailable());
        response.put("operationalReason", "Local fallback found no operational block; RiskManager and exchange preflight remain authoritative.");
        response.put("entryPrice", tradePlan.entryPrice());
        response.put("stopLoss", tradePlan.stopLoss());
        response.put("takeProfit", tradePlan.takeProfit());
        response.put("riskReward", tradePlan.riskReward());
        response.put("confidence", confidence);
        response.put("positionFraction", positionFraction);
        response.put("reason", "LOCAL_FALLBACK approved rational " + signalType + " in " + mode
                + ": volumeRatio=" + volumeRatio
                + ", weakTrend=" + weakTrend
                + ", choppy=" + choppy);
        return response;
    }

    /**
     * Absolute EMA gap relative to price, at six decimals; price must be nonzero. Example: fast
     * 101, slow 100, price 100 gives 0.010000.
     */
    private BigDecimal emaSpread(IndicatorResult indicators, BigDecimal price) {
        return indicators.getEmaFast()
                .subtract(indicators.getEmaSlow())
                .abs()
                .divide(price, 6, RoundingMode.HALF_UP);
    }

    /**
     * Compares only the first and last candles of the trailing window: BUY needs both a higher
     * high and a higher low, and any other type needs both lower. Fewer than two candles, or a
     * lookback of 1 (first equals last), always reads as unclear.
     */
    private boolean hasClearStructure(SignalType signalType, List<MarketData> candles) {
        if (candles == null || candles.size() < 2 || signalType == null || signalType == SignalType.NONE) {
            return false;
        }

        // Example: a lookback of 5 over 20 candles keeps the last five; a lookback of 8 over 3
        // candles keeps all three.
        int lookback = Math.min(config.getAiStructureLookback(), candles.size());
        List<MarketData> window = candles.subList(candles.size() - lookback, candles.size());
        MarketData first = window.get(0);
        MarketData last = window.get(window.size() - 1);

        return signalType == SignalType.BUY
                ? last.getHigh().compareTo(first.getHigh()) > 0
                && last.getLow().compareTo(first.getLow()) > 0
                : last.getHigh().compareTo(first.getHigh()) < 0
                && last.getLow().compareTo(first.getLow()) < 0;
    }

    /**
     * A null candle list becomes empty, so the window is empty and the structural level falls back
     * to the entry price.
     */
    private TradePlan buildTradePlan(SignalType signalType, BigDecimal price, List<MarketData> candles) {
        if (candles == null) {
            candles = List.of();
        }
        int lookback = Math.min(config.getAiStructureLookback(), candles.size());
        List<MarketData> window = candles.subList(candles.size() - lookback, candles.size());

        BigDecimal structuralLevel = signalType == SignalType.BUY
                ? window.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(price)
                : window.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(price);

        // The stop always stays at least 0.3% from entry; at price 100 that is 0.3000.
        BigDecimal minimumDistance = price.multiply(BigDecimal.valueOf(0.003)).setScale(4, RoundingMode.HALF_UP);
        // Takes whichever stop is farther from entry: the window's extreme or the minimum
        // distance. Example BUY at 100 with lowest low 98 gives a stop of 98. An empty window
        // gives a stop of 99.7000.
        BigDecimal stopLoss = signalType == SignalType.BUY
                ? structuralLevel.min(price.subtract(minimumDistance))
                : structuralLevel.max(price.add(minimumDistance));

        BigDecimal riskDistance = signalType == SignalType.BUY
                ? price.subtract(stopLoss)
                : stopLoss.subtract(price);
        if (riskDistance.compareTo(minimumDistance) < 0) {
            riskDistance = minimumDistance;
            stopLoss = signalType == SignalType.BUY
                    ? price.subtract(riskDistance)
                    : price.add(riskDistance);
        }

        // The target is set at the configured reward multiple of the risk. Example: risk 2 with a
        // minimum risk/reward of 2.0 puts a BUY target at 104 and a SELL target at 96.
        BigDecimal takeProfit = signalType == SignalType.BUY
                ? price.add(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())))
                : price.subtract(riskDistance.multiply(BigDecimal.valueOf(config.getAiMinRiskReward())));

        // Prices are rounded to four decimals and the reported risk/reward to two. The ratio is
        // the configured minimum, not a value measured from the rounded prices.
        return new TradePlan(
                price.setScale(4, RoundingMode.HALF_UP),
                stopLoss.setScale(4, RoundingMode.HALF_UP),
                takeProfit.setScale(4, RoundingMode.HALF_UP),
                BigDecimal.valueOf(config.getAiMinRiskReward()).setScale(2, RoundingMode.HALF_UP)
        );
    }

    /**
     * Starts from a base for each mode and adds fixed bonuses, capped at 1. Example: NORMAL with
     * no weak trend, volume ratio 1.3, RSI 55 and clear structure gives 0.58+0.15+0.15+0.10+0.05 =
     * 1.03, which is capped to 1.0000.
     */
    private BigDecimal calculateConfidence(IndicatorResult indicators,
                                           BigDecimal volumeRatio,
                                           boolean weakTrend,
                                           boolean choppy,
                                           ExecutionMode mode) {
        BigDecimal confidence = switch (mode) {
            case SAFE -> BigDecimal.valueOf(0.52);
            case NORMAL -> BigDecimal.valueOf(0.58);
            case AGGRESSIVE -> BigDecimal.valueOf(0.62);
        };
        if (!weakTrend) {
            confidence = confidence.add(BigDecimal.valueOf(0.15));
        }
        if (volumeRatio.compareTo(BigDecimal.valueOf(1.2)) >= 0) {
            confidence = confidence.add(BigDecimal.valueOf(0.15));
        }
        // The RSI bonus band is inclusive at both 45 and 65.
        if (indicators.getRsi().compareTo(BigDecimal.valueOf(45)) >= 0
                && indicators.getRsi().compareTo(BigDecimal.valueOf(65)) <= 0) {
            confidence = confidence.add(BigDecimal.valueOf(0.10));
        }
        if (!choppy) {
            confidence = confidence.add(BigDecimal.valueOf(0.05));
        }
        if (confidence.compareTo(BigDecimal.ONE) > 0) {
            confidence = BigDecimal.ONE;
        }
        return confidence.setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Maps confidence to one of two sizes for each mode, and any mode other than SAFE and
     * AGGRESSIVE uses the NORMAL thresholds. Example: AGGRESSIVE at 0.77 is below 0.78 and gets
     * 0.50.
     */
    private BigDecimal positionFraction(BigDecimal confidence, ExecutionMode mode) {
        if (mode == ExecutionMode.SAFE) {
            return confidence.compareTo(new BigDecimal("0.80")) >= 0
                    ? new BigDecimal("0.50")
                    : new BigDecimal("0.30");
        }
        if (mode == ExecutionMode.AGGRESSIVE) {
            return confidence.compareTo(new BigDecimal("0.78")) >= 0
                    ? new BigDecimal("0.85")
                    : new BigDecimal("0.50");
        }
        return confidence.compareTo(new BigDecimal("0.76")) >= 0
                ? new BigDecimal("0.75")
                : new BigDecimal("0.40");
    }

    /**
     * For BLOCKED outcomes the caller's reason goes to operationalReason and technicalReason gets
     * fixed text; otherwise the reverse. Plan fields and positionFraction are null, and both
     * confidences are zero at scale 4.
     */
    private Map<String, Object> reject(AIDecisionRequest request,
                                       SignalType signalType,
                                       String reason,
                                       String technicalDecision,
                                       String operationalDecision) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("traceId", request.getTraceId());
        response.put("decision", AIDecisionStatus.REJECT.name());
        response.put("signalType", signalType.name());
        response.put("technicalDecision", technicalDecision);
        response.put("technicalConfidence", BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP));
        response.put("technicalReason", operationalDecision.equals("BLOCKED")
                ? "Technical setup was not the final block in local fallback."
                : reason);
        response.put("operationalDecision", operationalDecision);
        response.put("executionAllowed", request.getExecutionAllowed() == null || request.getExecutionAllowed());
        response.put("borrowingAvailable", request.getBorrowingAvailable() == null || request.getBorrowingAvailable());
        response.put("operationalReason", operationalDecision.equals("BLOCKED")
                ? reason
                : "No explicit operational block from local fallback.");
        response.put("entryPrice", null);
        response.put("stopLoss", null);
        response.put("takeProfit", null);
        response.put("riskReward", null);
        response.put("confidence", BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP));
        response.put("positionFraction", null);
        response.put("reason", reason);
        return response;
    }

    /**
     * Joins every raised flag and then cuts the trailing comma and space. Example: weakTrend and
     * lowVolume give "AI rejected trade due to weak trend, low volume confirmation".
     */
    private String rejectionReason(boolean weakTrend, boolean overextended, boolean lowVolume, boolean choppy) {
        StringBuilder reason = new StringBuilder("AI rejected trade due to ");
        if (weakTrend) {
            reason.append("weak trend, ");
        }
        if (overextended) {
            reason.append("overextended RSI, ");
        }
        if (lowVolume) {
            reason.append("low volume confirmation, ");
        }
        if (choppy) {
            reason.append("unclear price structure, ");
        }
        reason.setLength(reason.length() - 2);
        return reason.toString();
    }

    /**
     * A missing mode defaults to NORMAL, and every threshold lookup below depends on this.
     */
    private ExecutionMode executionMode(AIDecisionRequest request) {
        return request.getExecutionMode() == null ? ExecutionMode.NORMAL : request.getExecutionMode();
    }

    /**
     * STRONG signals get a lower spread bar in each mode; every other strength uses the stricter
     * set.
     */
    private BigDecimal minTrendSpread(ExecutionMode mode, SignalStrength strength) {
        if (strength == SignalStrength.STRONG) {
            return switch (mode) {
                case SAFE -> new BigDecimal("0.00070");
                case NORMAL -> new BigDecimal("0.00035");
                case AGGRESSIVE -> new BigDecimal("0.00008");
            };
        }
        return switch (mode) {
            case SAFE -> new BigDecimal("0.00090");
            case NORMAL -> new BigDecimal("0.00050");
            case AGGRESSIVE -> new BigDecimal("0.00020");
        };
    }

    /**
     * Volume bars follow the same pattern: lower for STRONG, and lower as the mode becomes more
     * aggressive.
     */
    private BigDecimal minVolumeRatio(ExecutionMode mode, SignalStrength strength) {
        if (strength == SignalStrength.STRONG) {
            return switch (mode) {
                case SAFE -> new BigDecimal("1.40");
                case NORMAL -> new BigDecimal("1.10");
                case AGGRESSIVE -> new BigDecimal("0.90");
            };
        }
        return switch (mode) {
            case SAFE -> new BigDecimal("1.60");
            case NORMAL -> new BigDecimal("1.30");
            case AGGRESSIVE -> new BigDecimal("1.05");
        };
    }

    /**
     * The BUY RSI ceiling rises with aggressiveness; the RSI check is a strict greater-than, so 70
     * itself passes in NORMAL.
     */
    private BigDecimal maxBuyRsi(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("66");
            case NORMAL -> new BigDecimal("70");
            case AGGRESSIVE -> new BigDecimal("74");
        };
    }

    /**
     * The SELL RSI floor mirrors the BUY ceiling around 50 (34/30/26 against 66/70/74).
     */
    private BigDecimal minSellRsi(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("34");
            case NORMAL -> new BigDecimal("30");
            case AGGRESSIVE -> new BigDecimal("26");
        };
    }

    /**
     * Always uses the AGGRESSIVE RSI bounds (74 and 26), whatever the request's mode, together
     * with EMA ordering in the signal's direction.
     */
    private boolean hasDirectionalAlignment(SignalType signalType, IndicatorResult indicators) {
        if (signalType == SignalType.BUY) {
            return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                    && indicators.getRsi().compareTo(maxBuyRsi(ExecutionMode.AGGRESSIVE)) < 0;
        }
        return indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
                && indicators.getRsi().compareTo(minSellRsi(ExecutionMode.AGGRESSIVE)) > 0;
    }

    /**
     * Carries the already rounded entry, stop, target and risk/reward from buildTradePlan into
     * approve.
     */
    private record TradePlan(BigDecimal entryPrice,
                             BigDecimal stopLoss,
                             BigDecimal takeProfit,
                             BigDecimal riskReward) {
    }
}
