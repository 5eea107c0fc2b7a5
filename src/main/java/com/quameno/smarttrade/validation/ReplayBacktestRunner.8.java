/*
 * Replays one paper trade over historical candles. From a chosen entry candle it moves a stop
 * through breakeven, ATR trailing and cost-based protection steps, takes partial exits, and ends
 * at the first stop, target, timeout, giveback or hold-limit exit. Slippage and fee helpers turn
 * raw prices into fills and costs, and the excursion helpers measure the best and worst moves over
 * the held candles. The result becomes a PaperTrade paired with its exit index, which can then be
 * mapped to a TradeRecord whose outcome follows the sign of net PnL. Prices are rounded to 4
 * decimal places and PnL and fees to 8.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.brain.context.EntryTimingPhase;
import com.quameno.smarttrade.brain.context.EntryWindowState;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketRegime;
import com.quameno.smarttrade.brain.context.TrendStrengthClassification;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class ReplayBacktestRunner {
    /**
     * The economic partial fires once the best favourable move reaches 2.25 times the executable
     * cost; with a cost of 10 points the trigger is 22.5 points.
     */
    private static final BigDecimal ECONOMIC_PARTIAL_TRIGGER_COST_MULTIPLE = new BigDecimal("2.25");
    /**
     * The giveback exit fires when the close-based gain has shrunk to 45% or less of the best
     * move; with a best move of 40 the close gain must be at most 18, while still above cost.
     */
    private static final BigDecimal GIVEBACK_EXIT_TRIGGER_RATIO = new BigDecimal("0.45");
    /**
     * The probe timeout exits when, after the timeout candle count, the best move is still below
     * 1.10 times the executable cost; with a cost of 10 that means below 11.
     */
    private static final BigDecimal PROBE_TIMEOUT_COST_MULTIPLE = new BigDecimal("1.10");

    /**
     * Runs the full simulation with no preselected candidate and the baseline exit policy, so only
     * the scenario's own partial, breakeven and trailing rules apply unless the scenario is a
     * top-1 candidate-selection run.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario
    ) {
        return simulateExit(tradeId, traceId, signal, context, riskDecision, plan, candles, entryIndex, config, scenario, null,
                ExitPolicyVariant.EXIT_BASELINE_CURRENT);
    }

    /**
     * Same as the full simulation but pins the exit policy to the baseline; a non-null candidate
     * switches executable cost to the candidate's cost percentage.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario,
            ExecutableCandidatePlan preselectedCandidate
    ) {
        return simulateExit(tradeId, traceId, signal, context, riskDecision, plan, candles, entryIndex, config, scenario, preselectedCandidate,
                ExitPolicyVariant.EXIT_BASELINE_CURRENT);
    }

    /*
     * Walks the candles from the entry until a stop, target, protection or timeout exit fires,
     * applying partial exits along the way, and builds the resulting paper trade.
     */
    private SimulatedExit simulateExit(
            int tradeId,
            String traceId,
            Signal signal,
            MarketContext context,
            RiskDecision riskDecision,
            ExecutableOrderPlan plan,
            List<MarketData> candles,
            int entryIndex,
            PaperTestConfig config,
            PaperTestScenario scenario,
            ExecutableCandidatePlan preselectedCandidate,
            ExitPolicyVariant exitPolicyVariant
    ) {
        // Entry fills at the entry candle's open, slipped against the trader, and every later
        // distance is measured from that slipped price.
        MarketData entryCandle = candles.get(entryIndex);
        BigDecimal quantity = plan.getNormalizedQty();
        BigDecimal entryPrice = slippedEntry(entryCandle.getOpen(), signal.getSignalType(), config.slippageRate());
        BigDecimal stopLoss = riskDecision.getAdjustedStopLoss();
        BigDecimal takeProfit = riskDecision.getAdjustedTakeProfit();
        // The hold window is clamped to the last candle. With 100 candles, entry 95 and a hold of
        // 10, it ends at index 99. If nothing fires, the trade closes at that candle's close as
        // MAX_HOLD.
        int lastExitIndex = Math.min(candles.size() - 1, entryIndex + config.maxHoldCandles());
        int exitIndex = lastExitIndex;
        BigDecimal rawExitPrice = candles.get(lastExitIndex).getClose();
        String exitReason = "MAX_HOLD";
        BigDecimal effectiveStop = stopLoss;
        BigDecimal remainingQuantity = quantity;
        // These accumulators collect PnL, fees and fill value across all partial fills plus the
        // final fill, so the totals cover the full quantity.
        BigDecimal realizedGrossPnl = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal realizedFees = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        BigDecimal weightedExitValue = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        boolean partialTaken = false;
        boolean breakevenArmed = false;
        String protectedExitReason = null;
        // The 0.0001 floor keeps the RR partial trigger positive even when the stop equals the
        // entry.
        BigDecimal riskDistance = entryPrice.subtract(stopLoss).abs().max(new BigDecimal("0.0001"));
        // Round-trip fee expressed in price points. Entry 100 with fee rate 0.001 gives 0.2.
        BigDecimal costPoints = entryPrice.multiply(config.feeRate()).multiply(new BigDecimal("2"))
                .setScale(8, RoundingMode.HALF_UP);
        // With a candidate, cost is the candidate's total cost percentage times entry, so 100 at
        // 0.003 gives 0.3. Without one it falls back to the fee-only cost.
        BigDecimal executableCostPoints = preselectedCandidate == null
                ? costPoints
                : entryPrice.multiply(preselectedCandidate.getTotalEstimatedCostPct()).setScale(8, RoundingMode.HALF_UP);
        boolean executableScalpProtection = preselectedCandidate != null
                && isScalpExecutableExpansionScenario(scenario);
        ExitPolicyVariant exitVariant = exitPolicyVariant == null ? ExitPolicyVariant.EXIT_BASELINE_CURRENT : exitPolicyVariant;
        boolean noPartial = exitVariant == ExitPolicyVariant.EXIT_NO_PARTIAL
                || exitVariant == ExitPolicyVariant.EXIT_GIVEBACK_ONLY;
        boolean givebackOnly = exitVariant == ExitPolicyVariant.EXIT_GIVEBACK_ONLY;
        boolean delayedProfitLock = exitVariant == ExitPolicyVariant.EXIT_DELAYED_PROFIT_LOCK;
        int timeoutCandles = exitVariant == ExitPolicyVariant.EXIT_LONGER_TIMEOUT_5M ? 6 : 3;
        // Economic protection, partials, probe timeout and giveback run only in candidate-backed
        // scalp scenarios or top-1 selection scenarios.
        boolean economicExitProtection = executableScalpProtection
                || isCandidateSelectionTop1Simulated(scenario);
        // Entry 100 with cost 0.2 gives a net-breakeven trigger of 0.35 and a minimum-profit
        // trigger of 0.5.
        BigDecimal netBreakevenTrigger = executableCostPoints.add(entryPrice.multiply(new BigDecimal("0.0015")));
        BigDecimal minimumProfitTrigger = executableCostPoints.add(entryPrice.multiply(new BigDecimal("0.0030")));
        ProfitLockAfterCost profitLockAfterCost = new ProfitLockAfterCost();
        BigDecimal atrPoints = context == null ? BigDecimal.ZERO : value(context.getAtrPoints());
        BigDecimal maxFavorableMove = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        boolean economicPartialTaken = false;
        // The loop starts on the entry candle itself. Each candle applies the partial, breakeven
        // and trailing steps before the stop and target checks, so a stop moved here can hit on
        // the same candle. The protection steps run after those checks and only act from the next
        // candle on.
        for (int i = entryIndex; i <= lastExitIndex; i++) {
            MarketData candle = candles.get(i);
            // The favourable move uses the high for BUY and the low for SELL. It can be negative,
            // but maxFavorableMove never drops below zero.
            BigDecimal favorableMove = signal.getSignalType() == SignalType.BUY
                    ? candle.getHigh().subtract(entryPrice)
                    : entryPrice.subtract(candle.getLow());
            maxFavorableMove = maxFavorableMove.max(favorableMove.max(BigDecimal.ZERO));
            // The RR partial happens once: half the remaining quantity fills at the exact RR
            // price, not at a candle price. Entry 100, stop 98 and RR 1.5 give a raw partial exit
            // at 103.
            if (!noPartial && !partialTaken
                    && scenario != null
                    && scenario.partialTakeProfitRr() != null
                    && favorableMove.compareTo(riskDistance.multiply(scenario.partialTakeProfitRr())) >= 0) {
                BigDecimal partialQuantity = remainingQuantity.multiply(new BigDecimal("0.50"))
                        .setScale(8, RoundingMode.HALF_UP);
                if (partialQuantity.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal partialRawExit = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(riskDistance.multiply(scenario.partialTakeProfitRr()))
                            : entryPrice.subtract(riskDistance.multiply(scenario.partialTakeProfitRr()));
                    BigDecimal partialExit = slippedExit(partialRawExit, signal.getSignalType(), config.slippageRate());
                    realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), partialQuantity, entryPrice, partialExit));
                    realizedFees = realizedFees.add(fees(partialQuantity, entryPrice, partialExit, config.feeRate()));
                    weightedExitValue = weightedExitValue.add(partialQuantity.multiply(partialExit));
                    remainingQuantity = remainingQuantity.subtract(partialQuantity).max(BigDecimal.ZERO);
                    partialTaken = true;
                    exitReason = "PARTIAL_RR_" + scenario.partialTakeProfitRr();
                }
            }
            // Breakeven compares against fee-only cost, not executable cost. It moves the stop to
            // entry once, replacing whatever stop was set before.
            if (!breakevenArmed
                    && scenario != null
                    && scenario.breakevenCostMultiple() != null
                    && favorableMove.compareTo(costPoints.multiply(scenario.breakevenCostMultiple())) >= 0) {
                effectiveStop = entryPrice;
                breakevenArmed = true;
            }
            if (scenario != null
                    && scenario.trailingAtrMultiplier() != null
                    && atrPoints.compareTo(BigDecimal.ZERO) > 0) {
                // The trail distance is at least the round-trip cost. The stop only ratchets in
                // the trade's favour because of max for BUY and min for SELL.
                BigDecimal trailingDistance = atrPoints.multiply(scenario.trailingAtrMultiplier()).max(costPoints);
                if (favorableMove.compareTo(trailingDistance) >= 0) {
                    BigDecimal trailStop = signal.getSignalType() == SignalType.BUY
                            ? candle.getHigh().subtract(trailingDistance)
                            : candle.getLow().add(trailingDistance);
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(trailStop)
                            : effectiveStop.min(trailStop);
                }
            }
            // The stop is tested before the target, so a candle touching both exits at the stop.
            // The reason is the last protection label if one was set, BREAKEVEN if the stop sits
            // exactly at entry, otherwise STOP_LOSS.
            if (signal.getSignalType() == SignalType.BUY) {
                if (candle.getLow().compareTo(effectiveStop) <= 0) {
                    exitIndex = i;
                    rawExitPrice = effectiveStop;
                    exitReason = protectedExitReason != null
                            ? protectedExitReason
                            : (breakevenArmed && effectiveStop.compareTo(entryPrice) == 0 ? "BREAKEVEN" : "STOP_LOSS");
                    break;
                }
                if (candle.getHigh().compareTo(takeProfit) >= 0) {
                    exitIndex = i;
                    rawExitPrice = takeProfit;
                    exitReason = "TAKE_PROFIT";
                    break;
                }
            } else {
                if (candle.getHigh().compareTo(effectiveStop) >= 0) {
                    exitIndex = i;
                    rawExitPrice = effectiveStop;
                    exitReason = protectedExitReason != null
                            ? protectedExitReason
                            : (breakevenArmed && effectiveStop.compareTo(entryPrice) == 0 ? "BREAKEVEN" : "STOP_LOSS");
                    break;
                }
                if (candle.getLow().compareTo(takeProfit) <= 0) {
                    exitIndex = i;
                    rawExitPrice = takeProfit;
                    exitReason = "TAKE_PROFIT";
                    break;
                }
            }
            // The previous candle is passed to the profit lock, with null on the entry candle. The
            // lock's returned stop replaces effectiveStop outright, and its label is kept for a
            // later stop exit.
            if (economicExitProtection) {
                // The delayed variant waits until the favourable move reaches 3 times executable
                // cost; with a cost of 0.3 that means 0.9.
                if (!givebackOnly && (!delayedProfitLock || favorableMove.compareTo(executableCostPoints.multiply(new BigDecimal("3.00"))) >= 0)) {
                    ProfitLockAfterCost.Protection protection = signal.getSignalType() == SignalType.BUY
                            ? profitLockAfterCost.updateBuy(entryPrice, effectiveStop, favorableMove, executableCostPoints, i > entryIndex ? candles.get(i - 1) : null, context)
                            : profitLockAfterCost.updateSell(entryPrice, effectiveStop, favorableMove, executableCostPoints, i > entryIndex ? candles.get(i - 1) : null, context);
                    effectiveStop = protection.effectiveStop();
                    if (protection.exitReason() != null) {
                        protectedExitReason = protection.exitReason();
                    }
                }
                // Once the move reaches the net-breakeven trigger, the stop is pulled to entry
                // plus or minus cost. It never loosens an already tighter stop.
                if (!givebackOnly && executableScalpProtection && favorableMove.compareTo(netBreakevenTrigger) >= 0) {
                    BigDecimal protectedNetBreakevenStop = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(executableCostPoints)
                            : entryPrice.subtract(executableCostPoints);
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(protectedNetBreakevenStop)
                            : effectiveStop.min(protectedNetBreakevenStop);
                    protectedExitReason = "NET_BREAKEVEN_PROTECTION";
                }
                // Runs only for non-BUY signals, pushing the stop below entry by cost plus 0.15%
                // of entry. Entry 100 with cost 0.3 puts it at 99.55.
                if (!givebackOnly && executableScalpProtection && signal.getSignalType() != SignalType.BUY
                        && favorableMove.compareTo(minimumProfitTrigger) >= 0) {
                    BigDecimal protectedProfitStop = signal.getSignalType() == SignalType.BUY
                            ? entryPrice.add(executableCostPoints).add(entryPrice.multiply(new BigDecimal("0.0015")))
                            : entryPrice.subtract(executableCostPoints).subtract(entryPrice.multiply(new BigDecimal("0.0015")));
                    effectiveStop = signal.getSignalType() == SignalType.BUY
                            ? effectiveStop.max(protectedProfitStop)
                            : effectiveStop.min(protectedProfitStop);
                    protectedExitReason = "MIN_PROFIT_PROTECTION";
                }
            }

            if (economicExitProtection) {
                // Close-based gain is used for the economic partial and the giveback test, while
                // the triggers use the high/low-based best move.
                BigDecimal closeFavorableMove = signal.getSignalType() == SignalType.BUY
                        ? candle.getClose().subtract(entryPrice)
                        : entryPrice.subtract(candle.getClose());
                BigDecimal partialTrigger = executableCostPoints.multiply(ECONOMIC_PARTIAL_TRIGGER_COST_MULTIPLE);
                // The economic partial takes half of whatever is left, once. After an RR partial
                // leaves 0.5 of 1, it takes 0.25, filled at the slipped close.
                if (!noPartial && !givebackOnly && !economicPartialTaken
                        && remainingQuantity.compareTo(BigDecimal.ZERO) > 0
                        && maxFavorableMove.compareTo(partialTrigger) >= 0
                        && closeFavorableMove.compareTo(executableCostPoints) > 0) {
                    BigDecimal partialQuantity = remainingQuantity.multiply(new BigDecimal("0.50"))
                            .setScale(8, RoundingMode.HALF_UP);
                    if (partialQuantity.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal partialExit = slippedExit(candle.getClose(), signal.getSignalType(), config.slippageRate());
                        realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), partialQuantity, entryPrice, partialExit));
                        realizedFees = realizedFees.add(fees(partialQuantity, entryPrice, partialExit, config.feeRate()));
                        weightedExitValue = weightedExitValue.add(partialQuantity.multiply(partialExit));
                        remainingQuantity = remainingQuantity.subtract(partialQuantity).max(BigDecimal.ZERO);
                        economicPartialTaken = true;
                        exitReason = "ECONOMIC_PARTIAL_AFTER_COST";
                    }
                }

                // i minus entryIndex of 3 is the fourth candle counting the entry. A trade whose
                // best move never covered 1.10 times cost closes at that close.
                if (!givebackOnly && i - entryIndex >= timeoutCandles
                        && maxFavorableMove.compareTo(executableCostPoints.multiply(PROBE_TIMEOUT_COST_MULTIPLE)) < 0) {
                    exitIndex = i;
                    rawExitPrice = candle.getClose();
                    exitReason = "PROBE_TIMEOUT_NO_FOLLOW_THROUGH";
                    break;
                }

                // The giveback exit also runs in the giveback-only variant. It needs the close
                // still above cost; a best move of 40 with a close gain of 15 exits, and one of 20
                // does not.
                if (maxFavorableMove.compareTo(partialTrigger) >= 0
                        && closeFavorableMove.compareTo(executableCostPoints) > 0
                        && closeFavorableMove.compareTo(maxFavorableMove.multiply(GIVEBACK_EXIT_TRIGGER_RATIO)) <= 0) {
                    exitIndex = i;
                    rawExitPrice = candle.getClose();
                    exitReason = "MFE_GIVEBACK_PROFIT_LOCK";
                    break;
                }
            }
        }

        // Only the quantity still open fills at the final price; partial fills were already booked
        // at their own prices.
        BigDecimal exitPrice = slippedExit(rawExitPrice, signal.getSignalType(), config.slippageRate());
        if (remainingQuantity.compareTo(BigDecimal.ZERO) > 0) {
            realizedGrossPnl = realizedGrossPnl.add(grossPnl(signal.getSignalType(), remainingQuantity, entryPrice, exitPrice));
            realizedFees = realizedFees.add(fees(remainingQuantity, entryPrice, exitPrice, config.feeRate()));
            weightedExitValue = weightedExitValue.add(remainingQuantity.multiply(exitPrice));
        }
        BigDecimal grossPnl = realizedGrossPnl.setScale(8, RoundingMode.HALF_UP);
        BigDecimal fees = realizedFees.setScale(8, RoundingMode.HALF_UP);
        // After any partial, the reported exit price is the quantity-weighted average of all
        // fills. For example, 0.5 at 103 and 0.5 at 100 give 101.5. The reason gains a suffix
        // telling a hold-limit close from an earlier exit.
        if (quantity.compareTo(BigDecimal.ZERO) > 0 && (partialTaken || economicPartialTaken)) {
            exitPrice = weightedExitValue.divide(quantity, 8, RoundingMode.HALF_UP).setScale(4, RoundingMode.HALF_UP);
            exitReason = exitReason + "+FINAL_" + (exitIndex == lastExitIndex ? "MAX_HOLD" : "EXIT");
        }
        BigDecimal netPnl = grossPnl.subtract(fees).setScale(8, RoundingMode.HALF_UP);
        MarketData exitCandle = candles.get(exitIndex);
        // Both excursions span the entry through exit candles inclusive, so they can differ from
        // maxFavorableMove when the loop broke early.
        BigDecimal favorableExcursion = favorableExcursion(signal.getSignalType(), entryPrice, candles, entryIndex, exitIndex);
        BigDecimal adverseExcursion = adverseExcursion(signal.getSignalType(), entryPrice, candles, entryIndex, exitIndex);
        // Gross and net PnL are each passed twice. The compression flag is set when candle
        // compression is below 0.70. The held count is at least 1, and the second index is
        // entryIndex minus 1, floored at 0.
        PaperTrade trade = new PaperTrade(
                tradeId,
                traceId,
                signal.getSignalType(),
                signal.getStrength(),
                entryCandle.getTimestamp(),
                exitCandle.getTimestamp(),
                quantity,
                entryPrice,
                exitPrice,
                effectiveStop,
                takeProfit,
                grossPnl,
                fees,
                netPnl,
                grossPnl,
                netPnl,
                feeRatio(fees, grossPnl),
                BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP),
                favorableExcursion,
                adverseExcursion,
                context == null || context.getEntryWindowState() == null ? "UNKNOWN" : context.getEntryWindowState().name(),
                context == null ? MarketRegime.UNKNOWN : context.getMarketRegime(),
                context == null ? TrendStrengthClassification.DEAD : context.getTrendClassification(),
                context == null ? EntryWindowState.NONE : context.getEntryWindowState(),
                context != null && context.getCandleCompression() != null
                        && context.getCandleCompression().compareTo(new BigDecimal("0.70")) < 0,
                Math.max(1L, exitIndex - entryIndex + 1L),
                Math.max(0, entryIndex - 1),
                context == null || context.getEntryTimingDiagnostics() == null
                        ? EntryTimingPhase.NO_SETUP
                        : context.getEntryTimingDiagnostics().getEntryTimingPhase(),
                context == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                        : value(context.getCostCoverageRatio()),
                context == null ? BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP)
                        : value(context.getEstimatedTradingCost()),
                exitReason,
                plan
        );
        return new SimulatedExit(trade, exitIndex);
    }

    /**
     * A positive net PnL is a WIN, a negative one a LOSS, and exactly zero is BREAKEVEN. The
     * record is stamped with the exit time, carries zero interest, and takes its risk amount from
     * the risk decision.
     */
    private TradeRecord toTradeRecord(PaperTrade trade, RiskDecision riskDecision) {
        TradeOutcome outcome = trade.netPnl().compareTo(BigDecimal.ZERO) > 0
                ? TradeOutcome.WIN
                : trade.netPnl().compareTo(BigDecimal.ZERO) < 0
                ? TradeOutcome.LOSS
                : TradeOutcome.BREAKEVEN;
        return TradeRecord.builder()
                .timestamp(trade.exitTime())
                .signalType(trade.side())
                .entryPrice(trade.entryPrice())
                .stopLoss(trade.stopLoss())
                .takeProfit(trade.takeProfit())
                .positionSize(trade.quantity())
                .riskAmount(riskDecision.getRiskAmount())
                .realizedPnl(trade.grossPnl())
                .fees(trade.fees())
                .interest(BigDecimal.ZERO)
                .netRealizedPnl(trade.netPnl())
                .outcome(outcome)
                .build();
    }

    /**
     * Entry slippage always worsens the fill. Price 100 with rate 0.0005 fills at 100.05 for BUY
     * and 99.95 for SELL.
     */
    private BigDecimal slippedEntry(BigDecimal price, SignalType side, BigDecimal slippageRate) {
        return side == SignalType.BUY
                ? price.multiply(BigDecimal.ONE.add(slippageRate)).setScale(4, RoundingMode.HALF_UP)
                : price.multiply(BigDecimal.ONE.subtract(slippageRate)).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Exit slippage is the reverse of entry: a BUY sells lower and a SELL buys back higher, so 100
     * becomes 99.95 or 100.05.
     */
    private BigDecimal slippedExit(BigDecimal price, SignalType side, BigDecimal slippageRate) {
        return side == SignalType.BUY
                ? price.multiply(BigDecimal.ONE.subtract(slippageRate)).setScale(4, RoundingMode.HALF_UP)
                : price.multiply(BigDecimal.ONE.add(slippageRate)).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * The sign follows the side, so a SELL gains when the exit is below the entry.
     */
    private BigDecimal grossPnl(SignalType side, BigDecimal quantity, BigDecimal entryPrice, BigDecimal exitPrice) {
        BigDecimal priceDiff = side == SignalType.BUY
                ? exitPrice.subtract(entryPrice)
                : entryPrice.subtract(exitPrice);
        return priceDiff.multiply(quantity).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Fees are charged on both legs' notional. Quantity 2, entry 100, exit 101 at rate 0.001 gives
     * (200 + 202) × 0.001 = 0.402.
     */
    private BigDecimal fees(BigDecimal quantity, BigDecimal entryPrice, BigDecimal exitPrice, BigDecimal feeRate) {
        return quantity.multiply(entryPrice).abs().add(quantity.multiply(exitPrice).abs())
                .multiply(feeRate).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Starts from zero, so a trade that never moved favourably reports 0 rather than a negative
     * value.
     */
    private BigDecimal favorableExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        BigDecimal best = BigDecimal.ZERO;
        for (int i = entryIndex; i <= exitIndex; i++) {
            MarketData candle = candles.get(i);
            BigDecimal move = side == SignalType.BUY
                    ? candle.getHigh().subtract(entryPrice)
                    : entryPrice.subtract(candle.getLow());
            best = best.max(move);
        }
        return best.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Mirror of the favourable excursion: the worst move against entry, floored at zero.
     */
    private BigDecimal adverseExcursion(SignalType side, BigDecimal entryPrice, List<MarketData> candles, int entryIndex, int exitIndex) {
        BigDecimal worst = BigDecimal.ZERO;
        for (int i = entryIndex; i <= exitIndex; i++) {
            MarketData candle = candles.get(i);
            BigDecimal move = side == SignalType.BUY
                    ? entryPrice.subtract(candle.getLow())
                    : candle.getHigh().subtract(entryPrice);
            worst = worst.max(move);
        }
        return worst.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A zero or null gross PnL yields 0 instead of dividing. Fees 0.4 over gross 2 give 0.2, and a
     * gross loss uses its absolute value.
     */
    private BigDecimal feeRatio(BigDecimal fees, BigDecimal grossPnl) {
        BigDecimal denominator = grossPnl == null ? BigDecimal.ZERO : grossPnl.abs();
        if (denominator.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return fees.divide(denominator, 8, RoundingMode.HALF_UP);
    }

    /**
     * Null becomes zero and negatives are clamped to zero.
     */
    private BigDecimal nonNegative(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }

    /**
     * Null becomes zero at scale 0, while other values keep their own scale.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The two-argument constructor leaves riskDecision null.
     */
    private record SimulatedExit(PaperTrade trade, int exitIndex, RiskDecision riskDecision) {
        private SimulatedExit(PaperTrade trade, int exitIndex) {
            this(trade, exitIndex, null);
        }
    }
}
