/*
 * Overall result of evaluating the shadow groups: the combined status and effective role, counts
 * of approved, rejected and insufficient-data groups, the policy used, per-group stats in a map
 * keyed by string, and the approved group names.
 */
package com.quameno.smarttrade.validation;

import java.util.List;
import java.util.Map;

public record AiShadowPromotionReport(
        AiPromotionStatus overallStatus,
        AiAuxiliaryRole effectiveRole,
        long shadowDecisionCount,
        long approvedGroupCount,
        long rejectedGroupCount,
        long insufficientDataGroupCount,
        String summary,
        AiPromotionPolicy policy,
        Map<String, AiShadowGroupStats> groups,
        List<String> approvedGroups
) {
    /**
     * Starting report when no shadow approvals exist: SHADOW_ONLY, observe-only, zero counts, the
     * conservative policy and immutable empty collections.
     */
    public static AiShadowPromotionReport empty() {
        return new AiShadowPromotionReport(
                AiPromotionStatus.SHADOW_ONLY,
                AiAuxiliaryRole.OBSERVE_ONLY,
                0,
                0,
                0,
                0,
                "NO_AI_SHADOW_APPROVALS_RECORDED",
                AiPromotionPolicy.conservativeDefault(),
                Map.of(),
                List.of()
        );
    }
}
