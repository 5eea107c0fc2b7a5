/*
 * Checks whether the accepted trades of one out-of-sample variant stay profitable once their
 * largest winners are removed. audit keeps only diagnostics of the target variant that the guard
 * accepted and that have an exit price, and orders them by time. It then summarizes the full set,
 * the set without the top 1, 3 and 5 winners, and each UTC month without its own top winner. These
 * summaries, together with the monthly positive rate and the share of positive profit taken by the
 * top winners, feed a three-way decision and a formatted reason. All arithmetic is BigDecimal at
 * scale 8 with HALF_UP rounding, and a null amount counts as zero.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SellVwapGuardOutlierRobustnessAuditor {

    /**
     * Every amount and ratio in the report is rounded to this scale, and zero() uses it too, so
     * changing it changes the scale of every output value.
     */
    private static final int SCALE = 8;
    /**
     * Diagnostics are matched on this enum name as a string, so a diagnostic whose variant holds
     * any other text is skipped.
     */
    private static final String TARGET_VARIANT = SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name();

    /**
     * Returns the empty report when nothing passes the filter, which includes a null report. The
     * decision reads only the original, without-top-1 and without-top-5 summaries; withoutTop3 and
     * top3 appear only in the report and in the reason text.
     */
    public SellVwapGuardOutlierRobustnessAuditReport audit(SellVwapDistanceGuardOutOfSampleReport oosReport) {
        List<TradePoint> trades = acceptedTrades(oosReport);
        if (trades.isEmpty()) {
            return SellVwapGuardOutlierRobustnessAuditReport.empty();
        }

        // The full set removes nothing, so removedTrades is 0.
        SellVwapGuardOutlierRobustnessResult original = summarize("ORIGINAL", trades, 0);
        SellVwapGuardOutlierRobustnessResult withoutTop1 = summarizeWithoutTop("WITHOUT_TOP_1_TRADE", trades, 1);
        SellVwapGuardOutlierRobustnessResult withoutTop3 = summarizeWithoutTop("WITHOUT_TOP_3_TRADES", trades, 3);
        SellVwapGuardOutlierRobustnessResult withoutTop5 = summarizeWithoutTop("WITHOUT_TOP_5_TRADES", trades, 5);
        Map<String, SellVwapGuardOutlierRobustnessResult> monthlyWithoutTop1 = monthlyWithoutTop1(trades);
        BigDecimal monthlyPositiveRate = monthlyPositiveRate(monthlyWithoutTop1);
        BigDecimal top1 = topContribution(trades, 1);
        BigDecimal top3 = topContribution(trades, 3);
        BigDecimal top5 = topContribution(trades, 5);
        // The decision is computed before the report is built because decisionReason chooses its
        // text from it.
        String decision = decision(original, withoutTop1, withoutTop5, monthlyPositiveRate, top5);

        return new SellVwapGuardOutlierRobustnessAuditReport(
                "SELL_5M_VWAP_GUARD_OUTLIER_ROBUSTNESS_AUDIT",
                original,
                withoutTop1,
                withoutTop3,
                withoutTop5,
                monthlyWithoutTop1,
                distribution(trades),
                tradePnlDistribution(trades),
                top1,
                top3,
                top5,
                decision,
                decisionReason(decision, withoutTop1, withoutTop5, monthlyPositiveRate, top1, top3, top5));
    }

    /**
     * Each kept trade gets an index from 1 in input order before sorting, counting only kept
     * trades. That index is the unique key later used to remove top trades and to assign ranks.
     * The result is sorted by timestamp, with a null timestamp treated as the epoch, and ties go
     * to the lower index. For example, kept diagnostics stamped 10:05 and then 10:00 get indexes 1
     * and 2 and come out as 2, 1.
     */
    private List<TradePoint> acceptedTrades(SellVwapDistanceGuardOutOfSampleReport report) {
        if (report == null || report.tradeDiagnostics() == null) {
            return List.of();
        }
        List<TradePoint> trades = new ArrayList<>();
        int tradeIndex = 0;
        for (SellVwapDistanceGuardTradeDiagnostic diagnostic : report.tradeDiagnostics()) {
            // A null diagnostic, another variant, or a trade the guard did not accept is dropped
            // before it receives an index.
            if (diagnostic == null || !TARGET_VARIANT.equals(diagnostic.variant()) || !diagnostic.vwapGuardDecision()) {
                continue;
            }
            if (diagnostic.exitPrice() == null) {
                continue;
            }
            // The counter advances only for kept trades, so indexes are dense: 1..n with no gaps.
            tradeIndex++;
            trades.add(new TradePoint(tradeIndex, diagnostic));
        }
        // Chronological order matters because maxDrawdown and maxConsecutiveLosses walk the list
        // in order.
        return trades.stream()
                .sorted(Comparator.comparing((TradePoint trade) -> safeTimestamp(trade.diagnostic().timestamp()))
                        .thenComparingInt(TradePoint::tradeIndex))
                .toList();
    }

    /**
     * Trades are removed by their index, and the remaining ones keep their chronological order.
     * removedTrades reports how many were actually removed, which is fewer than topCount when
     * there are fewer winners. For example, two winning trades with topCount 5 give removedTrades
     * 2.
     */
    private SellVwapGuardOutlierRobustnessResult summarizeWithoutTop(String label, List<TradePoint> trades, int topCount) {
        Set<Integer> removed = topTrades(trades, topCount).stream()
                .map(TradePoint::tradeIndex)
                .collect(Collectors.toSet());
        List<TradePoint> remaining = trades.stream()
                .filter(trade -> !removed.contains(trade.tradeIndex()))
                .toList();
        return summarize(label, remaining, removed.size());
    }

    /**
     * Trades are grouped by UTC year-month strings such as 2024-03. LinkedHashMap keeps first-seen
     * order, which is chronological because the input is sorted. Each month drops its own best
     * winner, not the global one.
     */
    private Map<String, SellVwapGuardOutlierRobustnessResult> monthlyWithoutTop1(List<TradePoint> trades) {
        Map<String, List<TradePoint>> byMonth = trades.stream()
                .collect(Collectors.groupingBy(
                        trade -> month(trade.diagnostic().timestamp()),
                        LinkedHashMap::new,
                        java.util.stream.Collectors.toList()));
        Map<String, SellVwapGuardOutlierRobustnessResult> result = new LinkedHashMap<>();
        byMonth.forEach((month, monthTrades) -> result.put(
                month,
                summarizeWithoutTop(month + "_WITHOUT_TOP_1", monthTrades, 1)));
        return result;
    }

    private SellVwapGuardOutlierRobustnessResult summarize(
            String label,
            List<TradePoint> input,
            int removedTrades) {
        // A null list is treated as empty, so every statistic below becomes zero and trades
        // becomes 0.
        List<TradePoint> trades = input == null ? List.of() : input;
        List<BigDecimal> pnls = trades.stream().map(this::net).toList();
        BigDecimal net = sum(pnls);
        // Fees are summed per trade with nulls as zero, independently of net PnL.
        BigDecimal fees = sum(trades.stream().map(trade -> value(trade.diagnostic().fees())).toList());
        // Gross is derived by adding fees back to net. For example, net 12 with fees 3 gives gross
        // 15.
        BigDecimal gross = net.add(fees).setScale(SCALE, RoundingMode.HALF_UP);
        // Expectancy and meanTrade receive the same value, net divided by the trade count.
        // largestLoss is the minimum clamped to at most zero, and largestWin is the maximum
        // clamped to at least zero, so a set with no losing trade reports largestLoss 0.
        return new SellVwapGuardOutlierRobustnessResult(
                label,
                removedTrades,
                trades.size(),
                net,
                gross,
                fees,
                trades.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP),
                profitFactor(pnls),
                winRate(pnls),
                feeRatio(fees, gross),
                maxDrawdown(trades),
                median(pnls),
                trades.isEmpty() ? zero() : net.divide(BigDecimal.valueOf(trades.size()), SCALE, RoundingMode.HALF_UP),
                percentile(pnls, "0.10"),
                percentile(pnls, "0.25"),
                percentile(pnls, "0.50"),
                percentile(pnls, "0.75"),
                percentile(pnls, "0.90"),
                pnls.stream().min(BigDecimal::compareTo).orElse(zero()).min(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP),
                pnls.stream().max(BigDecimal::compareTo).orElse(zero()).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP),
                maxConsecutiveLosses(trades));
    }

    /**
     * Gives the same spread statistics over all trades, with no winners removed, and adds the
     * seven bucket counts.
     */
    private SellVwapGuardOutlierPnlDistribution distribution(List<TradePoint> trades) {
        List<BigDecimal> pnls = trades.stream().map(this::net).toList();
        return new SellVwapGuardOutlierPnlDistribution(
                trades.size(),
                median(pnls),
                percentile(pnls, "0.10"),
                percentile(pnls, "0.25"),
                percentile(pnls, "0.50"),
                percentile(pnls, "0.75"),
                percentile(pnls, "0.90"),
                pnls.stream().min(BigDecimal::compareTo).orElse(zero()).min(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP),
                pnls.stream().max(BigDecimal::compareTo).orElse(zero()).max(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_UP),
                maxConsecutiveLosses(trades),
                bucketCounts(pnls));
    }

    /**
     * Rank 1 is the highest net PnL. The sort is stable, so equal PnLs keep chronological order in
     * the ranking. Every trade is placed in ranks, and the output stays in chronological order
     * with the rank attached.
     */
    private List<SellVwapGuardOutlierTradePnl> tradePnlDistribution(List<TradePoint> trades) {
        Map<Integer, Integer> ranks = new LinkedHashMap<>();
        List<TradePoint> ranked = trades.stream()
                .sorted(Comparator.comparing((TradePoint trade) -> net(trade)).reversed())
                .toList();
        for (int index = 0; index < ranked.size(); index++) {
            ranks.put(ranked.get(index).tradeIndex(), index + 1);
        }
        return trades.stream()
                .map(trade -> new SellVwapGuardOutlierTradePnl(
                        ranks.getOrDefault(trade.tradeIndex(), 0),
                        trade.tradeIndex(),
                        trade.diagnostic().candleIndex(),
                        trade.diagnostic().timestamp(),
                        month(trade.diagnostic().timestamp()),
                        trade.diagnostic().windowLabel(),
                        trade.diagnostic().splitId(),
                        net(trade),
                        value(trade.diagnostic().fees()),
                        trade.diagnostic().exitReason()))
                .toList();
    }

    /**
     * All seven buckets are seeded with 0 first, so empty buckets still appear and the key order
     * stays fixed.
     */
    private Map<String, Long> bucketCounts(List<BigDecimal> pnls) {
        Map<String, Long> buckets = new LinkedHashMap<>();
        for (String bucket : List.of(
                "LOSS_BELOW_MINUS_20",
                "LOSS_MINUS_20_TO_MINUS_5",
                "LOSS_MINUS_5_TO_0",
                "FLAT",
                "WIN_0_TO_5",
                "WIN_5_TO_20",
                "WIN_ABOVE_20")) {
            buckets.put(bucket, 0L);
        }
        for (BigDecimal pnl : pnls) {
            buckets.merge(bucket(pnl), 1L, Long::sum);
        }
        return buckets;
    }

    /**
     * Compares values after rounding to scale 8. Loss bounds are exclusive and win bounds
     * inclusive: -20 falls in LOSS_MINUS_20_TO_MINUS_5, -5 in LOSS_MINUS_5_TO_0, 5 in WIN_0_TO_5
     * and 20 in WIN_5_TO_20.
     */
    private String bucket(BigDecimal pnl) {
        BigDecimal value = value(pnl);
        if (value.compareTo(new BigDecimal("-20")) < 0) {
            return "LOSS_BELOW_MINUS_20";
        }
        if (value.compareTo(new BigDecimal("-5")) < 0) {
            return "LOSS_MINUS_20_TO_MINUS_5";
        }
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            return "LOSS_MINUS_5_TO_0";
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            return "FLAT";
        }
        if (value.compareTo(new BigDecimal("5")) <= 0) {
            return "WIN_0_TO_5";
        }
        if (value.compareTo(new BigDecimal("20")) <= 0) {
            return "WIN_5_TO_20";
        }
        return "WIN_ABOVE_20";
    }

    /**
     * Only strictly positive trades count as winners, so removing the top N never removes a flat
     * or losing trade. The stable sort breaks ties toward the earlier trade, and a negative
     * topCount is clamped to 0.
     */
    private List<TradePoint> topTrades(List<TradePoint> trades, int topCount) {
        return trades.stream()
                .filter(trade -> net(trade).compareTo(BigDecimal.ZERO) > 0)
                .sorted(Comparator.comparing((TradePoint trade) -> net(trade)).reversed())
                .limit(Math.max(0, topCount))
                .toList();
    }

    /**
     * Gives the share of all positive PnL earned by the top N winners, between 0 and 1. For
     * example, winners of 50, 30 and 20 give top1 = 0.5 and top3 = 1.0. With no winners the result
     * is zero.
     */
    private BigDecimal topContribution(List<TradePoint> trades, int topCount) {
        BigDecimal totalPositive = sum(trades.stream()
                .map(this::net)
                .filter(value -> value.compareTo(BigDecimal.ZERO) > 0)
                .toList());
        if (totalPositive.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        BigDecimal top = sum(topTrades(trades, topCount).stream().map(this::net).toList());
        return top.divide(totalPositive, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Rejects when either the full set or the set without its best trade fails the core bar. A
     * result is a candidate only when the set without the top 5 passes, at least 60% of months are
     * positive, and the top 5 supply under 80% of positive PnL. Anything else continues shadowing.
     */
    private String decision(
            SellVwapGuardOutlierRobustnessResult original,
            SellVwapGuardOutlierRobustnessResult withoutTop1,
            SellVwapGuardOutlierRobustnessResult withoutTop5,
            BigDecimal monthlyPositiveRate,
            BigDecimal top5Contribution) {
        if (coreFails(original) || coreFails(withoutTop1)) {
            return "OUTLIER_DOMINATED_REJECT";
        }
        if (!coreFails(withoutTop5)
                && value(monthlyPositiveRate).compareTo(new BigDecimal("0.60")) >= 0
                && value(top5Contribution).compareTo(new BigDecimal("0.80")) < 0) {
            return "ROBUST_SHADOW_CANDIDATE";
        }
        return "CONTINUE_SHADOW";
    }

    /**
     * Chooses the text by matching the decision labels as literals, so a renamed label in decision
     * must be renamed here too or the last branch is used.
     */
    private String decisionReason(
            String decision,
            SellVwapGuardOutlierRobustnessResult withoutTop1,
            SellVwapGuardOutlierRobustnessResult withoutTop5,
            BigDecimal monthlyPositiveRate,
            BigDecimal top1,
            BigDecimal top3,
            BigDecimal top5) {
        if ("OUTLIER_DOMINATED_REJECT".equals(decision)) {
            return "RESULT_FAILS_AFTER_REMOVING_TOP_1 netPnl=%s expectancy=%s profitFactor=%s"
                    .formatted(withoutTop1.netPnl(), withoutTop1.expectancy(), withoutTop1.profitFactor());
        }
        if ("ROBUST_SHADOW_CANDIDATE".equals(decision)) {
            return "PASSES_AFTER_TOP_5_REMOVAL monthlyPositiveRate=%s topContributions={top1=%s,top3=%s,top5=%s}"
                    .formatted(monthlyPositiveRate, top1, top3, top5);
        }
        return "NEEDS_MORE_SHADOW_EVIDENCE withoutTop5NetPnl=%s withoutTop5PF=%s monthlyPositiveRate=%s topContributions={top1=%s,top3=%s,top5=%s}"
                .formatted(withoutTop5.netPnl(), withoutTop5.profitFactor(), monthlyPositiveRate, top1, top3, top5);
    }

    /**
     * A result fails when it has no trades, non-positive net or expectancy, a profit factor below
     * 1.20, or absolute fees at least as large as absolute gross. Because profitFactor returns the
     * summed wins when there are no losses, a lossless set netting 0.5 has profit factor 0.5 and
     * fails.
     */
    private boolean coreFails(SellVwapGuardOutlierRobustnessResult result) {
        return result == null
                || result.trades() <= 0
                || value(result.netPnl()).compareTo(BigDecimal.ZERO) <= 0
                || value(result.expectancy()).compareTo(BigDecimal.ZERO) <= 0
                || value(result.profitFactor()).compareTo(new BigDecimal("1.20")) < 0
                || value(result.feeRatio()).compareTo(BigDecimal.ONE) >= 0;
    }

    /**
     * Gives the fraction of months whose net PnL, after dropping that month's top winner, is
     * strictly positive. For example, 3 of 5 months gives 0.6, which just meets the 0.60 bar. A
     * month whose only trade is a winner is left empty and counts as not positive.
     */
    private BigDecimal monthlyPositiveRate(Map<String, SellVwapGuardOutlierRobustnessResult> monthly) {
        if (monthly == null || monthly.isEmpty()) {
            return zero();
        }
        long positive = monthly.values().stream()
                .filter(result -> value(result.netPnl()).compareTo(BigDecimal.ZERO) > 0)
                .count();
        return BigDecimal.valueOf(positive).divide(BigDecimal.valueOf(monthly.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Divides winning PnL by the absolute sum of losses. When there are no losses it returns the
     * summed wins instead, which is 0 for an empty or all-flat list.
     */
    private BigDecimal profitFactor(List<BigDecimal> pnls) {
        BigDecimal wins = sum(pnls.stream().filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(pnls.stream()
                .filter(item -> value(item).compareTo(BigDecimal.ZERO) < 0)
                .map(BigDecimal::abs)
                .toList());
        if (losses.compareTo(BigDecimal.ZERO) <= 0) {
            return wins;
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Flat trades count as non-wins, so three trades of +1, 0 and -1 give 0.33333333.
     */
    private BigDecimal winRate(List<BigDecimal> pnls) {
        if (pnls == null || pnls.isEmpty()) {
            return zero();
        }
        long wins = pnls.stream().filter(item -> value(item).compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(wins).divide(BigDecimal.valueOf(pnls.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Divides absolute fees by absolute gross; a zero gross gives 0 instead of dividing.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        BigDecimal absoluteGross = value(gross).abs();
        if (absoluteGross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return value(fees).abs().divide(absoluteGross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Tracks cumulative equity starting at 0 with a peak that also starts at 0, so losses from the
     * first trade count as drawdown. The result is returned as a negative number. For example,
     * +10, -4, -3, +20 reaches a peak of 10 and a trough of 3, giving -7.
     */
    private BigDecimal maxDrawdown(List<TradePoint> trades) {
        BigDecimal equity = zero();
        BigDecimal peak = zero();
        BigDecimal max = zero();
        for (TradePoint trade : trades) {
            equity = equity.add(net(trade)).setScale(SCALE, RoundingMode.HALF_UP);
            peak = peak.max(equity);
            max = max.max(peak.subtract(equity));
        }
        return max.negate().setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Only strictly negative trades extend the streak; a flat trade resets it just as a win does.
     */
    private int maxConsecutiveLosses(List<TradePoint> trades) {
        int current = 0;
        int max = 0;
        for (TradePoint trade : trades) {
            if (net(trade).compareTo(BigDecimal.ZERO) < 0) {
                current++;
                max = Math.max(max, current);
            } else {
                current = 0;
            }
        }
        return max;
    }

    private BigDecimal median(List<BigDecimal> values) {
        return percentile(values, "0.50");
    }

    /**
     * Picks the nearest rank at index p*(n-1), rounded HALF_UP, without interpolating. For
     * example, with n=5, p=0.10 gives 0.4, which is index 0, and p=0.25 gives index 1. With n=4
     * the median uses 1.5, which is index 2, the upper middle value rather than an average.
     */
    private BigDecimal percentile(List<BigDecimal> values, String percentile) {
        List<BigDecimal> sorted = values == null
                ? List.of()
                : values.stream().map(this::value).sorted().toList();
        if (sorted.isEmpty()) {
            return zero();
        }
        BigDecimal rank = new BigDecimal(percentile).multiply(BigDecimal.valueOf(sorted.size() - 1));
        int index = rank.setScale(0, RoundingMode.HALF_UP).intValue();
        return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index))).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Treats a null list or null entries as zero; an empty list sums to zero at scale 8.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return (values == null ? List.<BigDecimal>of() : values).stream()
                .map(this::value)
                .reduce(zero(), BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal net(TradePoint trade) {
        return value(trade.diagnostic().netPnl());
    }

    /**
     * Every comparison in this class goes through here, so nulls become zero and values are
     * rounded before thresholds are applied.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Months are taken in UTC, and a null timestamp falls into 1970-01.
     */
    private String month(Instant timestamp) {
        return YearMonth.from(safeTimestamp(timestamp).atZone(ZoneOffset.UTC)).toString();
    }

    private Instant safeTimestamp(Instant timestamp) {
        return timestamp == null ? Instant.EPOCH : timestamp;
    }

    /**
     * Pairs the dense input-order index with its diagnostic so that trades with identical values
     * stay distinct.
     */
    private record TradePoint(int tradeIndex, SellVwapDistanceGuardTradeDiagnostic diagnostic) {
    }
}
