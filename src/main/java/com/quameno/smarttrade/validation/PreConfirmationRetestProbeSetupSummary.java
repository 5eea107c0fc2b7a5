/*
 * Holds one setup type's totals for a shadow replay: how many candidates passed each gate, and
 * averages over the economically eligible ones of expected and realized capture, invalidation
 * distance and net move.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record PreConfirmationRetestProbeSetupSummary(
        StructuralScalpSetupType setupType, long candidates, long operationallyConfirmed,
        long economicallyEligible, long shadowProbesAuthorized, long netCapturable, long costDominated,
        BigDecimal avgExpectedCapturableNetMoveAfterCost,
        BigDecimal avgExpectedCaptureEfficiencyScore,
        BigDecimal avgRealizedCaptureEfficiencyScore,
        BigDecimal avgInvalidationDistance,
        BigDecimal avgRealisticallyCapturableNetMove) {
}
