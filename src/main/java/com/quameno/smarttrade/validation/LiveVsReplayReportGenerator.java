/*
 * Compares realized live trade records with the best scenario of a paper replay suite and packs
 * the totals, the differences and an assessment label into a LiveVsReplayReport. generate filters
 * records through isRealized, sums net PnL, fees and interest, takes the last non-null wallet PnL,
 * picks a scenario with bestReplay, and feeds the net and fee differences to assessment. A null
 * record list or a missing suite gives zero totals and a null scenario rather than an exception.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;

public class LiveVsReplayReportGenerator {

    public LiveVsReplayReport generate(List<TradeRecord> liveRecords,
                                       PaperTestReportSuite suite,
                                       String replayReportPath) {
        // A null list becomes empty, so every sum below starts and ends at ZERO rounded to 8
        // places and the record count is 0.
        List<TradeRecord> records = liveRecords == null ? List.of() : liveRecords.stream().filter(this::isRealized).toList();
        // Each total is rounded to 8 decimal places only after summing, so live and replay figures
        // are compared at one scale.
        BigDecimal liveNetPnl = records.stream()
                .map(TradeRecord::effectiveNetPnl)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal liveCommissionPaid = records.stream()
                .map(record -> value(record.getFees()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal liveMarginInterestPaid = records.stream()
                .map(record -> value(record.getInterest()))
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(8, RoundingMode.HALF_UP);
        // Depends on list order: the last record in the list with a wallet PnL wins.
        BigDecimal liveWalletPnl = latestWalletPnl(records);
        ExpectancyReport bestReplay = bestReplay(suite);
        BigDecimal replayNetPnl = bestReplay == null ? BigDecimal.ZERO : value(bestReplay.netPnL());
        BigDecimal difference = liveNetPnl.subtract(replayNetPnl).setScale(8, RoundingMode.HALF_UP);
        // Replay costs are taken as gross minus net, floored at zero; e.g. live fees 3, replay
        // gross 10 and net 8 give 3 - 2 = 1. With no scenario, the whole live commission counts as
        // the difference.
        BigDecimal feeDifference = liveCommissionPaid.subtract(bestReplay == null
                ? BigDecimal.ZERO
                : value(bestReplay.grossPnL()).subtract(value(bestReplay.netPnL())).max(BigDecimal.ZERO))
                .setScale(8, RoundingMode.HALF_UP);
        return new LiveVsReplayReport(
                Instant.now(),
                replayReportPath,
                records.size(),
                liveNetPnl,
                liveCommissionPaid,
                liveMarginInterestPaid,
                liveWalletPnl,
                bestReplay == null ? null : bestReplay.scenario(),
                bestReplay == null ? 0 : bestReplay.tradesExecuted(),
                replayNetPnl,
                bestReplay == null ? BigDecimal.ZERO : value(bestReplay.profitFactor()),
                bestReplay == null ? BigDecimal.ZERO : value(bestReplay.expectancyNet()),
                bestReplay == null ? BigDecimal.ZERO : value(bestReplay.feeRatio()),
                difference,
                feeDifference,
                assessment(difference, feeDifference, liveWalletPnl));
    }

    /**
     * Rejects null records, OPEN outcomes and any lifecycle event other than REALIZED_CLOSE
     * (case-insensitive); a surviving record still needs a non-null outcome or a lifecycle event.
     * For example, a null outcome with lifecycle "realized_close" passes, while a null outcome and
     * a null lifecycle fail.
     */
    private boolean isRealized(TradeRecord record) {
        if (record == null) {
            return false;
        }
        if (record.getOutcome() == TradeOutcome.OPEN) {
            return false;
        }
        if (record.getLifecycleEvent() != null && !"REALIZED_CLOSE".equalsIgnoreCase(record.getLifecycleEvent())) {
            return false;
        }
        return record.getOutcome() != null && record.getOutcome() != TradeOutcome.OPEN
                || record.getLifecycleEvent() != null && !"OPEN".equalsIgnoreCase(record.getLifecycleEvent());
    }

    /**
     * Ranks scenarios by expectancyNet, with null treated as zero, and returns null when the suite
     * or its scenario list is missing or empty.
     */
    private ExpectancyReport bestReplay(PaperTestReportSuite suite) {
        if (suite == null || suite.scenarios() == null || suite.scenarios().isEmpty()) {
            return null;
        }
        // Prefer the best valid scenario; otherwise fall back to the best scenario overall.
        return suite.scenarios().stream()
                .filter(ExpectancyReport::scenarioValid)
                .max(Comparator.comparing(report -> value(report.expectancyNet())))
                .orElse(suite.scenarios().stream()
                        .max(Comparator.comparing(report -> value(report.expectancyNet())))
                        .orElse(null));
    }

    /**
     * Walks backwards so the most recent non-null wallet PnL is used; it returns a zero at scale 8
     * when none exists.
     */
    private BigDecimal latestWalletPnl(List<TradeRecord> records) {
        for (int index = records.size() - 1; index >= 0; index--) {
            BigDecimal walletPnl = records.get(index).getWalletPnl();
            if (walletPnl != null) {
                return walletPnl.setScale(8, RoundingMode.HALF_UP);
            }
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * The first matching check wins: any nonzero wallet PnL overrides both differences. For
     * example, wallet 0, fee difference -0.5 and net difference -2 give
     * LIVE_UNDERPERFORMED_REPLAY.
     */
    private String assessment(BigDecimal netDifference,
                               BigDecimal feeDifference,
                               BigDecimal liveWalletPnl) {
        if (liveWalletPnl != null && liveWalletPnl.compareTo(BigDecimal.ZERO) != 0) {
            return "LIVE_WALLET_PNL_AVAILABLE";
        }
        if (feeDifference.compareTo(BigDecimal.ZERO) > 0) {
            return "LIVE_COSTS_ABOVE_REPLAY";
        }
        if (netDifference.compareTo(BigDecimal.ZERO) < 0) {
            return "LIVE_UNDERPERFORMED_REPLAY";
        }
        return "LIVE_ALIGNED_OR_BETTER_THAN_REPLAY";
    }

    /**
     * Only null is replaced, by zero at scale 8; a non-null value is returned with its own scale.
     */
    private static BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP) : value;
    }
}
