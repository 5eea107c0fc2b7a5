/*
 * Audits the accepted shadow trades of one SELL VWAP distance guard variant, taken from an
 * out-of-sample report, along three axes: monthly temporal robustness, rolling walk-forward splits
 * that train on two months and validate on the next, and fee stress scenarios. audit() pulls the
 * trades out and sorts them by time, then runs temporalRobustness, walkForward and costStress in
 * that order, and the result feeds finalVerdict and a recommendation text. All three analyses
 * build on the same monthly() metric helper and shared BigDecimal helpers, which keep every amount
 * at scale 8 with HALF_UP rounding. An optional LabRunControl gets RUNNING progress at each stage
 * and bucket. Each loop step first checks the thread's interrupt flag, and when it is set the
 * audit reports INTERRUPTED and throws. The class keeps no mutable state between calls.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.lab.run.LabRunStatus;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The thresholds below are shared by the per-axis verdicts and by finalVerdict, so changing one
 * moves several gates at once; the threshold text inside parametersHash is written out separately
 * and only changes when it is edited.
 */
public class SellVwapGuardTemporalCostWalkForwardAuditor {
    /**
     * Every amount and ratio is brought to this scale with HALF_UP, so values are compared with
     * compareTo and print with eight decimals.
     */
    private static final int SCALE = 8;
    private static final BigDecimal MIN_MONTHLY_POSITIVE_RATE = new BigDecimal("0.65");
    private static final BigDecimal MAX_TOP5_CONTRIBUTION = new BigDecimal("0.35");
    private static final BigDecimal MIN_REPLAY_PROFIT_FACTOR = new BigDecimal("1.50");
    private static final BigDecimal MIN_COST_STRESS_PROFIT_FACTOR = new BigDecimal("1.20");
    private static final BigDecimal MIN_WALK_FORWARD_POSITIVE_RATE = new BigDecimal("0.70");
    /**
     * Drawdowns come out as zero or negative numbers, so this limit is negative; a drawdown passes
     * when compareTo against it is >= 0, meaning the drop from the peak is at most 250.
     */
    private static final BigDecimal MAX_DRAWDOWN_LIMIT = new BigDecimal("-250.00000000");
    /**
     * Only diagnostics whose variant string equals this enum name are audited; every other
     * diagnostic in the report ends up in the rejected count.
     */
    private static final String TARGET_VARIANT = SellVwapDistanceGuardOutOfSampleVariant.SELL_5M_VWAP_DISTANCE_GUARD.name();

    public SellVwapGuardTemporalCostWalkForwardAuditReport audit(
            AgentConfig config,
            List<MarketData> candles,
            SellVwapDistanceGuardOutOfSampleReport oosReport) {
        // Runs without progress reporting; an interrupted thread still aborts the audit with an
        // exception.
        return audit(config, candles, oosReport, Optional.empty());
    }

    public SellVwapGuardTemporalCostWalkForwardAuditReport audit(
            AgentConfig config,
            List<MarketData> candles,
            SellVwapDistanceGuardOutOfSampleReport oosReport,
            Optional<LabRunControl> labRunControl) {
        // A null Optional is treated like an empty one, so the later ifPresent calls in checkpoint
        // and checkInterrupted never run on null.
        Optional<LabRunControl> control = labRunControl == null ? Optional.empty() : labRunControl;
        List<TradePoint> trades = acceptedTrades(oosReport);
        long processedCandles = candles == null ? 0 : candles.size();
        long diagnosticCount = diagnosticCount(oosReport);
        // Every diagnostic that was filtered out counts as rejected (null entries, other variants,
        // guard decision false, no exit price); for example, 500 diagnostics with 320 accepted
        // gives 180.
        long rejectedCandidates = Math.max(0, diagnosticCount - trades.size());
        checkpoint(control, "temporal-audit-start", "Starting SELL VWAP Guard temporal/cost/walk-forward audit.",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        // The start checkpoint goes out before the interrupt check, so a run interrupted at once
        // still shows its start stage before the INTERRUPTED update.
        checkInterrupted(control, "temporal-audit-start", processedCandles, trades.size(), trades.size(), rejectedCandidates);
        // Computed before the empty-trades branch so that even a no-trade report carries the
        // candle range and count.
        SellVwapGuardTemporalDataRange dataRange = dataRange(candles, trades);
        // With no accepted trades the three analyses are skipped, their empty() forms go into the
        // report, and the verdict is fixed at NEEDS_MORE_DATA.
        if (trades.isEmpty()) {
            checkpoint(control, "temporal-audit-completed",
                    "Temporal/cost/walk-forward audit completed with no accepted trades.",
                    processedCandles, 0, 0, rejectedCandidates);
            return new SellVwapGuardTemporalCostWalkForwardAuditReport(
                    "SELL_5M_VWAP_GUARD_TEMPORAL_COST_WALKFORWARD_AUDIT",
                    Instant.now(),
                    symbol(config),
                    interval(config),
                    "SELL_5M_VWAP_DISTANCE_GUARD",
                    parametersHash(symbol(config), interval(config)),
                    dataRange,
                    ShadowRuntimeSafetyState.blocked(),
                    SellVwapGuardTemporalRobustnessReport.empty(),
                    SellVwapGuardWalkForwardReport.empty(),
                    SellVwapGuardCostStressReport.empty(),
                    "NEEDS_MORE_DATA",
                    "No accepted SELL_5M_VWAP_DISTANCE_GUARD shadow trades were available for this audit."
            );
        }

        // The three analyses read the same sorted list and do not depend on each other; running
        // them in this order sets the sequence of progress stages that observers see.
        SellVwapGuardTemporalRobustnessReport temporal = temporalRobustness(trades, control, processedCandles, diagnosticCount, rejectedCandidates);
        SellVwapGuardWalkForwardReport walkForward = walkForward(trades, control, processedCandles, diagnosticCount, rejectedCandidates);
        SellVwapGuardCostStressReport costStress = costStress(trades, control, processedCandles, diagnosticCount, rejectedCandidates);
        // Reads all three sub-reports, so it must come after they are all built; the completed
        // checkpoint then carries the chosen verdict.
        String finalVerdict = finalVerdict(temporal, walkForward, costStress);
        checkpoint(control, "temporal-audit-completed",
                "SELL VWAP Guard temporal/cost/walk-forward audit completed with verdict " + finalVerdict + ".",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        return new SellVwapGuardTemporalCostWalkForwardAuditReport(
                "SELL_5M_VWAP_GUARD_TEMPORAL_COST_WALKFORWARD_AUDIT",
                Instant.now(),
                symbol(config),
                interval(config),
                "SELL_5M_VWAP_DISTANCE_GUARD",
                parametersHash(symbol(config), interval(config)),
                dataRange,
                ShadowRuntimeSafetyState.blocked(),
                temporal,
                walkForward,
                costStress,
                finalVerdict,
                liveReadinessRecommendation(finalVerdict, temporal, walkForward, costStress)
        );
    }

    /**
     * Overload without progress reporting: the diagnostic count is set to the trade count and the
     * other counters to zero.
     */
    private SellVwapGuardTemporalRobustnessReport temporalRobustness(List<TradePoint> trades) {
        return temporalRobustness(trades, Optional.empty(), 0, trades.size(), 0);
    }

    private SellVwapGuardTemporalRobustnessReport temporalRobustness(
            List<TradePoint> trades,
            Optional<LabRunControl> labRunControl,
            long processedCandles,
            long diagnosticCount,
            long rejectedCandidates) {
        checkpoint(labRunControl, "temporal-robustness-start", "Calculating monthly temporal robustness.",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        // A LinkedHashMap keeps months in first-seen order, and because acceptedTrades sorts by
        // timestamp, the monthly reports come out in chronological order.
        Map<String, List<TradePoint>> byMonth = trades.stream()
                .collect(Collectors.groupingBy(TradePoint::month, LinkedHashMap::new, Collectors.toList()));
        List<Map.Entry<String, List<TradePoint>>> monthEntries = new ArrayList<>(byMonth.entrySet());
        List<SellVwapGuardTemporalMonthlyReport> months = new ArrayList<>();
        long processedTrades = 0;
        for (int index = 0; index < monthEntries.size(); index++) {
            Map.Entry<String, List<TradePoint>> entry = monthEntries.get(index);
            // Checked once per month, so an interrupt takes effect at the next month boundary and
            // not in the middle of a bucket.
            checkInterrupted(labRunControl, "monthly-bucket-start", processedCandles, processedTrades, trades.size(), rejectedCandidates);
            checkpoint(labRunControl, "monthly-bucket-start",
                    "Processing month %s (%d/%d).".formatted(entry.getKey(), index + 1, monthEntries.size()),
                    processedCandles, processedTrades, trades.size(), rejectedCandidates);
            SellVwapGuardTemporalMonthlyReport month = monthly(entry.getKey(), entry.getValue());
            // processedTrades is cumulative across months; with months of 40 and 60 trades, the
            // completed checkpoints report 40 and then 100.
            processedTrades += entry.getValue().size();
            months.add(month);
            checkpoint(labRunControl, "monthly-bucket-completed",
                    "Completed month %s with %d accepted trades.".formatted(entry.getKey(), entry.getValue().size()),
                    processedCandles, processedTrades, trades.size(), rejectedCandidates);
        }
        // The GLOBAL report over all trades supplies every total and outlier figure in the
        // robustness report; the monthly reports only feed the positive-month rate and are kept
        // for display.
        SellVwapGuardTemporalMonthlyReport global = monthly("GLOBAL", trades);
        BigDecimal monthlyPositiveRate = monthlyPositiveRate(months);
        checkpoint(labRunControl, "outlier-check-start", "Checking global outlier dependency.",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        // Outlier dependency is judged on the global trade set only, and robustnessVerdict then
        // uses it as a hard FAIL condition when it is HIGH.
        String outlierDependency = outlierDependency(global);
        checkpoint(labRunControl, "outlier-check-completed", "Outlier dependency completed: " + outlierDependency + ".",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        String robustnessVerdict = robustnessVerdict(global, monthlyPositiveRate, outlierDependency);
        return new SellVwapGuardTemporalRobustnessReport(
                months,
                global.trades(),
                global.netPnl(),
                global.grossPnl(),
                global.totalFees(),
                global.expectancy(),
                global.profitFactor(),
                global.feeRatio(),
                global.maxDrawdown(),
                monthlyPositiveRate,
                global.top5Contribution(),
                global.netPnlWithoutTop5(),
                outlierDependency,
                robustnessVerdict
        );
    }

    /**
     * Computes the full metric set for any trade list: one calendar month, GLOBAL, a two-month
     * TRAIN window or a validation month. Gross is rebuilt as net plus fees; for example, net 120
     * and fees 30 give gross 150 and feeRatio 0.2. The pnls keep the input order, so drawdown and
     * loss streaks follow trade sequence.
     */
    private SellVwapGuardTemporalMonthlyReport monthly(String label, List<TradePoint> trades) {
        List<BigDecimal> pnls = trades.stream().map(TradePoint::netPnl).toList();
        BigDecimal net = sum(pnls);
        BigDecimal fees = sum(trades.stream().map(TradePoint::fees).toList());
        BigDecimal gross = net.add(fees).setScale(SCALE, RoundingMode.HALF_UP);
        return new SellVwapGuardTemporalMonthlyReport(
                label,
                trades.size(),
                net,
                gross,
                fees,
                expectancy(net, trades.size()),
                profitFactor(pnls),
                feeRatio(fees, gross),
                maxDrawdown(pnls),
                median(pnls),
                topContribution(trades, 1),
                topContribution(trades, 3),
                topContribution(trades, 5),
                topContribution(trades, 10),
                netWithoutTop(trades, 1),
                netWithoutTop(trades, 3),
                netWithoutTop(trades, 5),
                netWithoutTop(trades, 10),
                maxConsecutiveLosses(pnls)
        );
    }

    /**
     * Overload without progress reporting, with the same counter defaults as the
     * temporalRobustness overload.
     */
    private SellVwapGuardWalkForwardReport walkForward(List<TradePoint> trades) {
        return walkForward(trades, Optional.empty(), 0, trades.size(), 0);
    }

    private SellVwapGuardWalkForwardReport walkForward(
            List<TradePoint> trades,
            Optional<LabRunControl> labRunControl,
            long processedCandles,
            long diagnosticCount,
            long rejectedCandidates) {
        checkpoint(labRunControl, "walk-forward-start", "Calculating two-month train / one-month validation walk-forward splits.",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        Map<String, List<TradePoint>> byMonth = trades.stream()
                .collect(Collectors.groupingBy(TradePoint::month, LinkedHashMap::new, Collectors.toList()));
        List<String> months = new ArrayList<>(byMonth.keySet());
        // Month keys have the form yyyy-MM, so natural string order is chronological. Only months
        // that contain trades appear, so a calendar month with no trades is never a train or
        // validation month.
        months.sort(Comparator.naturalOrder());
        List<SellVwapGuardWalkForwardSplitReport> splits = new ArrayList<>();
        // Only used in progress messages; for example, 5 traded months give 3 splits, named WF_01
        // to WF_03.
        int splitCount = Math.max(0, months.size() - 2);
        // Each split trains on two consecutive months and validates on the month that follows.
        for (int index = 0; index + 2 < months.size(); index++) {
            List<String> trainMonths = List.of(months.get(index), months.get(index + 1));
            String validationMonth = months.get(index + 2);
            List<TradePoint> trainTrades = new ArrayList<>();
            // Training trades are joined in month order, so the TRAIN drawdown and loss streaks
            // run across both months as one sequence.
            trainMonths.forEach(month -> trainTrades.addAll(byMonth.getOrDefault(month, List.of())));
            List<TradePoint> validationTrades = byMonth.getOrDefault(validationMonth, List.of());
            // Unlike temporalRobustness, the processed count here is the size of the current train
            // plus validation window and is not cumulative.
            checkInterrupted(labRunControl, "walk-forward-split-start", processedCandles,
                    trainTrades.size() + validationTrades.size(), trades.size(), rejectedCandidates);
            checkpoint(labRunControl, "walk-forward-split-start",
                    "Processing split %d/%d for %s.".formatted(index + 1, splitCount, validationMonth),
                    processedCandles, trainTrades.size() + validationTrades.size(), trades.size(), rejectedCandidates);
            SellVwapGuardTemporalMonthlyReport train = monthly("TRAIN", trainTrades);
            SellVwapGuardTemporalMonthlyReport validation = monthly(validationMonth, validationTrades);
            // Compares per-trade expectancy rather than net PnL, so a two-month training window
            // and a one-month validation window can be compared despite different trade counts.
            BigDecimal degradation = degradation(train.expectancy(), validation.expectancy());
            String splitVerdict = splitVerdict(validation, degradation);
            SellVwapGuardWalkForwardSplitReport split = new SellVwapGuardWalkForwardSplitReport(
                    "WF_%02d".formatted(index + 1),
                    trainMonths,
                    validationMonth,
                    train.netPnl(),
                    train.expectancy(),
                    validation.netPnl(),
                    degradation,
                    validation.profitFactor(),
                    validation.expectancy(),
                    validation.feeRatio(),
                    outlierDependency(validation),
                    validation.maxDrawdown(),
                    validation.trades(),
                    splitVerdict
            );
            splits.add(split);
            checkpoint(labRunControl, "walk-forward-split-completed",
                    "Completed split %s with verdict %s.".formatted(split.splitId(), splitVerdict),
                    processedCandles, trainTrades.size() + validationTrades.size(), trades.size(), rejectedCandidates);
        }
        // A split counts as positive on validation net PnL alone, whatever its verdict; a FAIL
        // caused only by drawdown still counts here.
        int positive = (int) splits.stream()
                .filter(splitReport -> splitReport.validationNetPnl().compareTo(BigDecimal.ZERO) > 0)
                .count();
        // Uses the same 0.50 cut as splitVerdict's WARN_DEGRADATION, so this count equals the
        // number of splits whose validation drop is more than half of training expectancy.
        int degraded = (int) splits.stream()
                .filter(splitReport -> splitReport.degradation().compareTo(new BigDecimal("0.50")) > 0)
                .count();
        // For example, 7 positive out of 10 splits gives 0.70000000, which meets
        // MIN_WALK_FORWARD_POSITIVE_RATE exactly.
        BigDecimal positiveRate = splits.isEmpty()
                ? zero()
                : BigDecimal.valueOf(positive)
                .divide(BigDecimal.valueOf(splits.size()), SCALE, RoundingMode.HALF_UP);
        // Both conditions must hold. With integer division, 3 splits need at least 2 degraded,
        // since 3/2 is 1; so 3 splits with 1 positive (0.33333333) and 2 degraded are flagged.
        boolean overfitSuspected = !splits.isEmpty()
                && (positiveRate.compareTo(MIN_WALK_FORWARD_POSITIVE_RATE) < 0 && degraded > splits.size() / 2);
        return new SellVwapGuardWalkForwardReport(
                splits,
                splits.size(),
                positive,
                positiveRate,
                degraded,
                overfitSuspected,
                walkForwardVerdict(splits, positiveRate, overfitSuspected)
        );
    }

    private SellVwapGuardCostStressReport costStress(List<TradePoint> trades) {
        return costStress(trades, Optional.empty(), 0, trades.size(), 0);
    }

    private SellVwapGuardCostStressReport costStress(
            List<TradePoint> trades,
            Optional<LabRunControl> labRunControl,
            long processedCandles,
            long diagnosticCount,
            long rejectedCandidates) {
        checkpoint(labRunControl, "cost-stress-start", "Calculating cost stress scenarios.",
                processedCandles, trades.size(), trades.size(), rejectedCandidates);
        // Each scenario multiplies every trade's original fees and adds a fixed cost per trade,
        // leaving gross PnL unchanged. Only COST_X1_50 and COST_X2_00 are looked up by name, here
        // and in finalVerdict, so renaming them changes verdicts; the other scenarios only appear
        // in the report.
        List<CostScenario> scenarios = List.of(
                new CostScenario("COST_X1_00", new BigDecimal("1.00"), BigDecimal.ZERO),
                new CostScenario("COST_X1_25", new BigDecimal("1.25"), BigDecimal.ZERO),
                new CostScenario("COST_X1_50", new BigDecimal("1.50"), BigDecimal.ZERO),
                new CostScenario("COST_X2_00", new BigDecimal("2.00"), BigDecimal.ZERO),
                new CostScenario("COST_X3_00", new BigDecimal("3.00"), BigDecimal.ZERO),
                new CostScenario("TAKER_FEE_PESSIMISTIC", new BigDecimal("1.50"), BigDecimal.ZERO),
                new CostScenario("MAKER_TAKER_MIXED", new BigDecimal("1.15"), BigDecimal.ZERO),
                new CostScenario("FIXED_SLIPPAGE_ADDITIONAL", BigDecimal.ONE, new BigDecimal("2.00")),
                new CostScenario("SHORT_BORROW_COST_ESTIMATE", BigDecimal.ONE, new BigDecimal("1.50")),
                new CostScenario("VOLATILITY_SPREAD_WIDENING", new BigDecimal("1.35"), BigDecimal.ONE)
        );
        List<SellVwapGuardCostStressScenarioReport> reports = new ArrayList<>();
        for (int index = 0; index < scenarios.size(); index++) {
            CostScenario scenario = scenarios.get(index);
            checkInterrupted(labRunControl, "cost-stress-scenario-start", processedCandles, trades.size(), trades.size(), rejectedCandidates);
            checkpoint(labRunControl, "cost-stress-scenario-start",
                    "Processing cost scenario %s (%d/%d).".formatted(scenario.name(), index + 1, scenarios.size()),
                    processedCandles, trades.size(), trades.size(), rejectedCandidates);
            SellVwapGuardCostStressScenarioReport report = costStressScenario(scenario, trades);
            reports.add(report);
            checkpoint(labRunControl, "cost-stress-scenario-completed",
                    "Completed cost scenario %s with verdict %s.".formatted(scenario.name(), report.costStressVerdict()),
                    processedCandles, trades.size(), trades.size(), rejectedCandidates);
        }
        // A scenario missing by name yields NEEDS_MORE_DATA, which costStressVerdict treats like a
        // WARN rather than a FAIL.
        String x15 = reports.stream()
                .filter(scenarioReport -> "COST_X1_50".equals(scenarioReport.costScenario()))
                .findFirst()
                .map(SellVwapGuardCostStressScenarioReport::costStressVerdict)
                .orElse("NEEDS_MORE_DATA");
        String x20 = reports.stream()
                .filter(scenarioReport -> "COST_X2_00".equals(scenarioReport.costScenario()))
                .findFirst()
                .map(SellVwapGuardCostStressScenarioReport::costStressVerdict)
                .orElse("NEEDS_MORE_DATA");
        return new SellVwapGuardCostStressReport(
                reports,
                x15,
                x20,
                costStressVerdict(x15, x20)
        );
    }

    /**
     * Re-prices every trade under one scenario and then computes aggregate metrics the same way
     * monthly() does, plus a count of trades whose fees exceed their gross.
     */
    private SellVwapGuardCostStressScenarioReport costStressScenario(CostScenario scenario, List<TradePoint> trades) {
        List<BigDecimal> adjustedPnls = new ArrayList<>();
        List<BigDecimal> adjustedFees = new ArrayList<>();
        long highFeeRatioTrades = 0;
        for (TradePoint trade : trades) {
            BigDecimal gross = trade.grossPnl();
            // For example, fees 3 under multiplier 1.50 give 4.5; under FIXED_SLIPPAGE_ADDITIONAL,
            // 3 × 1 + 2 gives 5. With gross 10, net becomes 5.5 or 5.
            BigDecimal fee = trade.fees()
                    .multiply(scenario.multiplier())
                    .add(scenario.fixedAdditionalCostPerTrade())
                    .setScale(SCALE, RoundingMode.HALF_UP);
            BigDecimal net = gross.subtract(fee).setScale(SCALE, RoundingMode.HALF_UP);
            adjustedFees.add(fee);
            adjustedPnls.add(net);
            // Judged per trade on the stressed fee against the unchanged gross; for example, fee 5
            // on gross 4 is a ratio of 1.25 and is counted.
            if (tradeFeeRatioAboveOne(fee, gross)) {
                highFeeRatioTrades++;
            }
        }
        BigDecimal net = sum(adjustedPnls);
        BigDecimal fees = sum(adjustedFees);
        // Rebuilding gross from stressed net plus stressed fees gives back the sum of the original
        // per-trade gross, so feeRatio here is stressed fees over the unstressed gross.
        BigDecimal gross = net.add(fees).setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal pf = profitFactor(adjustedPnls);
        BigDecimal expectancy = expectancy(net, trades.size());
        BigDecimal feeRatio = feeRatio(fees, gross);
        return new SellVwapGuardCostStressScenarioReport(
                scenario.name(),
                scenario.multiplier(),
                scenario.fixedAdditionalCostPerTrade(),
                trades.size(),
                net,
                gross,
                fees,
                expectancy,
                pf,
                feeRatio,
                maxDrawdown(adjustedPnls),
                highFeeRatioTrades,
                costStressScenarioVerdict(net, pf, expectancy, feeRatio, highFeeRatioTrades, trades.size())
        );
    }

    /**
     * Counts every entry, including nulls and other variants, because audit() uses it as the base
     * for the rejected-candidate count.
     */
    private long diagnosticCount(SellVwapDistanceGuardOutOfSampleReport report) {
        if (report == null || report.tradeDiagnostics() == null) {
            return 0;
        }
        return report.tradeDiagnostics().size();
    }

    private void checkpoint(
            Optional<LabRunControl> labRunControl,
            String stage,
            String message,
            long processedCandles,
            long processedTrades,
            long acceptedCandidates,
            long rejectedCandidates) {
        // Counters are clamped at zero before reporting, and the status is always RUNNING; only
        // checkInterrupted sends INTERRUPTED.
        labRunControl.ifPresent(control -> control.progress(
                LabRunStatus.RUNNING,
                nonNegative(processedCandles),
                nonNegative(processedTrades),
                nonNegative(acceptedCandidates),
                nonNegative(rejectedCandidates),
                stage,
                message,
                Instant.now()
        ));
    }

    private void checkInterrupted(
            Optional<LabRunControl> labRunControl,
            String stage,
            long processedCandles,
            long processedTrades,
            long acceptedCandidates,
            long rejectedCandidates) {
        // isInterrupted reads the flag without clearing it, so the interrupt stays visible to the
        // caller after the exception.
        if (!Thread.currentThread().isInterrupted()) {
            return;
        }
        labRunControl.ifPresent(control -> control.progress(
                LabRunStatus.INTERRUPTED,
                nonNegative(processedCandles),
                nonNegative(processedTrades),
                nonNegative(acceptedCandidates),
                nonNegative(rejectedCandidates),
                "interrupted",
                "Temporal cost walk-forward audit interrupted at " + stage + ".",
                Instant.now()
        ));
        // Thrown after the INTERRUPTED update, so no report is returned and the control has
        // already recorded the stage where the run stopped.
        throw new IllegalStateException("Temporal cost walk-forward audit interrupted at " + stage);
    }

    private long nonNegative(long value) {
        return Math.max(0, value);
    }

    private String finalVerdict(
            SellVwapGuardTemporalRobustnessReport temporal,
            SellVwapGuardWalkForwardReport walkForward,
            SellVwapGuardCostStressReport costStress) {
        // The live micro gate needs every condition at once: at least 300 trades, monthly and
        // walk-forward rates at or above their minimums, global profit factor at least 1.50,
        // positive expectancy and net with and without the top five, top-five share at most 0.35,
        // drawdown within the limit, no overfit flag, and a profitable COST_X1_50 scenario.
        boolean liveMicroCandidate = temporal.totalTrades() >= 300
                && temporal.monthlyPositiveRate().compareTo(MIN_MONTHLY_POSITIVE_RATE) >= 0
                && temporal.profitFactor().compareTo(MIN_REPLAY_PROFIT_FACTOR) >= 0
                && temporal.expectancy().compareTo(BigDecimal.ZERO) > 0
                && temporal.netPnl().compareTo(BigDecimal.ZERO) > 0
                && temporal.netPnlWithoutTop5().compareTo(BigDecimal.ZERO) > 0
                && temporal.top5Contribution().compareTo(MAX_TOP5_CONTRIBUTION) <= 0
                && temporal.maxDrawdown().compareTo(MAX_DRAWDOWN_LIMIT) >= 0
                && walkForward.positiveValidationRate().compareTo(MIN_WALK_FORWARD_POSITIVE_RATE) >= 0
                && !walkForward.overfitSuspected()
                && costStress.scenarios().stream()
                .filter(report -> "COST_X1_50".equals(report.costScenario()))
                .findFirst()
                .filter(report -> report.netPnl().compareTo(BigDecimal.ZERO) > 0
                        && report.profitFactor().compareTo(MIN_COST_STRESS_PROFIT_FACTOR) >= 0
                        && report.expectancy().compareTo(BigDecimal.ZERO) > 0)
                .isPresent();
        // The COST_X1_50 clause is false when that scenario is missing, and it checks net, profit
        // factor and expectancy only; that scenario's own WARN verdict from fee ratio or high-fee
        // trades does not block this result.
        if (liveMicroCandidate) {
            return "LIVE_MICRO_EXPERIMENTAL_CANDIDATE";
        }

        // Below 300 trades with positive net, the result stays NEEDS_MORE_DATA. With non-positive
        // net the code falls through, and because robustnessVerdict is NEEDS_MORE_DATA below 300
        // trades, the result ends as REJECTED.
        if (temporal.totalTrades() < 300 && temporal.netPnl().compareTo(BigDecimal.ZERO) > 0) {
            return "NEEDS_MORE_DATA";
        }
        // ADVANCED_SHADOW_CANDIDATE accepts a WARN cost stress verdict but needs a full PASS from
        // both temporal robustness and walk-forward.
        if ("PASS".equals(temporal.robustnessVerdict())
                && "PASS".equals(walkForward.walkForwardVerdict())
                && !"FAIL".equals(costStress.costStressVerdict())) {
            return "ADVANCED_SHADOW_CANDIDATE";
        }
        // A positive net that failed the gates above still counts as needing more evidence; only
        // non-positive net gives REJECTED.
        return temporal.netPnl().compareTo(BigDecimal.ZERO) > 0 ? "NEEDS_MORE_DATA" : "REJECTED";
    }

    private String liveReadinessRecommendation(
            String finalVerdict,
            SellVwapGuardTemporalRobustnessReport temporal,
            SellVwapGuardWalkForwardReport walkForward,
            SellVwapGuardCostStressReport costStress) {
        // The first matching condition picks the text, so a run short of 300 trades always gets
        // the collect-more message even when cost stress or walk-forward also fail.
        if ("LIVE_MICRO_EXPERIMENTAL_CANDIDATE".equals(finalVerdict)) {
            return "Numbers satisfy the lab criteria for a live micro experiment, but PromotionGate must remain BLOCKED until a separate explicit live-readiness change is reviewed.";
        }
        if (temporal.totalTrades() < 300) {
            return "Collect more BTCUSDT 5m shadow history until totalTrades>=300, then rerun this audit without changing parameters.";
        }
        if (!"PASS".equals(costStress.costStressVerdict())) {
            return "Keep the strategy in shadow and validate real execution costs because cost stress remains the limiting factor.";
        }
        if (!"PASS".equals(walkForward.walkForwardVerdict())) {
            return "Keep the strategy in shadow and extend walk-forward evidence; validation splits are not stable enough.";
        }
        return "Keep SELL_5M blocked; evidence is useful but does not yet justify changing live gates.";
    }

    /**
     * Keeps only non-null diagnostics of the target variant whose guard decision is true and that
     * have an exit price.
     */
    private List<TradePoint> acceptedTrades(SellVwapDistanceGuardOutOfSampleReport report) {
        if (report == null || report.tradeDiagnostics() == null) {
            return List.of();
        }
        List<TradePoint> trades = new ArrayList<>();
        int tradeIndex = 0;
        for (SellVwapDistanceGuardTradeDiagnostic diagnostic : report.tradeDiagnostics()) {
            if (diagnostic == null
                    || !TARGET_VARIANT.equals(diagnostic.variant())
                    || !diagnostic.vwapGuardDecision()
                    || diagnostic.exitPrice() == null) {
                continue;
            }
            // Indexes count accepted trades only, starting at 1 in report order, and are assigned
            // before sorting, so they give each trade a fixed identity used for tie-breaking and
            // in netWithoutTop.
            tradeIndex++;
            trades.add(new TradePoint(tradeIndex, diagnostic));
        }
        // Trades with a null timestamp map to EPOCH, so they sort first and all fall into the
        // month 1970-01.
        return trades.stream()
                .sorted(Comparator.comparing(TradePoint::timestamp).thenComparingInt(TradePoint::tradeIndex))
                .toList();
    }

    private SellVwapGuardTemporalDataRange dataRange(List<MarketData> candles, List<TradePoint> trades) {
        List<MarketData> safeCandles = candles == null ? List.of() : candles;
        // Falls back to trade timestamps only when no candle has a non-null timestamp; when
        // candles and trades are both empty, start and end are null.
        Instant start = safeCandles.stream()
                .map(MarketData::getTimestamp)
                .filter(Objects::nonNull)
                .min(Instant::compareTo)
                .orElseGet(() -> trades.stream().map(TradePoint::timestamp).min(Instant::compareTo).orElse(null));
        Instant end = safeCandles.stream()
                .map(MarketData::getTimestamp)
                .filter(Objects::nonNull)
                .max(Instant::compareTo)
                .orElseGet(() -> trades.stream().map(TradePoint::timestamp).max(Instant::compareTo).orElse(null));
        // The count is the raw candle list size, including candles whose timestamp is null.
        return new SellVwapGuardTemporalDataRange(start, end, safeCandles.size());
    }

    /**
     * Checks run in order: too few trades, then hard failures (non-positive net, non-positive net
     * without the top five, HIGH outlier dependency), then soft warnings from the monthly rate or
     * the top-five share.
     */
    private String robustnessVerdict(
            SellVwapGuardTemporalMonthlyReport global,
            BigDecimal monthlyPositiveRate,
            String outlierDependency) {
        if (global.trades() < 300) {
            return "NEEDS_MORE_DATA";
        }
        if (global.netPnl().compareTo(BigDecimal.ZERO) <= 0
                || global.netPnlWithoutTop5().compareTo(BigDecimal.ZERO) <= 0
                || "HIGH".equals(outlierDependency)) {
            return "FAIL";
        }
        if (monthlyPositiveRate.compareTo(MIN_MONTHLY_POSITIVE_RATE) < 0
                || global.top5Contribution().compareTo(MAX_TOP5_CONTRIBUTION) > 0) {
            return "WARN";
        }
        return "PASS";
    }

    /**
     * A validation month fails on non-positive net or expectancy, or on a drawdown deeper than the
     * limit; degradation alone only warns. Since months come from traded months, the zero-trades
     * branch covers an empty validation list.
     */
    private String splitVerdict(SellVwapGuardTemporalMonthlyReport validation, BigDecimal degradation) {
        if (validation.trades() == 0) {
            return "NO_VALIDATION_TRADES";
        }
        if (validation.netPnl().compareTo(BigDecimal.ZERO) <= 0
                || validation.expectancy().compareTo(BigDecimal.ZERO) <= 0
                || validation.maxDrawdown().compareTo(MAX_DRAWDOWN_LIMIT) < 0) {
            return "FAIL";
        }
        if (degradation.compareTo(new BigDecimal("0.50")) > 0) {
            return "WARN_DEGRADATION";
        }
        return "PASS";
    }

    /**
     * No splits happen with fewer than three traded months. A low positive rate fails outright;
     * otherwise any validation drawdown beyond the limit lowers PASS to WARN.
     */
    private String walkForwardVerdict(List<SellVwapGuardWalkForwardSplitReport> splits, BigDecimal positiveRate, boolean overfitSuspected) {
        if (splits.isEmpty()) {
            return "NEEDS_MORE_DATA";
        }
        if (overfitSuspected || positiveRate.compareTo(MIN_WALK_FORWARD_POSITIVE_RATE) < 0) {
            return "FAIL";
        }
        boolean anyExtremeDrawdown = splits.stream()
                .anyMatch(split -> split.validationMaxDrawdown().compareTo(MAX_DRAWDOWN_LIMIT) < 0);
        return anyExtremeDrawdown ? "WARN" : "PASS";
    }

    /**
     * Loss or non-positive expectancy fails the scenario. Low profit factor, fee ratio above 0.75,
     * or too many high-fee trades only warn.
     */
    private String costStressScenarioVerdict(
            BigDecimal net,
            BigDecimal profitFactor,
            BigDecimal expectancy,
            BigDecimal feeRatio,
            long highFeeRatioTrades,
            long trades) {
        if (net.compareTo(BigDecimal.ZERO) <= 0 || expectancy.compareTo(BigDecimal.ZERO) <= 0) {
            return "FAIL";
        }
        // The allowed number of high-fee trades is a tenth of the trades, but never below 1; for
        // example, 250 trades allow 25, and 5 trades allow 1.
        if (profitFactor.compareTo(MIN_COST_STRESS_PROFIT_FACTOR) < 0
                || feeRatio.compareTo(new BigDecimal("0.75")) > 0
                || highFeeRatioTrades > Math.max(1, trades / 10)) {
            return "WARN";
        }
        return "PASS";
    }

    /**
     * x15 FAIL gives FAIL; otherwise x20 FAIL gives WARN; otherwise x15 PASS gives PASS, and any
     * other x15 result (WARN or NEEDS_MORE_DATA) gives WARN.
     */
    private String costStressVerdict(String x15, String x20) {
        if ("FAIL".equals(x15)) {
            return "FAIL";
        }
        return "FAIL".equals(x20) ? "WARN" : "PASS".equals(x15) ? "PASS" : "WARN";
    }

    /**
     * A losing or empty set reports NONE, not HIGH, because outlier share is only measured against
     * a positive net. Otherwise HIGH above a 0.35 top-five share or when net without the top five
     * is not positive, MEDIUM above 0.25, else LOW.
     */
    private String outlierDependency(SellVwapGuardTemporalMonthlyReport report) {
        if (report.trades() == 0 || report.netPnl().compareTo(BigDecimal.ZERO) <= 0) {
            return "NONE";
        }
        if (report.netPnlWithoutTop5().compareTo(BigDecimal.ZERO) <= 0
                || report.top5Contribution().compareTo(MAX_TOP5_CONTRIBUTION) > 0) {
            return "HIGH";
        }
        return report.top5Contribution().compareTo(new BigDecimal("0.25")) > 0 ? "MEDIUM" : "LOW";
    }

    // Relative drop of validation expectancy against a positive training expectancy; zero when there is no drop.
    private BigDecimal degradation(BigDecimal trainExpectancy, BigDecimal validationExpectancy) {
        // A zero or negative training expectancy gives zero, so splits with an unprofitable
        // training window never count as degraded.
        BigDecimal train = value(trainExpectancy);
        if (train.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        BigDecimal delta = train.subtract(value(validationExpectancy));
        if (delta.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        // For example, training expectancy 2 and validation 0.5 give (2 − 0.5) / 2 = 0.75, which
        // is above 0.50. A negative validation expectancy can push the ratio above 1.
        return delta.divide(train.abs(), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Share of net PnL coming from the largest winners. It can exceed 1 when losses offset wins:
     * net 50 with a top-five total of 80 gives 1.6. It is zero when net is not positive.
     */
    private BigDecimal topContribution(List<TradePoint> trades, int count) {
        BigDecimal net = sum(trades.stream().map(TradePoint::netPnl).toList());
        if (net.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        BigDecimal top = sum(topWinningTrades(trades, count).stream().map(TradePoint::netPnl).toList());
        return top.divide(net, SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal netWithoutTop(List<TradePoint> trades, int count) {
        // Exclusion is by tradeIndex, so two trades with equal PnL are not both removed when only
        // one is among the top.
        List<Integer> topIndexes = topWinningTrades(trades, count).stream().map(TradePoint::tradeIndex).toList();
        return sum(trades.stream()
                .filter(trade -> !topIndexes.contains(trade.tradeIndex()))
                .map(TradePoint::netPnl)
                .toList());
    }

    /**
     * Returns fewer than count trades when there are fewer winners; the sort is stable, so ties
     * keep timestamp order.
     */
    private List<TradePoint> topWinningTrades(List<TradePoint> trades, int count) {
        return trades.stream()
                .filter(trade -> trade.netPnl().compareTo(BigDecimal.ZERO) > 0)
                .sorted(Comparator.comparing(TradePoint::netPnl).reversed())
                .limit(Math.max(0, count))
                .toList();
    }

    /**
     * Months with no trades are skipped; for example, 4 profitable months out of 6 give
     * 0.66666667, which passes the 0.65 minimum.
     */
    private BigDecimal monthlyPositiveRate(List<SellVwapGuardTemporalMonthlyReport> months) {
        List<SellVwapGuardTemporalMonthlyReport> tradedMonths = months.stream()
                .filter(month -> month.trades() > 0)
                .toList();
        if (tradedMonths.isEmpty()) {
            return zero();
        }
        long positive = tradedMonths.stream().filter(month -> month.netPnl().compareTo(BigDecimal.ZERO) > 0).count();
        return BigDecimal.valueOf(positive).divide(BigDecimal.valueOf(tradedMonths.size()), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Gross wins over the absolute value of gross losses; for example, pnls 10, −4, 6 give 16 / 4
     * = 4. With no losses the factor is the total of wins, so 5 and 0 give 5, and no wins and no
     * losses give zero.
     */
    private BigDecimal profitFactor(List<BigDecimal> pnls) {
        BigDecimal wins = sum(pnls.stream().filter(value -> value.compareTo(BigDecimal.ZERO) > 0).toList());
        BigDecimal losses = sum(pnls.stream().filter(value -> value.compareTo(BigDecimal.ZERO) < 0).toList()).abs();
        if (losses.compareTo(BigDecimal.ZERO) == 0) {
            return wins.compareTo(BigDecimal.ZERO) > 0 ? wins.setScale(SCALE, RoundingMode.HALF_UP) : zero();
        }
        return wins.divide(losses, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero for non-positive gross, so a fee-heavy losing set shows a ratio of 0 rather than a
     * negative or infinite value.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal gross) {
        if (gross.compareTo(BigDecimal.ZERO) <= 0) {
            return zero();
        }
        return fees.divide(gross, SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Zero fees never count. Positive fees on a non-positive gross always count, because such a
     * trade loses to fees whatever the ratio would be.
     */
    private boolean tradeFeeRatioAboveOne(BigDecimal fees, BigDecimal gross) {
        if (fees.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        if (gross.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        return fees.divide(gross, SCALE, RoundingMode.HALF_UP).compareTo(BigDecimal.ONE) > 0;
    }

    /**
     * Tracks running equity against its highest point, starting from 0; for example, pnls 10, −4,
     * −8, 5 give equity 10, 6, −2, 3 with peak 10, so the result is −12.
     */
    private BigDecimal maxDrawdown(List<BigDecimal> pnls) {
        BigDecimal equity = BigDecimal.ZERO;
        BigDecimal peak = BigDecimal.ZERO;
        BigDecimal maxDrawdown = BigDecimal.ZERO;
        for (BigDecimal pnl : pnls) {
            equity = equity.add(value(pnl));
            if (equity.compareTo(peak) > 0) {
                peak = equity;
            }
            BigDecimal drawdown = equity.subtract(peak);
            if (drawdown.compareTo(maxDrawdown) < 0) {
                maxDrawdown = drawdown;
            }
        }
        return maxDrawdown.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * For example, 3, 1, 2, 4 sort to 1, 2, 3, 4, and the median is (2 + 3) / 2 = 2.5; an
     * odd-sized list returns its middle element.
     */
    private BigDecimal median(List<BigDecimal> values) {
        if (values == null || values.isEmpty()) {
            return zero();
        }
        List<BigDecimal> sorted = values.stream().map(this::value).sorted().toList();
        int middle = sorted.size() / 2;
        if (sorted.size() % 2 == 1) {
            return sorted.get(middle).setScale(SCALE, RoundingMode.HALF_UP);
        }
        return sorted.get(middle - 1).add(sorted.get(middle)).divide(BigDecimal.valueOf(2), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Only strictly negative PnL extends a streak; a zero-PnL trade resets it just like a win.
     */
    private int maxConsecutiveLosses(List<BigDecimal> pnls) {
        int current = 0;
        int max = 0;
        for (BigDecimal pnl : pnls) {
            if (value(pnl).compareTo(BigDecimal.ZERO) < 0) {
                current++;
                max = Math.max(max, current);
            } else {
                current = 0;
            }
        }
        return max;
    }

    /**
     * Net divided by trade count; zero when there are no trades, so empty windows give expectancy
     * 0 rather than a division error.
     */
    private BigDecimal expectancy(BigDecimal net, long trades) {
        if (trades <= 0) {
            return zero();
        }
        return value(net).divide(BigDecimal.valueOf(trades), SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Null entries add zero, and the result always has scale 8, even for an empty list.
     */
    private BigDecimal sum(List<BigDecimal> values) {
        return values.stream()
                .map(this::value)
                .reduce(BigDecimal.ZERO, BigDecimal::add)
                .setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? zero() : value.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Falls back to BTCUSDT when config, symbol or its text is missing or blank; the same value
     * goes into the report and into the hash.
     */
    private String symbol(AgentConfig config) {
        return config == null || config.getSymbol() == null || config.getSymbol().isBlank()
                ? "BTCUSDT"
                : config.getSymbol();
    }

    private String interval(AgentConfig config) {
        return config == null || config.getBybitInterval() == null || config.getBybitInterval().isBlank()
                ? "5m"
                : config.getBybitInterval();
    }

    /**
     * The hash covers only symbol, interval and a fixed text of thresholds, so it is the same on
     * every run for a given symbol and interval, and it changes when that text is edited.
     */
    private String parametersHash(String symbol, String interval) {
        String payload = String.join("|",
                "SELL_5M_VWAP_DISTANCE_GUARD",
                symbol,
                interval,
                "NO_RECALIBRATION",
                "costMultipliers=1.0,1.25,1.5,2.0,3.0",
                "minTrades=300",
                "monthlyPositiveRate>=0.65",
                "top5Contribution<=0.35",
                "walkForwardPositiveRate>=0.70");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest is returned as 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Wraps an accepted diagnostic with its acceptance index and supplies normalized values: null
     * timestamps become EPOCH, null amounts become zero, and all amounts are at scale 8.
     */
    private record TradePoint(int tradeIndex, SellVwapDistanceGuardTradeDiagnostic diagnostic) {
        Instant timestamp() {
            return diagnostic.timestamp() == null ? Instant.EPOCH : diagnostic.timestamp();
        }

        String month() {
            // Months are cut in UTC, so a trade just after midnight UTC on the first of a month
            // falls into that month whatever the local time zone.
            return YearMonth.from(timestamp().atZone(ZoneOffset.UTC)).toString();
        }

        BigDecimal netPnl() {
            return diagnostic.netPnl() == null
                    ? BigDecimal.ZERO.setScale(SCALE)
                    : diagnostic.netPnl().setScale(SCALE, RoundingMode.HALF_UP);
        }

        BigDecimal fees() {
            return diagnostic.fees() == null
                    ? BigDecimal.ZERO.setScale(SCALE)
                    : diagnostic.fees().setScale(SCALE, RoundingMode.HALF_UP);
        }

        BigDecimal grossPnl() {
            // Per-trade gross is net plus fees; cost stress keeps this gross fixed and subtracts
            // the stressed fee from it.
            return netPnl().add(fees()).setScale(SCALE, RoundingMode.HALF_UP);
        }
    }

    /**
     * multiplier scales each trade's fees, and fixedAdditionalCostPerTrade is added after scaling,
     * once per trade.
     */
    private record CostScenario(String name, BigDecimal multiplier, BigDecimal fixedAdditionalCostPerTrade) {
    }
}
