/*
 * Final verdict of the out-of-sample VWAP guard study: the best variant in and out of sample,
 * three yes/no findings, the validation-set trade metrics, an outlier dependency and overfit risk
 * label, and a decision plus next step.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapDistanceGuardOutOfSampleSummary(
        boolean insufficientOutOfSampleData,
        String bestVariantInSample,
        String bestVariantOutOfSample,
        boolean whetherVwapGuardGeneralizes,
        boolean whetherMicroProbeHelpsSell5m,
        boolean whetherStrictGuardImprovesRobustness,
        String recommendedDecision,
        long validationTrades,
        BigDecimal validationNetPnl,
        BigDecimal validationExpectancy,
        BigDecimal validationProfitFactor,
        BigDecimal validationFeeRatio,
        String validationOutlierDependency,
        String overfitRiskLevel,
        String recommendedNextExperiment
) {
    /**
     * Default assumes no data: the insufficient flag is true, there are no best variants and zero
     * validation trades, the decision is "CONTINUE_SHADOW" and the risk is "UNKNOWN".
     */
    public static SellVwapDistanceGuardOutOfSampleSummary empty() {
        return new SellVwapDistanceGuardOutOfSampleSummary(
                true,
                "NONE",
                "NONE",
                false,
                false,
                false,
                "CONTINUE_SHADOW",
                0,
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                BigDecimal.ZERO.setScale(8),
                "NONE",
                "UNKNOWN",
                "INGEST_MORE_HISTORY_BEFORE_PROMOTION"
        );
    }
}
