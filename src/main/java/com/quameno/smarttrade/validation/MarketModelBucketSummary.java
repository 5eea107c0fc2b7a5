/*
 * Per-bucket counts of candidates through operational confirmation, economic eligibility, net
 * capturability and cost dominance, together with averages of the related move, capture-efficiency
 * and projected-expansion measures; it is a plain data carrier with no logic.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record MarketModelBucketSummary(
        String bucket,
        long candidates,
        long operationallyConfirmed,
        long economicallyEligible,
        long netCapturable,
        long costDominated,
        BigDecimal avgExpectedNetMoveAfterCost,
        BigDecimal avgRealisticallyCapturableNetMove,
        BigDecimal avgRealizedCaptureEfficiencyScore,
        BigDecimal avgMinimumProjectedExpansionAfterRetestAtr,
        BigDecimal avgProjectedExpansionSurplusAfterCost) {
}
