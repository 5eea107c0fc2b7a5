/*
 * Replays one scalping setup candle by candle and turns each accepted signal into a simulated
 * trade whose position is built in stages. The simulate method walks the history, asks the
 * analyzer for a signal at each index, re-gates it at the real entry open, and hands accepted
 * signals to trade(). trade() opens a starter leg, may add up to two more legs while a profit lock
 * is armed, and closes them on stop, targets or the hold limit. Every outcome is recorded either
 * as a trade with a diagnostic or as a rejection with a blocked diagnostic. report() then folds
 * trades and diagnostics into one summary with counts, averages and capture ratios.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Replays the STRUCTURAL_SCALP setup over candle history with staged position scaling. */
public class StructuralScalpReplaySimulator {

    /**
     * Decimal places used for every division and for the rounding of quantities, PnL, costs and
     * averages, so all results share one scale.
     */
    private static final int SCALE = 8;

    /**
     * A trade counts as cost dominated when total cost exceeds this share of absolute gross PnL;
     * for example a cost of 4 against a gross of 10 gives 0.4, which is above it.
     */
    private static final BigDecimal COST_DOMINATED_THRESHOLD =
            new BigDecimal("0.35");

    /**
     * Builds each signal and re-checks it at the real entry price; the simulator depends on it for
     * entry, confirmation and signal candle indexes, the structural invalidation level and the
     * cost estimates.
     */
    private final StructuralScalpAnalyzer analyzer =
            new StructuralScalpAnalyzer();

    /**
     * Collects move-capture samples for every directional signal, blocked or not, and later builds
     * the audit report from them.
     */
    private final StructuralScalpMoveCaptureAuditor moveCaptureAuditor =
            new StructuralScalpMoveCaptureAuditor();

    /**
     * Each simulator instance owns its own protection policies and calls them once per candle of
     * an open trade, feeding in the stop left by the previous candle.
     */
    private final NetDisplacementProtectionPolicy displacementProtection =
            new NetDisplacementProtectionPolicy();

    private final ProfitLockAfterCost profitLockAfterCost =
            new ProfitLockAfterCost();

    /**
     * Walks the candles from a fixed warm-up index and returns the signal count, immutable copies
     * of trades, rejections and cost samples, and the summary report. Trades never overlap: after
     * a trade the scan resumes at its exit candle. The scan stops early once config.maxTrades()
     * trades exist. Fewer than 24 candles means the loop body never runs and an empty result is
     * returned.
     */
    public StructuralScalpReplayResult simulate(
            String scenarioName,
            ExecutionMode mode,
            List<MarketData> candles,
            PaperTestConfig config
    ) {
        // These lists grow in scan order; trades and the diagnostics of executed trades are
        // appended in the same order, which report() relies on to pair them by position.
        List<PaperTrade> trades = new ArrayList<>();
        List<RejectionEvent> rejections = new ArrayList<>();
        List<CostCoverageSample> costSamples = new ArrayList<>();

        List<StructuralScalpTradeDiagnostic>
                diagnostics =
                new ArrayList<>();

        List<MoveCaptureAuditSample>
                moveCaptureSamples =
                new ArrayList<>();

        // Counts only signals with a real side, whether or not they end up executable.
        int signals = 0;

        // Analysis starts at index 22, so the first 22 candles are never used as a signal index.
        final int warmupCandles =
                22;

        int index = warmupCandles;

        // The upper bound size() minus 1 keeps at least one candle after the analysis index for
        // the entry.
        while (index < candles.size() - 1
                && trades.size()
                < config.maxTrades()) {

            StructuralScalpSignal signal =
                    analyzer.analyze(
                            candles,
                            index,
                            mode,
                            config.feeRate(),
                            config.slippageRate()
                    );

            // A null signal means nothing to assess here; it leaves no rejection or diagnostic.
            if (signal == null) {
                index++;
                continue;
            }

            // A signal with no side is logged as a rejection and a blocked diagnostic but is not
            // counted in signals and gets no audit or cost sample.
            if (signal.side()
                    == SignalType.NONE) {
                rejections.add(
                        rejection(signal)
                );

                diagnostics.add(
                        blockedDiagnostic(
                                signal
                        )
                );

                index++;
                continue;
            }

            // From here on the signal is directional, so the move-capture audit and the cost
            // sample are taken before any executability check and include signals that will still
            // be blocked.
            signals++;

            moveCaptureSamples.addAll(
                    moveCaptureAuditor.audit(
                            signal,
                            candles,
                            config
                    )
            );

            costSamples.add(
                    costSample(
                            scenarioName,
                            signal
                    )
            );

            // First gate: the analyzer's own verdict at the confirmation stage.
            if (!signal.executable()) {
                rejections.add(
                        rejection(
                                signal
                        )
                );

                diagnostics.add(
                        blockedDiagnostic(
                                signal
                        )
                );

                index++;
                continue;
            }

            // The fill is modelled at the open of the entry candle, which can differ from the
            // price the signal was planned against.
            BigDecimal actualEntryPrice =
                    candles.get(
                            signal.entryCandleIndex()
                    ).getOpen();

            // Second gate: the signal is rebuilt against the real open, so cost checks use the
            // actual fill; the rebuilt signal replaces the old one for everything that follows.
            signal =
                    analyzer.gateAtActualEntry(
                            signal,
                            actualEntryPrice,
                            config.feeRate(),
                            config.slippageRate()
                    );

            if (!signal.executable()) {
                rejections.add(
                        rejection(
                                signal
                        )
                );

                diagnostics.add(
                        blockedDiagnostic(
                                signal
                        )
                );

                index++;
                continue;
            }

            // The trade number is one more than the trades already taken; the trace id is random,
            // so two runs over the same data give different ids.
            SimulatedTrade simulated =
                    trade(
                            trades.size() + 1,
                            "structural-"
                                    + UUID.randomUUID(),
                            signal,
                            candles,
                            config,
                            mode
                    );

            // trade() returns null when the needed stop is wider than its allowed maximum; the
            // candle is then skipped with no rejection or diagnostic.
            if (simulated == null) {
                index++;
                continue;
            }

            trades.add(
                    simulated.trade()
            );

            diagnostics.add(
                    simulated.diagnostic()
            );

            // Resumes at the exit candle, or one past the current index if the exit is not later.
            // Example: analysis at 40 and exit at 55 resume at 55, so the exit candle can itself
            // be the next analysis index.
            index = Math.max(
                    index + 1,
                    simulated.exitIndex()
            );
        }

        // The audit horizon is maxHoldCandles clamped to the range 1 to 12; a hold limit of 30
        // gives 12 and a limit of 0 gives 1.
        return new StructuralScalpReplayResult(
                signals,
                List.copyOf(trades),
                List.copyOf(rejections),
                List.copyOf(costSamples),
                report(
                        scenarioName,
                        mode,
                        trades,
                        diagnostics,
                        moveCaptureAuditor.report(
                                moveCaptureSamples,
                                Math.max(
                                        1,
                                        Math.min(
                                                12,
                                                config.maxHoldCandles()
                                        )
                                )
                        )
                )
        );
    }

    /**
     * Simulates one trade from the entry candle to its exit and returns the trade record, its
     * diagnostic and the exit index, or null when the stop would be too wide. Legs live in two
     * lists: activeLegs holds what is still open, with quantities reduced after a partial close,
     * while allOpenedLegs keeps every leg at its opened size for weighted prices and totals. Each
     * close appends Realizations, and PnL, cost and the exit price come only from them.
     */
    private SimulatedTrade trade(
            int number,
            String traceId,
            StructuralScalpSignal signal,
            List<MarketData> candles,
            PaperTestConfig config,
            ExecutionMode mode
    ) {
        int starterIndex =
                signal.entryCandleIndex();

        // ATR and VWAP are read once at the confirmation candle and stay fixed for the whole
        // trade, including the follow-through checks for adds.
        StructuralScalpContext context =
                StructuralScalpContext.from(
                        candles,
                        signal
                                .confirmationCandleIndex()
                );

        BigDecimal entryPrice =
                candles.get(
                        starterIndex
                ).getOpen();

        BigDecimal atrDistance =
                context.atr();

        // Distance to the structural invalidation level plus 0.15 ATR of buffer. Example: entry
        // 30000, invalidation 29900 and ATR 200 give 100 + 30 = 130.
        BigDecimal structuralStopDistance =
                entryPrice.subtract(
                        signal
                                .structuralInvalidationLevel()
                )
                        .abs()
                        .add(
                                atrDistance.multiply(
                                        new BigDecimal(
                                                "0.15"
                                        )
                                )
                        );

        // The stop is the widest of the structural distance, 0.90 ATR and a floor of 120; with the
        // numbers above, max(130, 180, 120) = 180.
        BigDecimal stopDistance =
                structuralStopDistance
                        .max(
                                atrDistance.multiply(
                                        new BigDecimal(
                                                "0.90"
                                        )
                                )
                        )
                        .max(
                                new BigDecimal(
                                        "120"
                                )
                        );

        // The cap is the larger of 2 ATR and 250, so ATR 200 allows up to 400 and the 180 stop
        // passes; a wider stop rejects the trade outright.
        BigDecimal
                maximumReasonableStopDistance =
                atrDistance.multiply(
                        new BigDecimal(
                                "2.00"
                        )
                )
                        .max(
                                new BigDecimal(
                                        "250"
                                )
                        );

        if (stopDistance.compareTo(
                maximumReasonableStopDistance
        ) > 0) {

            return null;
        }

        // Stop, target1 and target2 are fixed from the starter entry and are not moved when adds
        // change the average entry. Example for a BUY at 30000 with distance 180: stop 29820.
        BigDecimal stop =
                signal.side()
                        == SignalType.BUY
                        ? entryPrice.subtract(
                        stopDistance
                )
                        : entryPrice.add(
                        stopDistance
                );

        // First target sits at 1.5 times the stop distance; for the example BUY that is 30000 +
        // 270 = 30270.
        BigDecimal target1 =
                signal.side()
                        == SignalType.BUY
                        ? entryPrice.add(
                        stopDistance.multiply(
                                new BigDecimal(
                                        "1.50"
                                )
                        )
                )
                        : entryPrice.subtract(
                        stopDistance.multiply(
                                new BigDecimal(
                                        "1.50"
                                )
                        )
                );

        // Second target at 2.5 times the stop distance; for the example BUY that is 30000 + 450 =
        // 30450.
        BigDecimal target2 =
                signal.side()
                        == SignalType.BUY
                        ? entryPrice.add(
                        stopDistance.multiply(
                                new BigDecimal(
                                        "2.50"
                                )
                        )
                )
                        : entryPrice.subtract(
                        stopDistance.multiply(
                                new BigDecimal(
                                        "2.50"
                                )
                        )
                );

        StructuralScalpSizingPolicy sizing =
                StructuralScalpSizingPolicy
                        .forMode(mode);

        // Full quantity is the initial balance spent at the entry price. Example: balance 1000 at
        // 30000 gives 0.03333333, and every leg is a fraction of this amount taken from the sizing
        // policy.
        BigDecimal fullQuantity =
                config.initialBalance()
                        .divide(
                                entryPrice,
                                SCALE,
                                RoundingMode.HALF_UP
                        );

        List<Leg> activeLegs =
                new ArrayList<>();

        List<Leg> allOpenedLegs =
                new ArrayList<>();

        Leg starter =
                new Leg(
                        "STARTER",
                        fullQuantity.multiply(
                                sizing.starterFraction()
                        ),
                        entryPrice,
                        starterIndex
                );

        activeLegs.add(starter);
        allOpenedLegs.add(starter);

        List<Realization>
                realizations =
                new ArrayList<>();

        // currentStop starts at the structural stop and is only ever replaced by the effective
        // stops of the two protection policies.
        BigDecimal currentStop =
                stop;

        // Profit guaranteed by the current stop on the open quantity; it is kept as a running
        // maximum, so it never falls.
        BigDecimal lockedProfit =
                zero();

        boolean partialTaken =
                false;

        boolean add1Opened =
                false;

        boolean add2Opened =
                false;

        // Stays -1 until the first candle on which the displacement lock arms; the diagnostic
        // reports it relative to the entry candle.
        int profitLockCandle =
                -1;

        // Stays MAX_HOLD unless a stop, target2 or partial close replaces it; after a partial
        // close that is never followed by a full exit, it remains PARTIAL_RR1.
        String exitReason =
                "MAX_HOLD";

        // The hold window includes the entry candle. Example: entry at 50 with maxHoldCandles 10
        // over 200 candles gives an exit index of 60, so candles 50 to 60 are checked.
        int exitIndex =
                Math.min(
                        candles.size() - 1,
                        starterIndex
                                + config.maxHoldCandles()
                );

        BigDecimal mfe =
                zero();

        BigDecimal mae =
                zero();

        // The loop starts on the entry candle, so its whole range already counts for excursions,
        // stop and targets.
        for (int index = starterIndex;
             index <= exitIndex;
             index++) {

            MarketData candle =
                    candles.get(index);

            // Excursions are measured from the starter entry price using candle highs and lows,
            // not from the weighted entry.
            mfe = mfe.max(
                    favorable(
                            signal.side(),
                            entryPrice,
                            candle
                    )
            );

            mae = mae.max(
                    adverse(
                            signal.side(),
                            entryPrice,
                            candle
                    )
            );

            // The stop is checked before any target, so a candle that touches both is treated as
            // stopped out.
            if (stopTouched(
                    signal.side(),
                    candle,
                    currentStop
            )) {
                realizations.addAll(
                        close(
                                activeLegs,
                                BigDecimal.ONE,
                                currentStop,
                                index,
                                signal.side(),
                                signal,
                                config
                        )
                );

                activeLegs.clear();

                exitIndex = index;

                // A stop hit after a profit lock has raised lockedProfit above zero is reported as
                // protected profit rather than as a structural stop.
                exitReason =
                        lockedProfit.compareTo(
                                BigDecimal.ZERO
                        ) > 0
                                ? "NET_PROFIT_PROTECTED"
                                : "STRUCTURAL_STOP";

                break;
            }

            // Reaching target2 closes everything at once, even if target1 was never handled on an
            // earlier candle.
            if (targetTouched(
                    signal.side(),
                    candle,
                    target2
            )) {
                realizations.addAll(
                        close(
                                activeLegs,
                                BigDecimal.ONE,
                                target2,
                                index,
                                signal.side(),
                                signal,
                                config
                        )
                );

                activeLegs.clear();

                exitIndex = index;

                exitReason = "TARGET_2";

                break;
            }

            // The partial close happens only once per trade and halves every open leg at the
            // target1 price.
            if (!partialTaken
                    && targetTouched(
                    signal.side(),
                    candle,
                    target1
            )) {

                realizations.addAll(
                        close(
                                activeLegs,
                                new BigDecimal(
                                        "0.50"
                                ),
                                target1,
                                index,
                                signal.side(),
                                signal,
                                config
                        )
                );

                // The open legs are rebuilt at half their quantity so that later closes only
                // realize what is left.
                activeLegs =
                        remaining(
                                activeLegs,
                                new BigDecimal(
                                        "0.50"
                                )
                        );

                partialTaken = true;

                exitReason = "PARTIAL_RR1";
            }

            // Excursion here uses the candle close, floored at zero, and feeds both protection
            // policies and the scale-in checks.
            BigDecimal
                    favorableExcursion =
                    directional(
                            signal.side(),
                            entryPrice,
                            candle.getClose()
                    ).max(
                            BigDecimal.ZERO
                    );

            // The displacement policy sees the stop as left by the previous candle; when armed its
            // effective stop replaces currentStop.
            NetDisplacementProtectionPolicy
                    .Protection protection =
                    displacementProtection.update(
                            signal.side(),
                            entryPrice,
                            currentStop,
                            favorableExcursion,
                            signal.estimatedCost(),
                            candle,
                            null
                    );

            if (protection.profitLockArmed()) {
                currentStop =
                        protection.effectiveStop();

                if (profitLockCandle < 0) {
                    profitLockCandle =
                            index;
                }

                // Profit locked is the stop's distance beyond entry times the open quantity.
                // Example: BUY at 30000, stop raised to 30050 and 0.02 open gives 1.0, and that
                // value only replaces the old one if larger.
                lockedProfit =
                        directional(
                                signal.side(),
                                entryPrice,
                                currentStop
                        )
                                .multiply(
                                        totalQuantity(
                                                activeLegs
                                        )
                                )
                                .max(
                                        lockedProfit
                                )
                                .setScale(
                                        SCALE,
                                        RoundingMode.HALF_UP
                                );
            }

            // The cost-aware lock runs second and receives any stop the displacement policy just
            // set, so when both arm its effective stop is the one kept.
            ProfitLockAfterCost.Protection
                    costAwareProtection =
                    signal.side()
                            == SignalType.BUY
                            ? profitLockAfterCost.updateBuy(
                            entryPrice,
                            currentStop,
                            favorableExcursion,
                            signal.estimatedCost(),
                            candle,
                            null
                    )
                            : profitLockAfterCost.updateSell(
                            entryPrice,
                            currentStop,
                            favorableExcursion,
                            signal.estimatedCost(),
                            candle,
                            null
                    );

            // Arming this lock raises currentStop and lockedProfit but does not set
            // profitLockCandle and does not enable adds.
            if (costAwareProtection
                    .profitLockArmed()) {

                currentStop =
                        costAwareProtection
                                .effectiveStop();

                lockedProfit =
                        directional(
                                signal.side(),
                                entryPrice,
                                currentStop
                        )
                                .multiply(
                                        totalQuantity(
                                                activeLegs
                                        )
                                )
                                .max(
                                        lockedProfit
                                )
                                .setScale(
                                        SCALE,
                                        RoundingMode.HALF_UP
                                );
            }

            // Scaling in requires a next candle to enter on, an armed profit lock and clean follow-through
            if (index + 1 <= exitIndex
                    && protection.profitLockArmed()
                    && scaleFollowThrough(
                    signal.side(),
                    candle,
                    context
            )
                    && signal.exhaustionFlags()
                    .isEmpty()) {

                // Room left in the planned move after what the close has already captured.
                // Example: expected gross 600 and excursion 250 leave 350.
                BigDecimal
                        remainingExpansion =
                        signal.expectedGrossMove()
                                .subtract(
                                        favorableExcursion
                                )
                                .max(
                                        BigDecimal.ZERO
                                );

                // An add is allowed only if the remaining move, after estimated cost, still
                // reaches the required net move; with 350 left, cost 40 and a required 200, 310 ≥
                // 200 passes.
                boolean
                        addAfterCostAllowed =
                        remainingExpansion
                                .subtract(
                                        signal.estimatedCost()
                                )
                                .compareTo(
                                        signal
                                                .minimumNetMoveRequired()
                                )
                                >= 0;

                // ADD_1 needs a positive add1 fraction and must not be open yet; in SAFE mode the
                // close must also be at least 1.75 stop distances in profit, for example 315 with
                // a 180 stop.
                boolean canAddOne =
                        addAfterCostAllowed
                                && !add1Opened
                                && sizing.add1Fraction()
                                .compareTo(
                                        BigDecimal.ZERO
                                )
                                > 0
                                && (mode
                                != ExecutionMode.SAFE
                                || favorableExcursion.compareTo(
                                stopDistance.multiply(
                                        new BigDecimal(
                                                "1.75"
                                        )
                                )
                        )
                                >= 0);

                // An add fills at the next candle's open and is entered at index + 1; the check
                // above guarantees that candle is still inside the hold window. Only one add can
                // open per candle, and ADD_2 always comes on a later candle than ADD_1.
                if (canAddOne) {
                    Leg add1 =
                            new Leg(
                                    "ADD_1",
                                    fullQuantity.multiply(
                                            sizing.add1Fraction()
                                    ),
                                    candles.get(
                                            index + 1
                                    ).getOpen(),
                                    index + 1
                            );

                    activeLegs.add(add1);
                    allOpenedLegs.add(add1);
                    add1Opened = true;
                } else if (addAfterCostAllowed
                        && add1Opened
                        && !add2Opened
                        && sizing.add2Fraction()
                        .compareTo(
                                BigDecimal.ZERO
                        )
                        > 0
                        && strongFollowThrough(
                        signal.side(),
                        candle,
                        context
                )) {

                    // ADD_2 also needs strong follow-through, a body of at least 0.55 ATR, on top
                    // of the checks that ADD_1 passed.
                    Leg add2 =
                            new Leg(
                                    "ADD_2",
                                    fullQuantity.multiply(
                                            sizing.add2Fraction()
                                    ),
                                    candles.get(
                                            index + 1
                                    ).getOpen(),
                                    index + 1
                            );

                    activeLegs.add(add2);
                    allOpenedLegs.add(add2);
                    add2Opened = true;
                }
            }

            // Reaching the last candle of the window with legs still open closes them all at that
            // candle's close.
            if (index == exitIndex
                    && !activeLegs.isEmpty()) {

                realizations.addAll(
                        close(
                                activeLegs,
                                BigDecimal.ONE,
                                candle.getClose(),
                                index,
                                signal.side(),
                                signal,
                                config
                        )
                );

                activeLegs.clear();
            }
        }

        // Trade totals come only from the realizations, so a leg counts exactly as far as it was
        // closed.
        BigDecimal grossPnl =
                sum(
                        realizations.stream()
                                .map(
                                        Realization::grossPnl
                                )
                                .toList()
                );

        BigDecimal totalCost =
                sum(
                        realizations.stream()
                                .map(
                                        Realization::cost
                                )
                                .toList()
                );

        // Net PnL is gross minus all modelled costs, rounded to SCALE places.
        BigDecimal netPnl =
                grossPnl
                        .subtract(
                                totalCost
                        )
                        .setScale(
                                SCALE,
                                RoundingMode.HALF_UP
                        );

        // Uses opened sizes from allOpenedLegs, so a starter halved at target1 still counts at its
        // full size here.
        BigDecimal totalOpenedQuantity =
                totalQuantity(
                        allOpenedLegs
                );

        // Quantity-weighted average fill across all legs; it falls back to the starter entry when
        // nothing was opened.
        BigDecimal weightedEntry =
                totalOpenedQuantity.compareTo(
                        BigDecimal.ZERO
                ) == 0
                        ? entryPrice
                        : sum(
                        allOpenedLegs.stream()
                                .map(
                                        leg ->
                                                leg.entryPrice()
                                                        .multiply(
                                                                leg.quantity()
                                                        )
                                )
                                .toList()
                )
                        .divide(
                                totalOpenedQuantity,
                                SCALE,
                                RoundingMode.HALF_UP
                        );

        // Exit price weighted by the quantity each realization closed, so a partial at target1 and
        // a final close are blended in proportion.
        BigDecimal weightedExit =
                totalOpenedQuantity.compareTo(
                        BigDecimal.ZERO
                ) == 0
                        ? entryPrice
                        : sum(
                        realizations.stream()
                                .map(
                                        item ->
                                                item.exitPrice()
                                                        .multiply(
                                                                item.quantity()
                                                        )
                                )
                                .toList()
                )
                        .divide(
                                sum(
                                        realizations.stream()
                                                .map(
                                                        Realization::quantity
                                                )
                                                .toList()
                                ),
                                SCALE,
                                RoundingMode.HALF_UP
                        );

        // Strength is STRONG only when ADD_1 was opened, else MEDIUM. The held-candle count is the
        // inclusive span from entry to exit and is at least 1. The gross-to-cost ratio is zero
        // when the cost estimate is zero.
        PaperTrade paperTrade =
                new PaperTrade(
                        number,
                        traceId,
                        signal.side(),
                        add1Opened
                                ? SignalStrength.STRONG
                                : SignalStrength.MEDIUM,
                        candles.get(
                                starterIndex
                        ).getTimestamp(),
                        candles.get(
                                exitIndex
                        ).getTimestamp(),
                        totalOpenedQuantity,
                        weightedEntry,
                        weightedExit,
                        stop,
                        target2,
                        grossPnl,
                        totalCost,
                        netPnl,
                        grossPnl,
                        netPnl,
                        ratio(
                                totalCost,
                                grossPnl.abs()
                        ),
                        zero(),
                        mfe,
                        mae,
                        signal.entryTiming()
                                .name(),
                        marketRegime(
                                signal.regime()
                        ),
                        trend(
                                signal.regime()
                        ),
                        entryWindow(
                                signal.entryTiming()
                        ),
                        false,
                        Math.max(
                                1L,
                                exitIndex - starterIndex + 1L
                        ),
                        signal
                                .confirmationCandleIndex(),
                        phase(
                                signal.setupType()
                        ),
                        ratio(
                                signal.expectedGrossMove(),
                                signal.estimatedCost()
                        ),
                        signal.estimatedCost(),
                        exitReason,
                        null
                );

        // Reward in multiples of the stop distance, using weighted prices. Example: weighted entry
        // 30000, weighted exit 30270 and distance 180 give 1.5.
        BigDecimal averageRrMultiple =
                stopDistance.compareTo(
                        BigDecimal.ZERO
                ) == 0
                        ? zero()
                        : directional(
                        signal.side(),
                        weightedEntry,
                        weightedExit
                )
                        .divide(
                                stopDistance,
                                SCALE,
                                RoundingMode.HALF_UP
                        );

        // A non-positive gross counts as cost dominated on its own; otherwise cost over absolute
        // gross must exceed 0.35.
        boolean costDominated =
                grossPnl.compareTo(
                        BigDecimal.ZERO
                ) <= 0
                        || ratio(
                        totalCost,
                        grossPnl.abs()
                )
                        .compareTo(
                                COST_DOMINATED_THRESHOLD
                        ) > 0;

        // Time to breakeven is measured from the entry candle to the first displacement lock, or
        // -1 if it never armed.
        StructuralScalpTradeDiagnostic
                diagnostic =
                new StructuralScalpTradeDiagnostic(
                        traceId,
                        signal.setupType(),
                        signal.side(),
                        signal.regime(),
                        signal.entryLocation(),
                        signal.entryTiming(),
                        grossPnl,
                        netPnl,
                        averageRrMultiple,
                        signal.blockedReasons(),
                        signal
                                .expectedNetMoveAfterCost(),
                        signal.remainingExpansion(),
                        costDominated,
                        lockedProfit,
                        signal
                                .liquiditySweepClassification(),
                        signal.pullbackClassification(),
                        signal.exhaustionFlags(),
                        allOpenedLegs.stream()
                                .map(
                                        Leg::type
                                )
                                .toList(),
                        paperTrade.candlesHeld(),
                        profitLockCandle < 0
                                ? -1
                                : profitLockCandle
                                - starterIndex,
                        signal
                                .signalCandleIndex(),
                        signal
                                .confirmationCandleIndex(),
                        starterIndex,
                        exitIndex
                );

        // The exit index is returned so simulate() knows where to resume scanning.
        return new SimulatedTrade(
                paperTrade,
                diagnostic,
                exitIndex
        );
    }

    /**
     * Builds the summary from trades and diagnostics. Executed diagnostics are those with a trace
     * id, because blocked ones carry null. Their order matches the trades list, which is how each
     * is paired with its trade's quantity.
     */
    private StructuralScalpReport report(
            String scenarioName,
            ExecutionMode mode,
            List<PaperTrade> trades,
            List<StructuralScalpTradeDiagnostic>
                    diagnostics,
            StructuralScalpMoveCaptureAuditReport
                    moveCaptureAuditReport
    ) {
        List<StructuralScalpTradeDiagnostic>
                executed =
                diagnostics.stream()
                        .filter(
                                item ->
                                        item.traceId()
                                                != null
                        )
                        .toList();

        // Setups count as assessed when a setup type is present, whether blocked or executed.
        List<StructuralScalpTradeDiagnostic>
                assessedSetups =
                diagnostics.stream()
                        .filter(
                                item ->
                                        item.setupType()
                                                != null
                        )
                        .toList();

        // Counts each blocked reason across all diagnostics; a reason repeated within one
        // diagnostic is counted each time.
        Map<String, Long> blockedReasons =
                new LinkedHashMap<>();

        diagnostics.stream()
                .flatMap(
                        item ->
                                item.blockedReasons()
                                        .stream()
                )
                .forEach(
                        reason ->
                                blockedReasons.merge(
                                        reason,
                                        1L,
                                        Long::sum
                                )
                );

        // Averages the available-move estimate over every assessed setup, executed or not; empty
        // input gives zero.
        BigDecimal averageAvailableMove =
                average(
                        assessedSetups.stream()
                                .map(
                                        item ->
                                                item.remainingExpansion()
                                                        .availableMoveEstimate()
                                )
                                .toList()
                );

        BigDecimal averageCaptured =
                average(
                        trades.stream()
                                .map(
                                        PaperTrade::avgFavorableExcursion
                                )
                                .toList()
                );

        BigDecimal netOpportunity =
                sum(
                        trades.stream()
                                .map(
                                        PaperTrade::netPnl
                                )
                                .toList()
                );

        // Opportunity per executed trade is its available-move estimate times that trade's
        // quantity. The pairing finds the diagnostic's position in the executed list and reads the
        // trade at the same position.
        BigDecimal availableOpportunity =
                sum(
                        executed.stream()
                                .map(
                                        item ->
                                                item.remainingExpansion()
                                                        .availableMoveEstimate()
                                                        .multiply(
                                                                trades.get(
                                                                                executed.indexOf(
                                                                                        item
                                                                                )
                                                                        )
                                                                        .quantity()
                                                        )
                                )
                                .toList()
                );

        // Share of the available opportunity turned into net PnL; it is zero when no opportunity
        // was measured.
        BigDecimal captureEfficiency =
                ratio(
                        netOpportunity,
                        availableOpportunity
                );

        // The count of blocked setups is the total minus the executed ones. The add counts tally
        // trades whose leg list holds ADD_1 or ADD_2. The net-to-gross ratio uses the sum of gross
        // PnL as an absolute value. Breakeven time is averaged only over trades where the lock
        // armed, dropping the -1 entries. Other sections are filled with empty reports.
        return new StructuralScalpReport(
                scenarioName,
                mode.name(),
                diagnostics.size(),
                executed.size(),
                diagnostics.size()
                        - executed.size(),
                executed.stream()
                        .filter(
                                StructuralScalpTradeDiagnostic::costDominatedTrade
                        )
                        .count(),
                0L,
                executed.size(),
                executed.stream()
                        .filter(
                                item ->
                                        item.positionLegs()
                                                .contains(
                                                        "ADD_1"
                                                )
                        )
                        .count(),
                executed.stream()
                        .filter(
                                item ->
                                        item.positionLegs()
                                                .contains(
                                                        "ADD_2"
                                                )
                        )
                        .count(),
                captureEfficiency,
                ratio(
                        sum(
                                trades.stream()
                                        .map(
                                                PaperTrade::netPnl
                                        )
                                        .toList()
                        ),
                        sum(
                                trades.stream()
                                        .map(
                                                PaperTrade::grossPnl
                                        )
                                        .toList()
                        ).abs()
                ),
                averageCaptured,
                averageAvailableMove,
                captureEfficiency,
                average(
                        trades.stream()
                                .map(
                                        trade ->
                                                BigDecimal.valueOf(
                                                        trade.candlesHeld()
                                                )
                                )
                                .toList()
                ),
                average(
                        executed.stream()
                                .filter(
                                        item ->
                                                item.timeToBreakevenCandles()
                                                        >= 0
                                )
                                .map(
                                        item ->
                                                BigDecimal.valueOf(
                                                        item.timeToBreakevenCandles()
                                                )
                                )
                                .toList()
                ),
                average(
                        executed.stream()
                                .map(
                                        StructuralScalpTradeDiagnostic::protectedProfit
                                )
                                .toList()
                ),
                moveCaptureAuditReport,
                PreConfirmationRetestProbeReport
                        .empty(),
                FastExpansionRetestReport.empty(),
                MarketRegimeShadowAuditReport.empty(),
                DelayedExpansionRetestReport.empty(),
                CostStructureComparisonReport.empty(),
                Map.copyOf(
                        blockedReasons
                ),
                List.copyOf(
                        diagnostics
                )
        );
    }

    /**
     * A diagnostic for a setup that never traded: null trace id, zero PnL and protected profit, no
     * legs, and -1 for breakeven time and exit index. It keeps the signal, confirmation and entry
     * indexes for reference.
     */
    private StructuralScalpTradeDiagnostic
    blockedDiagnostic(
            StructuralScalpSignal signal
    ) {
        return new StructuralScalpTradeDiagnostic(
                null,
                signal.setupType(),
                signal.side(),
                signal.regime(),
                signal.entryLocation(),
                signal.entryTiming(),
                zero(),
                zero(),
                zero(),
                signal.blockedReasons(),
                signal
                        .expectedNetMoveAfterCost(),
                signal.remainingExpansion(),
                false,
                zero(),
                signal
                        .liquiditySweepClassification(),
                signal.pullbackClassification(),
                signal.exhaustionFlags(),
                List.of(),
                0L,
                -1,
                signal.signalCandleIndex(),
                signal
                        .confirmationCandleIndex(),
                signal.entryCandleIndex(),
                -1
        );
    }

    /**
     * Rejections are always filed at the SIGNAL stage with WEAK strength, and the text lists every
     * blocked reason separated by spaces.
     */
    private RejectionEvent rejection(
            StructuralScalpSignal signal
    ) {
        return new RejectionEvent(
                RejectionStage.SIGNAL,
                signal.side(),
                SignalStrength.WEAK,
                "STRUCTURAL_SCALP "
                        + String.join(
                        " ",
                        signal.blockedReasons()
                )
        );
    }

    /**
     * Records the expected gross move against estimated cost for each directional signal, with the
     * cost filter flag set from its blocked reasons.
     */
    private CostCoverageSample costSample(
            String scenarioName,
            StructuralScalpSignal signal
    ) {
        // A sample counts as cost blocked if any reason starts with EXPECTED_NET_MOVE_ or equals
        // one of the two named cost reasons; other reasons leave the flag false and the note null.
        boolean costBlocked =
                signal.blockedReasons()
                        .stream()
                        .anyMatch(
                                reason ->
                                        reason.startsWith(
                                                "EXPECTED_NET_MOVE_"
                                        )
                                                || "INSUFFICIENT_REMAINING_EXPANSION"
                                                .equals(
                                                        reason
                                                )
                                                || "ACTUAL_ENTRY_NET_COST_GATE_BLOCKED"
                                                .equals(
                                                        reason
                                                )
                        );

        return new CostCoverageSample(
                scenarioName,
                signal.side(),
                marketRegime(
                        signal.regime()
                ),
                trend(
                        signal.regime()
                ),
                entryWindow(
                        signal.entryTiming()
                ),
                ratio(
                        signal.expectedGrossMove(),
                        signal.estimatedCost()
                ),
                signal.expectedGrossMove(),
                signal.estimatedCost(),
                costBlocked,
                costBlocked
                        ? "COST_FILTER_STRUCTURAL_SCALP "
                        + String.join(
                        " ",
                        signal.blockedReasons()
                )
                        : null
        );
    }

    /**
     * Closes the given fraction of every open leg at one price and returns one Realization per
     * leg. Legs whose entry candle comes after the exit candle are skipped and produce nothing.
     * The caller decides whether to clear or shrink the open legs afterwards.
     */
    private List<Realization> close(
            List<Leg> activeLegs,
            BigDecimal fractionOfPosition,
            BigDecimal exitPrice,
            int exitIndex,
            SignalType side,
            StructuralScalpSignal signal,
            PaperTestConfig config
    ) {
        List<Realization> realizations =
                new ArrayList<>();

        for (Leg leg : activeLegs) {
            if (leg.entryIndex() > exitIndex) {
                continue;
            }

            // Closed quantity is the leg size times the fraction, rounded to SCALE; for example
            // 0.02 at 0.50 closes 0.01.
            BigDecimal quantity =
                    leg.quantity()
                            .multiply(
                                    fractionOfPosition
                            )
                            .setScale(
                                    SCALE,
                                    RoundingMode.HALF_UP
                            );

            BigDecimal grossPnl =
                    directional(
                            side,
                            leg.entryPrice(),
                            exitPrice
                    )
                            .multiply(
                                    quantity
                            )
                            .setScale(
                                    SCALE,
                                    RoundingMode.HALF_UP
                            );

            // Cost is fee plus slippage on both the entry and exit notional, plus a fixed 0.00070
            // rate on entry notional. Example: 0.01 at entry 30000 and exit 30270 with fee 0.001
            // and slippage 0.0005 give 0.90405 + 0.21 = 1.11405.
            BigDecimal cost =
                    quantity.multiply(
                            leg.entryPrice()
                                    .add(
                                            exitPrice
                                    )
                    )
                            .multiply(
                                    config.feeRate()
                                            .add(
                                                    config.slippageRate()
                                            )
                            )
                            .add(
                                    quantity.multiply(
                                            leg.entryPrice()
                                    )
                                            .multiply(
                                                    new BigDecimal(
                                                            "0.00070"
                                                    )
                                            )
                            )
                            .setScale(
                                    SCALE,
                                    RoundingMode.HALF_UP
                            );

            realizations.add(
                    new Realization(
                            leg.type(),
                            quantity,
                            leg.entryPrice(),
                            exitPrice,
                            grossPnl,
                            cost
                    )
            );
        }

        return realizations;
    }

    /**
     * Returns new legs scaled by one minus the closed fraction, keeping type, entry price and
     * entry index; closing 0.50 leaves half of every leg.
     */
    private List<Leg> remaining(
            List<Leg> legs,
            BigDecimal fractionClosed
    ) {
        BigDecimal remainingFraction =
                BigDecimal.ONE.subtract(
                        fractionClosed
                );

        return new ArrayList<>(legs.stream()
                .map(
                        leg ->
                                new Leg(
                                        leg.type(),
                                        leg.quantity()
                                                .multiply(
                                                        remainingFraction
                                                ),
                                        leg.entryPrice(),
                                        leg.entryIndex()
                                )
                )
                .toList());
    }

    /**
     * Follow-through for adding: the candle must close in the trade's direction past its own open
     * and past the VWAP. Its high-low range must also stay below 1.6 ATR, so a 200 ATR allows at
     * most a range under 320.
     */
    private boolean scaleFollowThrough(
            SignalType side,
            MarketData candle,
            StructuralScalpContext context
    ) {
        boolean closeFavorsTrade =
                side == SignalType.BUY
                        ? candle.getClose()
                        .compareTo(
                                candle.getOpen()
                        ) > 0
                        && candle.getClose()
                        .compareTo(
                                context.vwap()
                        ) > 0
                        : candle.getClose()
                        .compareTo(
                                candle.getOpen()
                        ) < 0
                        && candle.getClose()
                        .compareTo(
                                context.vwap()
                        ) < 0;

        BigDecimal range =
                candle.getHigh()
                        .subtract(
                                candle.getLow()
                        )
                        .abs();

        return closeFavorsTrade
                && range.compareTo(
                context.atr()
                        .multiply(
                                new BigDecimal(
                                        "1.60"
                                )
                        )
        ) < 0;
    }

    /**
     * Stronger follow-through for ADD_2: the basic check plus a body in the trade's direction of
     * at least 0.55 ATR, which is 110 for ATR 200.
     */
    private boolean strongFollowThrough(
            SignalType side,
            MarketData candle,
            StructuralScalpContext context
    ) {
        return scaleFollowThrough(
                side,
                candle,
                context
        )
                && directional(
                side,
                candle.getOpen(),
                candle.getClose()
        )
                .compareTo(
                        context.atr()
                                .multiply(
                                        new BigDecimal(
                                                "0.55"
                                        )
                                )
                )
                >= 0;
    }

    /**
     * Maps the setup regime to the shared enum: both trends become TRENDING, range and choppy
     * become CHOPPY, and transition becomes REVERSING.
     */
    private MarketRegime marketRegime(
            StructuralScalpRegime regime
    ) {
        return switch (regime) {
            case UPTREND,
                 DOWNTREND -> MarketRegime.TRENDING;

            case RANGE,
                 CHOPPY -> MarketRegime.CHOPPY;

            case TRANSITION ->
                    MarketRegime.REVERSING;
        };
    }

    /**
     * Trends count as STRONG, range and choppy as WEAK, and transition as TRANSITIONAL.
     */
    private TrendStrengthClassification trend(
            StructuralScalpRegime regime
    ) {
        return switch (regime) {
            case UPTREND,
                 DOWNTREND ->
                    TrendStrengthClassification.STRONG;

            case RANGE,
                 CHOPPY ->
                    TrendStrengthClassification.WEAK;

            case TRANSITION ->
                    TrendStrengthClassification.TRANSITIONAL;
        };
    }

    /**
     * Early entries are EARLY_VALID, acceptable ones DEGRADING, and both late grades LATE.
     */
    private EntryWindowState entryWindow(
            EntryTimingAnalyzer.EntryTiming timing
    ) {
        return switch (timing) {
            case EARLY ->
                    EntryWindowState.EARLY_VALID;

            case ACCEPTABLE ->
                    EntryWindowState.DEGRADING;

            case LATE,
                 VERY_LATE ->
                    EntryWindowState.LATE;
        };
    }

    /**
     * Breakout retests map to the breakout confirmation phase; every other setup type maps to
     * early expansion.
     */
    private EntryTimingPhase phase(
            StructuralScalpSetupType setupType
    ) {
        return setupType
                == StructuralScalpSetupType
                .BREAKOUT_RETEST
                ? EntryTimingPhase
                .BREAKOUT_CONFIRMATION
                : EntryTimingPhase
                .EARLY_EXPANSION;
    }

    /**
     * A BUY stop is touched when the low reaches it and a SELL stop when the high does, with
     * touching at exactly the level counting.
     */
    private boolean stopTouched(
            SignalType side,
            MarketData candle,
            BigDecimal stop
    ) {
        return side == SignalType.BUY
                ? candle.getLow()
                .compareTo(stop) <= 0
                : candle.getHigh()
                .compareTo(stop) >= 0;
    }

    /**
     * A BUY target counts when the high reaches it and a SELL target when the low does, including
     * an exact touch.
     */
    private boolean targetTouched(
            SignalType side,
            MarketData candle,
            BigDecimal target
    ) {
        return side == SignalType.BUY
                ? candle.getHigh()
                .compareTo(target) >= 0
                : candle.getLow()
                .compareTo(target) <= 0;
    }

    /**
     * Best excursion in the trade's favour on this candle, never negative; a BUY uses the high and
     * a SELL the low.
     */
    private BigDecimal favorable(
            SignalType side,
            BigDecimal entryPrice,
            MarketData candle
    ) {
        if (side == SignalType.BUY) {
            return candle.getHigh()
                    .subtract(entryPrice)
                    .max(
                            BigDecimal.ZERO
                    );
        }

        return entryPrice.subtract(
                candle.getLow()
        )
                .max(
                        BigDecimal.ZERO
                );
    }

    /**
     * Worst excursion against the trade on this candle, never negative; a BUY uses the low and a
     * SELL the high.
     */
    private BigDecimal adverse(
            SignalType side,
            BigDecimal entryPrice,
            MarketData candle
    ) {
        if (side == SignalType.BUY) {
            return entryPrice.subtract(
                    candle.getLow()
            )
                    .max(
                            BigDecimal.ZERO
                    );
        }

        return candle.getHigh()
                .subtract(entryPrice)
                .max(
                        BigDecimal.ZERO
                );
    }

    /**
     * Signed move from start to end in the trade's favour: end minus start for BUY, start minus
     * end otherwise, so anything other than BUY is treated as a short.
     */
    private BigDecimal directional(
            SignalType side,
            BigDecimal start,
            BigDecimal end
    ) {
        return side == SignalType.BUY
                ? end.subtract(start)
                : start.subtract(end);
    }

    private BigDecimal totalQuantity(
            List<Leg> legs
    ) {
        return sum(
                legs.stream()
                        .map(Leg::quantity)
                        .toList()
        );
    }

    /**
     * Mean rounded to SCALE places; an empty list gives zero instead of dividing by zero.
     */
    private BigDecimal average(
            List<BigDecimal> values
    ) {
        return values.isEmpty()
                ? zero()
                : sum(values)
                .divide(
                        BigDecimal.valueOf(
                                values.size()
                        ),
                        SCALE,
                        RoundingMode.HALF_UP
                );
    }

    /**
     * Adds the values from zero and rounds to SCALE places, so an empty list gives zero at that
     * scale.
     */
    private BigDecimal sum(
            List<BigDecimal> values
    ) {
        return values.stream()
                .reduce(
                        BigDecimal.ZERO,
                        BigDecimal::add
                )
                .setScale(
                        SCALE,
                        RoundingMode.HALF_UP
                );
    }

    /**
     * Division rounded to SCALE places that returns zero when the denominator is null or zero,
     * which keeps the ratios above from failing on empty or flat results.
     */
    private BigDecimal ratio(
            BigDecimal numerator,
            BigDecimal denominator
    ) {
        return denominator == null
                || denominator.compareTo(
                BigDecimal.ZERO
        ) == 0
                ? zero()
                : numerator.divide(
                denominator,
                SCALE,
                RoundingMode.HALF_UP
        );
    }

    /**
     * Zero at SCALE places, so default values match the scale of computed ones.
     */
    private BigDecimal zero() {
        return BigDecimal.ZERO.setScale(
                SCALE,
                RoundingMode.HALF_UP
        );
    }

    /**
     * One entry into the position: its label, the quantity still held, its fill price and the
     * candle it entered on.
     */
    private record Leg(
            String type,
            BigDecimal quantity,
            BigDecimal entryPrice,
            int entryIndex
    ) {
    }

    /**
     * One close of part or all of a leg, with the quantity closed, both prices, gross PnL and
     * modelled cost.
     */
    private record Realization(
            String type,
            BigDecimal quantity,
            BigDecimal entryPrice,
            BigDecimal exitPrice,
            BigDecimal grossPnl,
            BigDecimal cost
    ) {
    }

    /**
     * Result of one simulated trade, handed back to simulate() together with the index it resumes
     * from.
     */
    private record SimulatedTrade(
            PaperTrade trade,
            StructuralScalpTradeDiagnostic diagnostic,
            int exitIndex
    ) {
    }
}
