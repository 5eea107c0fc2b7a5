/*
 * Builds a promotion report for AI shadow candidates from candidate outcome diagnostics. generate
 * keeps only outcomes from the AI_OBSERVER_SHADOW source and turns each into a decision record. It
 * groups the records by group key in first-seen order and reduces each group to statistics with
 * groupStats, then lets the promotion gate judge each group under the policy. The report's overall
 * status and role rise above shadow-only only when at least one group is approved. The helpers
 * average, rate and divide always return 8-decimal values and give zero instead of failing on
 * empty input or a zero denominator.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class AiShadowReportGenerator {
    private final AiPromotionGate promotionGate;

    public AiShadowReportGenerator() {
        this(new AiPromotionGate());
    }

    public AiShadowReportGenerator(AiPromotionGate promotionGate) {
        // A null gate is replaced with a default one, so generate can call the gate without a null
        // check.
        this.promotionGate = promotionGate != null ? promotionGate : new AiPromotionGate();
    }

    public AiShadowPromotionReport generate(List<CandidateOutcomeDiagnostics> outcomes, AiPromotionPolicy policy) {
        // A null outcome list is treated as empty, and every other source is dropped before any
        // statistics are computed.
        List<AiShadowDecisionRecord> aiRecords = (outcomes != null ? outcomes : List.<CandidateOutcomeDiagnostics>of()).stream()
                .filter(o -> o.candidateSource() == CandidateSource.AI_OBSERVER_SHADOW)
                .map(AiShadowDecisionRecord::from)
                .toList();
        if (aiRecords.isEmpty()) {
            // Returns before the policy is resolved or the gate is called, so a run with no AI
            // shadow outcomes never reaches the gate.
            return AiShadowPromotionReport.empty();
        }
        // A null policy falls back to the conservative default, and that effective policy is also
        // the one stored in the report.
        AiPromotionPolicy effectivePolicy = policy != null ? policy : AiPromotionPolicy.conservativeDefault();
        // LinkedHashMap keeps groups in the order their first record appears. Each group's list
        // becomes stats and then goes through the gate, so the map values are the gate's verdicts,
        // not the raw stats.
        Map<String, AiShadowGroupStats> groups = aiRecords.stream()
                .collect(Collectors.groupingBy(
                        AiShadowDecisionRecord::groupKey,
                        LinkedHashMap::new,
                        Collectors.collectingAndThen(Collectors.toList(), list -> promotionGate.evaluate(groupStats(list), effectivePolicy))
                ));
        // A group whose status is none of the three counted here is left out of approved, rejected
        // and insufficient alike.
        long approved = groups.values().stream().filter(g -> g.promotionStatus() == AiPromotionStatus.AUX_FILTER_APPROVED).count();
        long rejected = groups.values().stream().filter(g -> g.promotionStatus() == AiPromotionStatus.REJECTED).count();
        long insufficient = groups.values().stream().filter(g -> g.promotionStatus() == AiPromotionStatus.INSUFFICIENT_DATA).count();
        List<String> approvedGroups = groups.entrySet().stream()
                .filter(e -> e.getValue().promotionStatus() == AiPromotionStatus.AUX_FILTER_APPROVED)
                .map(Map.Entry::getKey)
                .toList();
        // One approved group is enough to raise the run: with 1 of 5 groups approved, overall is
        // AUX_FILTER_APPROVED and the role is FILTER_AUXILIARY.
        AiPromotionStatus overall = approved > 0 ? AiPromotionStatus.AUX_FILTER_APPROVED : AiPromotionStatus.SHADOW_ONLY;
        AiAuxiliaryRole role = approved > 0 ? AiAuxiliaryRole.FILTER_AUXILIARY : AiAuxiliaryRole.OBSERVE_ONLY;
        return new AiShadowPromotionReport(overall, role, aiRecords.size(), approved, rejected, insufficient,
                approved > 0 ? "AI_SHADOW_GROUPS_APPROVED_FOR_AUXILIARY_FILTER_ONLY" : "AI_REMAINS_SHADOW_OBSERVER",
                effectivePolicy, groups, approvedGroups);
    }

    /**
     * The "EMPTY" key only applies to an empty list, which groupingBy never produces. The stats
     * leave here marked SHADOW_ONLY, OBSERVE_ONLY and PENDING_PROMOTION_GATE, and the gate's
     * result is what the report keeps.
     */
    private AiShadowGroupStats groupStats(List<AiShadowDecisionRecord> records) {
        String key = records.isEmpty() ? "EMPTY" : records.get(0).groupKey();
        long count = records.size();
        BigDecimal avgMfe = average(records.stream().map(AiShadowDecisionRecord::mfePoints).toList());
        BigDecimal avgMae = average(records.stream().map(AiShadowDecisionRecord::maePoints).toList());
        long rr1 = records.stream().filter(AiShadowDecisionRecord::reachedRR1).count();
        long rr15 = records.stream().filter(AiShadowDecisionRecord::reachedRR15).count();
        long rr2 = records.stream().filter(AiShadowDecisionRecord::reachedRR2).count();
        // A record is a false positive if it never reached RR1 or hit its stop first, so a trade
        // that reached RR1 but was stopped first still counts.
        long falsePositives = records.stream().filter(r -> !r.reachedRR1() || r.hitStopFirst()).count();
        // A ratio of exactly 1 does not count; MFE must strictly exceed MAE as well as reaching
        // RR1.5.
        long goodSetups = records.stream().filter(r -> r.reachedRR15() && (r.mfeMaeRatio().compareTo(BigDecimal.ONE) > 0
                || (r.maePoints() != null && r.maePoints().signum() == 0 && r.mfePoints() != null && r.mfePoints().signum() > 0))).count();
        // The MFE/MAE figure is a ratio of averages, not an average of ratios: avgMfe 12 and
        // avgMae 4 give 3.00000000, and avgMae 0 gives 0.
        return new AiShadowGroupStats(key, count,
                avgMfe, avgMae,
                divide(avgMfe, avgMae),
                rr1, rr15, rr2,
                rate(rr1, count), rate(rr15, count), rate(rr2, count),
                average(records.stream().map(AiShadowDecisionRecord::estimatedRewardRisk).toList()),
                average(records.stream().map(AiShadowDecisionRecord::realizedRewardRisk).toList()),
                average(records.stream().map(AiShadowDecisionRecord::costCoverageRatio).toList()),
                falsePositives,
                goodSetups,
                AiPromotionStatus.SHADOW_ONLY,
                AiAuxiliaryRole.OBSERVE_ONLY,
                "PENDING_PROMOTION_GATE");
    }

    /**
     * Nulls are dropped from both the sum and the count, so [2, null, 4] averages to 3.00000000,
     * and an all-null list gives 0 at scale 8.
     */
    private BigDecimal average(List<BigDecimal> values) {
        List<BigDecimal> safe = values != null ? values.stream().filter(Objects::nonNull).toList() : List.of();
        if (safe.isEmpty()) return BigDecimal.ZERO.setScale(8);
        BigDecimal total = safe.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        return total.divide(BigDecimal.valueOf(safe.size()), 8, RoundingMode.HALF_UP);
    }

    private BigDecimal rate(long numerator, long denominator) {
        if (denominator <= 0) return BigDecimal.ZERO.setScale(8);
        // For example, 2 hits out of 3 records gives 0.66666667.
        return BigDecimal.valueOf(numerator).divide(BigDecimal.valueOf(denominator), 8, RoundingMode.HALF_UP);
    }

    private BigDecimal divide(BigDecimal left, BigDecimal right) {
        // A null or zero divisor gives zero, and a null dividend is treated as zero.
        if (right == null || right.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO.setScale(8);
        return (left != null ? left : BigDecimal.ZERO).divide(right, 8, RoundingMode.HALF_UP);
    }
}
