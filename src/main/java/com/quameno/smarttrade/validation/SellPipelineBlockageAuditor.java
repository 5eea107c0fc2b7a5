/*
 * Follows every SELL strategy candidate of candidate-selection replays through the stages of the
 * entry pipeline and records where it stalls: the directional signal policy, the technical signal
 * of the cycle, the structural gate, candidate selection and AI eligibility. record() is called per
 * decision step and only appends audit rows; report() reads them, marks the candidates whose
 * candle produced a SELL trade, counts the first blocking stage of the others and derives the
 * primary and secondary blocker. All ratios are BigDecimal at scale 8 rounded HALF_UP, and null
 * values count as zero.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.strategy.policy.DirectionalSignalDecision;
import com.quameno.smarttrade.brain.strategy.policy.DirectionalSignalPolicy;
import com.quameno.smarttrade.brain.strategy.policy.SignalDirection;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SellPipelineBlockageAuditor {
    private static final int SCALE = 8;
    private static final String STAGE_DIRECTIONAL_SIGNAL = "DIRECTIONAL_SIGNAL";
    private static final String STAGE_TECHNICAL_SIGNAL = "TECHNICAL_SIGNAL";
    private static final String STAGE_STRUCTURAL_POLICY = "STRUCTURAL_POLICY";
    private static final String STAGE_CANDIDATE_SELECTION = "CANDIDATE_SELECTION";

    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();
    private final CandidateSelectionEngine candidateSelectionEngine = new CandidateSelectionEngine();
    private final EconomicRecoveryFollowThroughGate followThroughGate = new EconomicRecoveryFollowThroughGate();

    /**
     * Candidate ids already audited; a candidate that reappears in a later cycle is not audited
     * twice.
     */
    private final Set<String> seenCandidates = new HashSet<>();
    private final List<SellPipelineCandidateAudit> audits = new ArrayList<>();

    /**
     * Audits each new SELL candidate of the cycle. The stages are evaluated independently, so a
     * row shows every stage's verdict; the first blocking stage, in the order of the row, becomes
     * the final block reason.
     */
    public void record(
            PaperTestScenario scenario,
            AgentConfig config,
            List<CandidateOutcomeDiagnostics> outcomes,
            MarketContext marketContext,
            IndicatorResult indicators,
            Signal signal,
            List<MarketData> candles,
            int decisionIndex,
            PaperTestConfig paperConfig
    ) {
        if (!isCandidateSelectionScenario(scenario) || outcomes == null || outcomes.isEmpty()) {
            return;
        }
        List<StrategyCandidate> cycleCandidates = outcomes.stream()
                .map(StrategyCandidate::fromOutcome)
                .filter(Objects::nonNull)
                .toList();
        // One selection over the whole cycle, as the top-1 replay path makes it.
        CandidateSelectionDecision selection = candidateSelectionEngine.select(cycleCandidates, config, true);
        DirectionalSignalPolicy policy = new DirectionalSignalPolicy(config);
        ExecutionMode mode = config == null || config.getExecutionMode() == null ? ExecutionMode.NORMAL : config.getExecutionMode();
        SignalType signalSide = signal == null || signal.getSignalType() == null ? SignalType.NONE : signal.getSignalType();
        MarketData decisionCandle = candles == null || decisionIndex < 0 || decisionIndex >= candles.size()
                ? null
                : candles.get(decisionIndex);
        for (StrategyCandidate candidate : cycleCandidates) {
            if (candidate.getSide() != SignalType.SELL
                    || candidate.getCandidateId() == null
                    || !seenCandidates.add(candidate.getCandidateId())) {
                continue;
            }
            DirectionalSignalDecision directional = policy.evaluate(
                    SignalType.SELL,
                    mode,
                    marketContext,
                    marketContext == null ? 0 : marketContext.getSellEntryScore(),
                    indicators);
            DirectionalSignalDecision structural = policy.evaluateDirectionalGate(marketContext, SignalDirection.SELL, mode);
            boolean technicalSell = signalSide == SignalType.SELL;
            String technicalReason = technicalSell
                    ? null
                    : "TECHNICAL_SIGNAL_NOT_SELL signal=" + signalSide;
            boolean selected = selection != null
                    && selection.promoted()
                    && selection.selectedCandidate() != null
                    && candidate.getCandidateId().equals(selection.selectedCandidate().getCandidateId());
            String selectionReason = selected
                    ? null
                    : selection == null
                    ? "NO_DECISION"
                    : selection.promoted() && selection.selectedCandidate() != null
                    ? "NOT_TOP1 selected=" + selection.selectedCandidate().getCandidateId()
                    : selection.reason();
            // The replay hands a cycle to AI review only when the technical signal is real.
            boolean aiEligible = technicalSell;
            String finalBlockReason = !directional.allowed() ? directional.reason()
                    : !technicalSell ? technicalReason
                    : !structural.allowed() ? structural.reason()
                    : !selected ? selectionReason
                    : "NONE";
            EconomicRecoveryFollowThroughDiagnostic followThrough = followThroughGate.evaluate(
                    candidate,
                    SignalType.SELL,
                    decisionCandle == null ? null : decisionCandle.getClose(),
                    marketContext,
                    candles,
                    decisionIndex,
                    candidate.getEstimatedTradingCost(),
                    EconomicRecoveryFollowThroughGate.DEFAULT_PARAMETERS);
            audits.add(new SellPipelineCandidateAudit(
                    candidate.getCandleIndex(),
                    decisionCandle == null ? null : decisionCandle.getTimestamp(),
                    decisionCandle == null ? null : decisionCandle.getClose(),
                    marketContext == null ? null : marketContext.getMarketRegime() + "/" + marketContext.getTrendClassification(),
                    economicRecoveryPolicy.isEligible(candidate),
                    Boolean.TRUE.equals(candidate.getRewardRiskBlocked()) ? "REWARD_RISK_BELOW_MIN" : "REWARD_RISK_OK",
                    directional.allowed() ? "ALLOWED" : "BLOCKED",
                    directional.allowed() ? null : directional.reason(),
                    technicalSell ? "SELL_SIGNAL" : "NO_SELL_SIGNAL",
                    technicalReason,
                    structural.allowed() ? "ALLOWED" : "BLOCKED",
                    structural.allowed() ? null : structural.reason(),
                    selected ? "SELECTED" : "REJECTED",
                    selectionReason,
                    aiEligible ? "ELIGIBLE" : "NOT_REACHED",
                    "NONE".equals(finalBlockReason) ? "PASSED_TO_AI_REVIEW" : "BLOCKED",
                    finalBlockReason,
                    signalSide,
                    candidate.getExpectedMovePoints(),
                    candidate.getMfeAfterCost(),
                    candidate.getMfeCostCoverageRatio(),
                    followThrough == null || followThrough.score() == null ? null : followThrough.score().totalScore()
            ));
        }
    }

    /**
     * Reads the accumulated rows without clearing them. A row whose candle opened a SELL trade in
     * the replay is reported as executed; the others keep their first blocking stage.
     */
    public SellPipelineBlockageReport report(int totalSignals, List<PaperTrade> trades) {
        List<PaperTrade> safeTrades = trades == null ? List.of() : trades;
        Set<Integer> sellTradeIndexes = new HashSet<>();
        safeTrades.stream()
                .filter(trade -> trade != null && trade.side() == SignalType.SELL)
                .forEach(trade -> sellTradeIndexes.add(trade.decisionIndex()));
        List<SellPipelineCandidateAudit> rows = audits.stream()
                .map(audit -> sellTradeIndexes.contains(audit.candleIndex()) ? executed(audit) : audit)
                .toList();
        Map<String, Long> byStage = new LinkedHashMap<>();
        Map<String, Long> byReason = new LinkedHashMap<>();
        for (SellPipelineCandidateAudit row : rows) {
            String stage = blockingStage(row);
            if (stage == null) {
                continue;
            }
            byStage.merge(stage, 1L, Long::sum);
            byReason.merge(reasonCode(row.finalBlockReason()), 1L, Long::sum);
        }
        long economic = rows.stream().filter(SellPipelineCandidateAudit::economicRecoveryQualified).count();
        long sellTrades = safeTrades.stream().filter(trade -> trade != null && trade.side() == SignalType.SELL).count();
        return new SellPipelineBlockageReport(
                totalSignals,
                rows.size(),
                economic,
                sellTrades,
                byStage,
                byReason,
                rows,
                summary(rows, byReason, economic)
        );
    }

    /**
     * Blockers are the two most frequent final block codes. SELL counts as economically valid when
     * economic candidates exist and the SELL candidates' average MFE after cost is positive; it is
     * blocked by policy mismatch when most economic candidates stop at a policy stage rather than
     * at the technical signal.
     */
    private SellPipelineBlockageSummary summary(List<SellPipelineCandidateAudit> rows,
                                                Map<String, Long> byReason,
                                                long economic) {
        if (rows.isEmpty()) {
            return SellPipelineBlockageSummary.empty();
        }
        List<String> blockers = byReason.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue(Comparator.reverseOrder()))
                .map(Map.Entry::getKey)
                .toList();
        BigDecimal avgMfeAfterCost = rows.stream()
                .map(row -> value(row.mfeAfterCost()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(rows.size()), SCALE, RoundingMode.HALF_UP);
        boolean economicallyValid = economic > 0 && avgMfeAfterCost.compareTo(BigDecimal.ZERO) > 0;
        long economicPolicyBlocked = rows.stream()
                .filter(SellPipelineCandidateAudit::economicRecoveryQualified)
                .filter(row -> isPolicyStage(blockingStage(row)))
                .count();
        boolean policyMismatch = economicallyValid && economicPolicyBlocked * 2 > economic;
        String next = !economicallyValid
                ? "COLETAR_AMOSTRA_SELL_ECONOMICA"
                : policyMismatch
                ? "RODAR_SHADOW_SELL_5M_OPERATIONAL_MIRROR_SEM_PROMOVER_LIVE"
                : "AUDITAR_SINAL_TECNICO_SELL_5M_POS_CANDIDATE_SELECTION";
        return new SellPipelineBlockageSummary(
                blockers.isEmpty() ? "NONE" : blockers.get(0),
                blockers.size() < 2 ? "NONE" : blockers.get(1),
                economicallyValid,
                policyMismatch,
                next
        );
    }

    /**
     * The first stage, in row order, whose decision blocked the candidate; null when it was
     * executed or passed every stage.
     */
    private String blockingStage(SellPipelineCandidateAudit row) {
        if ("SELL_TRADE_EXECUTED".equals(row.finalReplayDecision()) || "NONE".equals(row.finalBlockReason())) {
            return null;
        }
        if ("BLOCKED".equals(row.directionalSignalDecision())) {
            return STAGE_DIRECTIONAL_SIGNAL;
        }
        if ("NO_SELL_SIGNAL".equals(row.technicalSignalDecision())) {
            return STAGE_TECHNICAL_SIGNAL;
        }
        if ("BLOCKED".equals(row.structuralPolicyDecision())) {
            return STAGE_STRUCTURAL_POLICY;
        }
        if ("REJECTED".equals(row.candidateSelectionDecision())) {
            return STAGE_CANDIDATE_SELECTION;
        }
        return null;
    }

    private boolean isPolicyStage(String stage) {
        return STAGE_DIRECTIONAL_SIGNAL.equals(stage)
                || STAGE_STRUCTURAL_POLICY.equals(stage)
                || STAGE_CANDIDATE_SELECTION.equals(stage);
    }

    /**
     * The code is the reason text before its first key=value word, so reasons that differ only in
     * the figures they print count together: "MARKET_REGIME_NOT_EXPANDING regime=UNKNOWN" gives
     * MARKET_REGIME_NOT_EXPANDING.
     */
    private String reasonCode(String reason) {
        if (reason == null || reason.isBlank()) {
            return "UNKNOWN";
        }
        List<String> words = new ArrayList<>();
        for (String word : reason.trim().split("\\s+")) {
            if (word.contains("=")) {
                break;
            }
            words.add(word);
        }
        return words.isEmpty() ? reason.trim() : String.join(" ", words);
    }

    private SellPipelineCandidateAudit executed(SellPipelineCandidateAudit audit) {
        return new SellPipelineCandidateAudit(
                audit.candleIndex(),
                audit.timestamp(),
                audit.price(),
                audit.strategyContext(),
                audit.economicRecoveryQualified(),
                audit.rewardRiskStatus(),
                audit.directionalSignalDecision(),
                audit.directionalSignalRejectReason(),
                audit.technicalSignalDecision(),
                audit.technicalSignalRejectReason(),
                audit.structuralPolicyDecision(),
                audit.structuralPolicyRejectReason(),
                audit.candidateSelectionDecision(),
                audit.candidateSelectionRejectReason(),
                audit.aiEligibilityDecision(),
                "SELL_TRADE_EXECUTED",
                "NONE",
                audit.operationalSignalSide(),
                audit.expectedMove(),
                audit.mfeAfterCost(),
                audit.mfeCostCoverageRatio(),
                audit.followThroughScore()
        );
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Same scenarios as the shadow SELL mirror: the candidate_selection family and the SELL
     * promotion-readiness report.
     */
    private boolean isCandidateSelectionScenario(PaperTestScenario scenario) {
        return scenario != null && scenario.name() != null && (scenario.name().startsWith("candidate_selection")
                || "sell_5m_vwap_guard_promotion_readiness_report".equals(scenario.name()));
    }
}
