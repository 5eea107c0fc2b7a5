/*
 * Split of the promotion-gate-locked shadow SELL samples by the technical SELL check: how many
 * failed and passed, and the net PnL and expectancy of each side.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record ShadowSellRsiDiagnostic(
        long sellRsiFailCandidatesAfterPromotionGateRemoved,
        long sellRsiPassCandidatesAfterPromotionGateRemoved,
        BigDecimal sellRsiPassNetPnl,
        BigDecimal sellRsiFailForcedNetPnl,
        BigDecimal sellRsiPassExpectancy,
        BigDecimal sellRsiFailForcedExpectancy
) {
    /**
     * No samples on either side: zero counts and scale-8 zero figures.
     */
    public static ShadowSellRsiDiagnostic empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new ShadowSellRsiDiagnostic(0, 0, zero, zero, zero, zero);
    }
}
