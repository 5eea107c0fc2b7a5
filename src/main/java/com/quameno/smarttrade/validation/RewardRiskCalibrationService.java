/*
 * Measures how well the reward-to-risk estimated at signal time matched the realized or potential
 * reward-to-risk of candidate outcomes, and packs the result into a RewardRiskCalibrationReport.
 * calibrate builds one bucket over all outcomes for the headline averages, medians and bias
 * ratios. It then builds the same kind of bucket per market regime, side, economic profile, timing
 * phase, entry window and source. It also counts outcomes whose reason code contains
 * REWARD_RISK_BELOW_MIN yet later reached RR thresholds or positive MFE after cost, plus those the
 * recovery policy would admit. Averages, medians and ratios are rounded HALF_UP to 8 decimals, and
 * null values count as zero.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class RewardRiskCalibrationService {

    /**
     * One resolver serves both the profile buckets and the blocked-by-profile counts, so both use
     * the same profile names.
     */
    private final EconomicCalibrationProfileResolver economicProfileResolver = new EconomicCalibrationProfileResolver();
    private final EconomicRecoveryPromotionPolicy economicRecoveryPolicy = new EconomicRecoveryPromotionPolicy();

    /**
     * A null or empty list returns the empty report before any bucket work is done.
     */
    public RewardRiskCalibrationReport calibrate(List<CandidateOutcomeDiagnostics> outcomes) {
        List<CandidateOutcomeDiagnostics> safe = outcomes == null ? List.of() : outcomes;
        if (safe.isEmpty()) {
            return RewardRiskCalibrationReport.empty();
        }
        RewardRiskCalibrationBucket all = bucket(safe);
        BigDecimal underRatio = all.underestimationRatio();
        BigDecimal overRatio = all.overestimationRatio();
        // Compares the two ratios from the overall bucket. For example, 6 under and 3 over out of
        // 10 gives 0.6 against 0.3, so the result is UNDERESTIMATION_BIAS. Equal ratios, including
        // both zero, give BALANCED.
        String bias = underRatio.compareTo(overRatio) > 0
                ? "UNDERESTIMATION_BIAS"
                : (overRatio.compareTo(underRatio) > 0 ? "OVERESTIMATION_BIAS" : "BALANCED");
        // Arguments are positional and must follow the report's component order. The under count
        // uses error below zero, meaning the estimate was lower than the outcome, and the over
        // count uses error above zero. The audits are the first 50 non-null ones in input order.
        return new RewardRiskCalibrationReport(
                safe.size(),
                all.avgEstimatedRewardRisk(),
                all.medianEstimatedRewardRisk(),
                all.avgRealizedRewardRisk(),
                all.medianRealizedRewardRisk(),
                all.avgCalibrationError(),
                all.medianScaleError(),
                bias,
                underRatio,
                overRatio,
                safe.stream().filter(outcome -> error(outcome).compareTo(BigDecimal.ZERO) < 0).count(),
                safe.stream().filter(outcome -> error(outcome).compareTo(BigDecimal.ZERO) > 0).count(),
                profitableBlockedByRewardRisk(safe, "RR1"),
                profitableBlockedByRewardRisk(safe, "RR15"),
                profitableBlockedByRewardRisk(safe, "RR2"),
                        safe.stream()
                                .filter(outcome -> rewardRiskBlocked(outcome)
                                        && value(outcome.mfeAfterCost()).compareTo(BigDecimal.ZERO) > 0)
                        .count(),
                profitableBlockedByRewardRiskByEconomicProfile(safe),
                economicRecoveryQualifiedByEconomicProfile(safe),
                buckets(safe, outcome -> String.valueOf(outcome.marketRegime())),
                buckets(safe, outcome -> String.valueOf(outcome.side())),
                buckets(safe, outcome -> economicProfileResolver.resolve(outcome).name()),
                buckets(safe, outcome -> String.valueOf(outcome.entryTimingPhase())),
                buckets(safe, outcome -> String.valueOf(outcome.entryWindowState())),
                buckets(safe, outcome -> String.valueOf(outcome.candidateSource())),
                safe.stream()
                        .map(CandidateOutcomeDiagnostics::rewardRiskAudit)
                        .filter(audit -> audit != null)
                        .limit(50)
                        .toList()
        );
    }

    /**
     * LinkedHashMap keeps the groups in the order their keys first appear in the input.
     * String.valueOf turns a null field into the text "null", which is folded into UNKNOWN
     * together with real nulls.
     */
    private Map<String, RewardRiskCalibrationBucket> buckets(List<CandidateOutcomeDiagnostics> outcomes,
                                                             Function<CandidateOutcomeDiagnostics, String> classifier) {
        return outcomes.stream()
                .collect(Collectors.groupingBy(outcome -> {
                    String key = classifier.apply(outcome);
                    return key == null || "null".equals(key) ? "UNKNOWN" : key;
                }, LinkedHashMap::new, Collectors.collectingAndThen(Collectors.toList(), this::bucket)));
    }

    /**
     * Outcomes whose error is exactly zero count as neither under nor over, so the two ratios can
     * sum to less than 1.
     */
    private RewardRiskCalibrationBucket bucket(List<CandidateOutcomeDiagnostics> outcomes) {
        List<CandidateOutcomeDiagnostics> safe = outcomes == null ? List.of() : outcomes;
        if (safe.isEmpty()) {
            return new RewardRiskCalibrationBucket(0, zero(), zero(), zero(), zero(), zero(), zero(), zero(), zero());
        }
        long under = safe.stream().filter(outcome -> error(outcome).compareTo(BigDecimal.ZERO) < 0).count();
        long over = safe.stream().filter(outcome -> error(outcome).compareTo(BigDecimal.ZERO) > 0).count();
        return new RewardRiskCalibrationBucket(
                safe.size(),
                average(safe.stream().map(CandidateOutcomeDiagnostics::estimatedRewardRiskAtSignal).toList()),
                median(safe.stream().map(CandidateOutcomeDiagnostics::estimatedRewardRiskAtSignal).toList()),
                average(safe.stream().map(CandidateOutcomeDiagnostics::realizedOrPotentialRR).toList()),
                median(safe.stream().map(CandidateOutcomeDiagnostics::realizedOrPotentialRR).toList()),
                average(safe.stream().map(this::error).toList()),
                median(safe.stream().map(this::scaleError).toList()),
                ratio(under, safe.size()),
                ratio(over, safe.size())
        );
    }

    /**
     * Estimated minus realized, with nulls read as zero. For example, estimated 1.5 and realized
     * 2.0 give -0.5, which counts as underestimation.
     */
    private BigDecimal error(CandidateOutcomeDiagnostics outcome) {
        return value(outcome.estimatedRewardRiskAtSignal()).subtract(value(outcome.realizedOrPotentialRR()));
    }

    /**
     * Ratio of absolute realized to absolute estimated. Estimated 1.25 and realized 2.5 give
     * 2.00000000. A zero on either side yields zero, and those zeros still enter the median.
     */
    private BigDecimal scaleError(CandidateOutcomeDiagnostics outcome) {
        BigDecimal estimated = value(outcome.estimatedRewardRiskAtSignal()).abs();
        BigDecimal realized = value(outcome.realizedOrPotentialRR()).abs();
        if (estimated.compareTo(BigDecimal.ZERO) <= 0 || realized.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return realized.divide(estimated, 8, RoundingMode.HALF_UP);
    }

    /**
     * Only the labels RR1, RR15 and RR2 select a reached flag, and any other label counts nothing.
     */
    private long profitableBlockedByRewardRisk(List<CandidateOutcomeDiagnostics> outcomes, String threshold) {
        return outcomes.stream()
                .filter(this::rewardRiskBlocked)
                .filter(outcome -> switch (threshold) {
                    case "RR1" -> outcome.didReachRR1();
                    case "RR15" -> outcome.didReachRR15();
                    case "RR2" -> outcome.didReachRR2();
                    default -> false;
                })
                .count();
    }

    /**
     * Counts blocked outcomes with positive mfeAfterCost, keyed by resolver profile name. Profiles
     * with no such outcome are absent from the map rather than present with zero.
     */
    private Map<String, Long> profitableBlockedByRewardRiskByEconomicProfile(List<CandidateOutcomeDiagnostics> outcomes) {
        return outcomes.stream()
                .filter(this::rewardRiskBlocked)
                .filter(outcome -> value(outcome.mfeAfterCost()).compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(outcome -> economicProfileResolver.resolve(outcome).name(),
                        LinkedHashMap::new,
                        Collectors.counting()));
    }

    /**
     * Keys come from the converted StrategyCandidate's own profile value, not from the resolver
     * used by the other profile maps.
     */
    private Map<String, Long> economicRecoveryQualifiedByEconomicProfile(List<CandidateOutcomeDiagnostics> outcomes) {
        return outcomes.stream()
                .filter(this::rewardRiskBlocked)
                .map(StrategyCandidate::fromOutcome)
                .filter(economicRecoveryPolicy::isEligible)
                .collect(Collectors.groupingBy(StrategyCandidate::getEconomicCalibrationProfile,
                        LinkedHashMap::new,
                        Collectors.counting()));
    }

    /**
     * A substring match, so reason codes that carry extra text around the marker also count as
     * blocked.
     */
    private boolean rewardRiskBlocked(CandidateOutcomeDiagnostics outcome) {
        return outcome != null
                && outcome.reasonCode() != null
                && outcome.reasonCode().contains("REWARD_RISK_BELOW_MIN");
    }

    /**
     * Null entries become zero but stay in the divisor. For example, [1, null, 2] sums to 3 over 3
     * entries and gives 1.00000000.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream().map(this::value).toList();
        if (safe.isEmpty()) {
            return zero();
        }
        return safe.stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(safe.size()), 8, RoundingMode.HALF_UP);
    }

    /**
     * Nulls become zero before sorting. An odd size returns the middle value. An even size
     * averages the two middle values: [3, 1, 2, 4] sorts to 1, 2, 3, 4, middle is 2, and (2 + 3) /
     * 2 gives 2.50000000.
     */
    private BigDecimal median(List<BigDecimal> values) {
        List<BigDecimal> safe = values == null ? List.of() : values.stream()
                .map(this::value)
                .sorted()
                .toList();
        if (safe.isEmpty()) {
            return zero();
        }
        int middle = safe.size() / 2;
        if (safe.size() % 2 == 1) {
            return safe.get(middle).setScale(8, RoundingMode.HALF_UP);
        }
        return safe.get(middle - 1).add(safe.get(middle))
                .divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP);
    }

    /**
     * A non-positive denominator gives zero instead of a division error. For example, 3 over 8
     * gives 0.37500000.
     */
    private BigDecimal ratio(long numerator, long denominator) {
        if (denominator <= 0) {
            return zero();
        }
        return BigDecimal.valueOf(numerator).divide(BigDecimal.valueOf(denominator), 8, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Empty results get scale 8 so they match the scale of computed values.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }
}
