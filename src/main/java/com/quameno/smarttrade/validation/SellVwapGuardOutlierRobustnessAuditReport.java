/*
 * Holds an outlier audit: the full result beside results with the top one, three and five trades
 * removed, monthly results without the top trade, a PnL distribution, per-trade PnL rows, the
 * share contributed by the top trades, and a decision with its reason.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public record SellVwapGuardOutlierRobustnessAuditReport(
        String studyName,
        SellVwapGuardOutlierRobustnessResult originalResult,
        SellVwapGuardOutlierRobustnessResult withoutTop1Trade,
        SellVwapGuardOutlierRobustnessResult withoutTop3Trades,
        SellVwapGuardOutlierRobustnessResult withoutTop5Trades,
        Map<String, SellVwapGuardOutlierRobustnessResult> monthlyWithoutTop1,
        SellVwapGuardOutlierPnlDistribution pnlDistribution,
        List<SellVwapGuardOutlierTradePnl> tradePnlDistribution,
        BigDecimal top1Contribution,
        BigDecimal top3Contribution,
        BigDecimal top5Contribution,
        String decision,
        String decisionReason
) {
    /**
     * Study name shared by every report, the empty one included.
     */
    public static final String STUDY_NAME = "SELL_5M_VWAP_GUARD_OUTLIER_ROBUSTNESS_AUDIT";

    public static SellVwapGuardOutlierRobustnessAuditReport empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        // With nothing to audit each scenario result carries only its removal label, contributions
        // are zero, and the decision stays CONTINUE_SHADOW with reason NO_TRADES_TO_AUDIT.
        return new SellVwapGuardOutlierRobustnessAuditReport(
                STUDY_NAME,
                SellVwapGuardOutlierRobustnessResult.empty("ORIGINAL"),
                SellVwapGuardOutlierRobustnessResult.empty("WITHOUT_TOP_1_TRADE"),
                SellVwapGuardOutlierRobustnessResult.empty("WITHOUT_TOP_3_TRADES"),
                SellVwapGuardOutlierRobustnessResult.empty("WITHOUT_TOP_5_TRADES"),
                Map.of(),
                SellVwapGuardOutlierPnlDistribution.empty(),
                List.of(),
                zero,
                zero,
                zero,
                "CONTINUE_SHADOW",
                "NO_TRADES_TO_AUDIT"
        );
    }
}
