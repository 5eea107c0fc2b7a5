/*
 * Flat set of counters and averages describing AI observer activity: calls made, opinions given,
 * how often shadow approvals reached the RR1, RR15 and RR2 levels, and how their outcomes were
 * classified.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record AIObserverDiagnostics(
        long aiObserverCalls,
        long aiObserverOpenBuyOpinions,
        long aiObserverOpenSellOpinions,
        long aiObserverWaitOpinions,
        long aiObserverNoTradeOpinions,
        long aiObserverWouldOverrideTechnicalBlockCount,
        long aiObserverShadowApprovals,
        BigDecimal aiObserverShadowApprovalMfeAvg,
        BigDecimal aiObserverShadowApprovalMaeAvg,
        long aiObserverShadowApprovalReachedRR1,
        long aiObserverShadowApprovalReachedRR15,
        long aiObserverShadowApprovalReachedRR2,
        long aiObserverFalsePositiveCount,
        long aiObserverGoodSetupCount,
        long aiObserverLateSetupCount,
        long aiObserverKilledByCostCount,
        long aiObserverPayoffGoodButTechnicalBlockedCount
) {
    /**
     * Zero state for when nothing was observed. The two averages use scale 8, so they print as
     * 0.00000000, the same scale the package's divide helpers produce.
     */
    public static AIObserverDiagnostics empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new AIObserverDiagnostics(0, 0, 0, 0, 0, 0, 0, zero, zero, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
