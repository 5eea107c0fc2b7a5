/*
 * Chooses one candidate from a list for promotion. Null entries are dropped. A risk-manager
 * refusal, or finding no candidate that passes the hard gates, returns no selection but still
 * reports the best-scoring candidate and a full ranking. Otherwise the best-scoring candidate
 * among those that pass the gates is selected, and it is promoted only if its score meets the
 * configured minimum. Scoring is delegated to CandidateQualityScorer and recomputed for every
 * comparison, so one decision scores each candidate several times.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.CandidateSelectionConfig;
import com.quameno.smarttrade.config.FeeAwareFilterMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CandidateSelectionEngine {
    private final CandidateQualityScorer scorer;
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();

    public CandidateSelectionEngine() {
        this(new CandidateQualityScorer());
    }

    public CandidateSelectionEngine(CandidateQualityScorer scorer) {
        this.scorer = scorer;
    }

    public CandidateSelectionDecision select(List<StrategyCandidate> candidates,
                                             AgentConfig config,
                                             boolean riskApproved) {
        List<StrategyCandidate> safeCandidates = candidates == null
                ? List.of()
                : candidates.stream().filter(candidate -> candidate != null).toList();
        if (safeCandidates.isEmpty()) {
            return new CandidateSelectionDecision(null, null, null, null, List.of(), false, "NO_CANDIDATES");
        }
        // Risk refusal is checked before the gates, so the reason is RISK_MANAGER_BLOCKED even
        // when no candidate would pass them.
        if (!riskApproved) {
            StrategyCandidate best = bestByScore(safeCandidates, config);
            return new CandidateSelectionDecision(null, best, null, scorer.score(best, config), ranked(safeCandidates, config), false, "RISK_MANAGER_BLOCKED");
        }
        // bestAvailable is chosen from all candidates, not only from promotable ones, so it can
        // differ from the selected candidate.
        StrategyCandidate bestAvailable = bestByScore(safeCandidates, config);
        List<StrategyCandidate> promotable = safeCandidates.stream()
                .filter(candidate -> passesHardPromotionGates(candidate, config))
                .toList();
        if (promotable.isEmpty()) {
            return new CandidateSelectionDecision(null, bestAvailable, null, scorer.score(bestAvailable, config), ranked(safeCandidates, config), false, "NO_PROMOTABLE_CANDIDATE");
        }
        StrategyCandidate selected = bestByScore(promotable, config);
        CandidateQualityScore selectedScore = scorer.score(selected, config);
        CandidateSelectionConfig selectionConfig = selectionConfig(config);
        int minScore = selectionConfig.getMinQualityScore();
        // With a minimum of 30, a selected total of 29 still returns the candidate as selected,
        // but with promoted false and QUALITY_SCORE_BELOW_MIN; callers must check promoted, not
        // just selectedCandidate. The scorer's own promotable flag is not consulted here.
        boolean promoted = selectedScore.totalScore() >= minScore;
        return new CandidateSelectionDecision(
                selected,
                bestAvailable,
                selectedScore,
                scorer.score(bestAvailable, config),
                ranked(safeCandidates, config),
                promoted,
                promoted ? "BEST_CANDIDATE_SELECTED" : "QUALITY_SCORE_BELOW_MIN"
        );
    }

    /**
     * The highest total wins. Ties go to the higher realized or potential RR, then to the higher
     * MFE after cost, with missing values counted as zero. It returns null only for an empty list,
     * which select never passes.
     */
    private StrategyCandidate bestByScore(List<StrategyCandidate> candidates, AgentConfig config) {
        return candidates.stream()
                .max(Comparator
                        .comparingInt((StrategyCandidate candidate) -> scorer.score(candidate, config).totalScore())
                        .thenComparing(candidate -> value(candidate.getRealizedOrPotentialRR()))
                        .thenComparing(candidate -> value(candidate.getMfeAfterCost())))
                .orElse(null);
    }

    /**
     * Sorts all candidates by descending score and numbers them from 1. The sort is stable, so
     * equal scores keep list order rather than using bestByScore's tie-breakers, and rank 1 need
     * not be bestAvailable.
     */
    private List<CandidateSelectionRecord> ranked(List<StrategyCandidate> candidates, AgentConfig config) {
        AtomicInteger rank = new AtomicInteger(1);
        return candidates.stream()
                .sorted(Comparator.comparingInt((StrategyCandidate candidate) -> scorer.score(candidate, config).totalScore()).reversed())
                .map(candidate -> {
                    CandidateQualityScore score = scorer.score(candidate, config);
                    return new CandidateSelectionRecord(
                            candidate.getCandidateId(),
                            rank.getAndIncrement(),
                            score.totalScore(),
                            score.promotable(),
                            score.reason()
                    );
                })
                .toList();
    }

    private boolean passesHardPromotionGates(StrategyCandidate candidate, AgentConfig config) {
        if (candidate == null) {
            return false;
        }
        // Without a config every candidate passes, and the net-capture check below is skipped.
        if (config == null) {
            return true;
        }
        CandidateSelectionConfig selectionConfig = selectionConfig(config);
        if (selectionConfig.isBlockUnknownRegimeCandidates()
                && candidate.getMarketRegime() == MarketRegime.UNKNOWN) {
            return false;
        }
        if (selectionConfig.isBlockExhaustionCandidates()
                && candidate.getEntryTimingPhase() == EntryTimingPhase.EXHAUSTION) {
            return false;
        }
        if (selectionConfig.isPreferBuyOverSellInSpotMargin()
                && config.getTradingMode() == TradingMode.SPOT_MARGIN
                && candidate.getSide() == SignalType.SELL) {
            return false;
        }
        // The one-minute net-capture check applies whenever a config is present, regardless of the
        // selection settings.
        if (!economicRecoveryPolicy.oneMinuteNetCaptureOk(candidate)) {
            return false;
        }
        // When cost coverage is required, a candidate passes with a ratio of at least 1 or through
        // economic-recovery eligibility. A missing ratio counts as zero.
        if (selectionConfig.isRequireCostCoverageForPromotion()
                || config.getFeeAwareFilterMode() == FeeAwareFilterMode.ENFORCE) {
            return value(candidate.getCostCoverageRatio()).compareTo(BigDecimal.ONE) >= 0
                    || economicRecoveryPolicy.isEligible(candidate);
        }
        return true;
    }

    /**
     * A null config falls back to CandidateSelectionConfig defaults, which select uses for the
     * minimum score.
     */
    private CandidateSelectionConfig selectionConfig(AgentConfig config) {
        return config == null ? CandidateSelectionConfig.defaults() : config.candidateSelection();
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
