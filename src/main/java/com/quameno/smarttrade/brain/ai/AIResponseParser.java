/*
 * Turns a raw JSON AI reply into a validated AIDecision. parse reads the tree once, maps the AI
 * action to APPROVE or REJECT, and resolves the trade side and confidence. It fills each optional
 * field from the reply or from a derived fallback, then runs range and completeness checks. Any
 * parse, lookup or validation failure surfaces as a single IllegalStateException. The private
 * helpers share one rule: a field counts as present only when it exists and is not JSON null, and
 * text fields must also not be blank.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionStatus;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;

public class AIResponseParser {

    private final ObjectMapper objectMapper;

    public AIResponseParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Both unreadable JSON (an IOException from Jackson) and rule failures
     * (IllegalArgumentException, including an unknown enum name from SignalType.valueOf) are
     * wrapped, so callers only need to handle IllegalStateException, with the original kept as its
     * cause.
     */
    public AIDecision parse(String rawResponse) {
        try {
            JsonNode root = objectMapper.readTree(rawResponse);
            String aiAction = requiredText(root, "decision");
            // The action is mapped before the side is read, so an unknown action is reported ahead
            // of a missing side.
            AIDecisionStatus finalDecision = finalDecision(aiAction);
            SignalType side = signalType(root);
            BigDecimal confidence = requiredDecimal(root, "confidence");
            // requiredReason is evaluated eagerly as the fallback argument, so a reply with
            // neither a non-blank reason nor a non-blank technicalReason always fails here.
            String technicalReason = textOrDefault(root, "technicalReason", requiredReason(root));
            String riskReason = textOrDefault(root, "riskReason", finalDecision == AIDecisionStatus.APPROVE
                    ? "Risk accepted by AI response"
                    : "Risk not accepted by AI response");
            // executionReason falls back to operationalReason and then to a fixed text. The
            // operationalReason builder field below falls back the other way, so supplying either
            // one fills both.
            String executionReason = textOrDefault(root, "executionReason",
                    textOrDefault(root, "operationalReason", "Not provided by AI response"));
            // Without an explicit reason the three parts are joined, e.g. "technicalReason=T;
            // riskReason=Risk accepted by AI response; executionReason=Not provided by AI
            // response".
            String reason = textOrDefault(root, "reason", "technicalReason=" + technicalReason
                    + "; riskReason=" + riskReason
                    + "; executionReason=" + executionReason);

            AIDecision decision = AIDecision.builder()
                    .traceId(textOrDefault(root, "traceId", null))
                    .decision(finalDecision)
                    .aiAction(aiAction)
                    .signalType(side)
                    .side(side)
                    .technicalDecision(textOrDefault(root, "technicalDecision", finalDecision.name()))
                    .technicalConfidence(decimalOrDefault(root, "technicalConfidence", confidence))
                    .technicalReason(technicalReason)
                    .riskReason(riskReason)
                    .operationalDecision(textOrDefault(root, "operationalDecision", "UNKNOWN"))
                    .executionAllowed(booleanOrNull(root, "executionAllowed"))
                    .borrowingAvailable(booleanOrNull(root, "borrowingAvailable"))
                    .operationalReason(textOrDefault(root, "operationalReason", executionReason))
                    .executionReason(executionReason)
                    .invalidationCondition(textOrDefault(root, "invalidationCondition", null))
                    .recommendedAction(textOrDefault(root, "recommendedAction", aiAction))
                    .entryPrice(decimalOrNull(root, "entryPrice"))
                    .stopLoss(decimalOrNull(root, "stopLoss"))
                    .takeProfit(decimalOrNull(root, "takeProfit"))
                    .riskReward(decimalOrNull(root, "riskReward"))
                    .confidence(confidence)
                    .positionFraction(decimalOrNull(root, "positionFraction"))
                    .positionFractionSource(root.get("positionFraction") != null && !root.get("positionFraction").isNull()
                            ? "AI_RESPONSE"
                            : null)
                    .reason(reason)
                    .build();

            // Validation runs on the built object, so it sees the final values after every
            // fallback has been applied.
            validate(decision);
            return decision;
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Invalid AI response format", exception);
        }
    }

    /**
     * Several actions collapse into two statuses: "SCALE_IN" becomes APPROVE, while "HOLD" or
     * "CLOSE" become REJECT. The original text is still kept in aiAction and recommendedAction.
     */
    private AIDecisionStatus finalDecision(String aiAction) {
        return switch (aiAction) {
            case "APPROVE", "SCALE_IN" -> AIDecisionStatus.APPROVE;
            case "REJECT", "REDUCE", "CLOSE", "HOLD" -> AIDecisionStatus.REJECT;
            default -> throw new IllegalArgumentException("Unsupported AI decision: " + aiAction);
        };
    }

    /**
     * "side" takes precedence over "signalType". The legacy key is only required when side is
     * absent, null or blank.
     */
    private SignalType signalType(JsonNode root) {
        String value = textOrDefault(root, "side", null);
        if (value == null) {
            value = requiredText(root, "signalType");
        }
        return SignalType.valueOf(value);
    }

    private String requiredReason(JsonNode root) {
        JsonNode reason = root.get("reason");
        if (reason != null && !reason.isNull() && !reason.asText().isBlank()) {
            return reason.asText();
        }
        JsonNode technicalReason = root.get("technicalReason");
        if (technicalReason != null && !technicalReason.isNull() && !technicalReason.asText().isBlank()) {
            return technicalReason.asText();
        }
        throw new IllegalArgumentException("Missing required field: reason or technicalReason");
    }

    /**
     * The bounds are inclusive and compareTo ignores scale, so "1.00" passes while "1.01" or
     * "-0.1" fail.
     */
    private void validate(AIDecision decision) {
        if (decision.getConfidence().compareTo(BigDecimal.ZERO) < 0
                || decision.getConfidence().compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("Confidence must be between 0.0 and 1.0");
        }
        if (decision.getPositionFraction() != null
                && (decision.getPositionFraction().compareTo(BigDecimal.ZERO) < 0
                || decision.getPositionFraction().compareTo(BigDecimal.ONE) > 0)) {
            throw new IllegalArgumentException("Position fraction must be between 0.0 and 1.0");
        }
        // When isApproved is true, a reply missing any one of entry, stop, target or risk-reward
        // is rejected outright rather than approved with a partial plan.
        if (decision.isApproved()
                && (decision.getEntryPrice() == null
                || decision.getStopLoss() == null
                || decision.getTakeProfit() == null
                || decision.getRiskReward() == null)) {
            throw new IllegalArgumentException("Approved AI decision requires a complete trade plan");
        }
    }

    private String requiredText(JsonNode root, String fieldName) {
        JsonNode node = root.get(fieldName);
        if (node == null || node.isNull() || node.asText().isBlank()) {
            throw new IllegalArgumentException("Missing required field: " + fieldName);
        }
        return node.asText();
    }

    /**
     * Unlike requiredText, this helper rejects absent or JSON-null nodes. A quoted number such as
     * "0.8" is parsed as text; any other text or non-numeric node is rejected.
     */
    private BigDecimal requiredDecimal(JsonNode root, String fieldName) {
        JsonNode node = root.get(fieldName);
        if (node == null || node.isNull()) {
            throw new IllegalArgumentException("Missing required decimal field: " + fieldName);
        }
        return decimalOrNull(root, fieldName);
    }

    private String textOrDefault(JsonNode root, String fieldName, String fallback) {
        JsonNode node = root.get(fieldName);
        return node != null && !node.isNull() && !node.asText().isBlank() ? node.asText() : fallback;
    }

    private Boolean booleanOrNull(JsonNode root, String fieldName) {
        JsonNode node = root.get(fieldName);
        // Any present, non-null node is converted through Jackson's asBoolean. Only absence and
        // JSON null yield null, which keeps "not stated" distinct from false.
        return node != null && !node.isNull() ? node.asBoolean() : null;
    }

    private BigDecimal decimalOrDefault(JsonNode root, String fieldName, BigDecimal fallback) {
        BigDecimal value = decimalOrNull(root, fieldName);
        return value == null ? fallback : value;
    }

    private BigDecimal decimalOrNull(JsonNode root, String fieldName) {
        JsonNode node = root.get(fieldName);
        if (node != null && !node.isNull() && !node.isNumber() && !node.isTextual()) {
            throw new IllegalArgumentException("Invalid decimal field: " + fieldName);
        }
        if (node != null && node.isTextual()) {
            return new BigDecimal(node.asText());
        }
        return node != null && !node.isNull() ? node.decimalValue() : null;
    }
}
