/*
 * Result of comparing realised live trades with the best scenario of a replay suite: the live
 * totals (net PnL, commission, margin interest, wallet PnL), the chosen replay scenario and its
 * figures, the net and fee differences and an assessment label. Written as JSON next to the
 * replay reports.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.time.Instant;

public record LiveVsReplayReport(
        Instant generatedAt,
        String replayReportPath,
        int liveRealizedTrades,
        BigDecimal liveNetPnl,
        BigDecimal liveCommissionPaid,
        BigDecimal liveMarginInterestPaid,
        BigDecimal liveWalletPnl,
        String replayScenario,
        int replayTrades,
        BigDecimal replayNetPnl,
        BigDecimal replayProfitFactor,
        BigDecimal replayExpectancyNet,
        BigDecimal replayFeeRatio,
        BigDecimal netPnlDifference,
        BigDecimal feeDifference,
        String assessment
) {
}
