/*
 * Result of the shadow SELL mirror audit: per-variant reports keyed by the three constants below,
 * the RSI split diagnostic and the summary verdict.
 */
package com.quameno.smarttrade.validation;

import java.util.Map;

public record ShadowSellOperationalMirrorReport(
        Map<String, ShadowSellOperationalMirrorVariantReport> variants,
        ShadowSellRsiDiagnostic sellRsiDiagnostic,
        ShadowSellOperationalMirrorSummary summary
) {
    public static final String BUY_5M_OPERATIONAL_BASELINE = "BUY_5M_OPERATIONAL_BASELINE";
    public static final String SELL_5M_BLOCKED_BASELINE = "SELL_5M_BLOCKED_BASELINE";
    public static final String SHADOW_SELL_5M_OPERATIONAL_MIRROR = "SHADOW_SELL_5M_OPERATIONAL_MIRROR";

    /**
     * Zeroed report with one empty variant per key. Map.of has unspecified iteration order, unlike
     * the insertion-ordered map the auditor's report() builds, so variants here are found by key
     * rather than by position.
     */
    public static ShadowSellOperationalMirrorReport empty() {
        return new ShadowSellOperationalMirrorReport(
                Map.of(
                        BUY_5M_OPERATIONAL_BASELINE, ShadowSellOperationalMirrorVariantReport.empty(BUY_5M_OPERATIONAL_BASELINE),
                        SELL_5M_BLOCKED_BASELINE, ShadowSellOperationalMirrorVariantReport.empty(SELL_5M_BLOCKED_BASELINE),
                        SHADOW_SELL_5M_OPERATIONAL_MIRROR, ShadowSellOperationalMirrorVariantReport.empty(SHADOW_SELL_5M_OPERATIONAL_MIRROR)
                ),
                ShadowSellRsiDiagnostic.empty(),
                ShadowSellOperationalMirrorSummary.empty()
        );
    }
}
