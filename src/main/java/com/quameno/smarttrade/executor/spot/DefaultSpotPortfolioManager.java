/*
 * Keeps one trading symbol's spot and margin position as a snapshot object held in an atomic
 * reference, and computes balances, net base, average entry prices, unrealized profit and a
 * position label. Every update path ends in rebuild: exchange data comes in directly, a local fill
 * is first applied to the stored balances and then replayed as a synthetic trade, and a
 * mark-to-market replays the last execution at a new price. Each rebuild reads the previous
 * snapshot to carry over cost basis and risk levels, then publishes the new snapshot with a plain
 * set. Dust positions too small to trade are zeroed out of the exposure, but only when they carry
 * no margin exposure.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DefaultSpotPortfolioManager implements SpotPortfolioManager {

    /**
     * Resolved once in the constructor; supplies the symbol and asset names written into every
     * snapshot and used by the dust checks.
     */
    private final SymbolSpec symbolSpec;
    /**
     * Holds the latest published snapshot, so readers always see a complete one; updates read then
     * set without compare-and-set, so concurrent writers can overwrite each other.
     */
    private final AtomicReference<SpotPortfolioSnapshot> snapshotRef;

    public DefaultSpotPortfolioManager(String symbol) {
        this.symbolSpec = SymbolResolver.resolve(symbol);
        // Starts flat with zero balances, so the first rebuild has a previous exposure to fall
        // back on.
        this.snapshotRef = new AtomicReference<>(emptySnapshot(symbolSpec));
    }

    @Override
    public SpotPortfolioSnapshot currentSnapshot() {
        return snapshotRef.get();
    }

    @Override
    public SpotPortfolioSnapshot rebuild(AccountSnapshot snapshot,
                                         List<OrderResponse> openOrders,
                                         List<OrderResponse> recentTrades,
                                         BigDecimal currentPrice) {
        SpotPortfolioSnapshot previous = snapshotRef.get();
        // Trades are sorted oldest first so the cost-basis replay and the last-execution pick
        // below follow execution order.
        List<OrderResponse> canonicalTrades = orderedTrades(recentTrades);

        // A null account snapshot makes every balance zero, which leads to a flat FLAT_CLEAN
        // result unless previous cost basis is carried.
        BigDecimal baseFree = value(snapshot == null ? null : snapshot.getBaseFree());
        BigDecimal baseLocked = value(snapshot == null ? null : snapshot.getBaseLocked());
        BigDecimal baseBorrowed = value(snapshot == null ? null : snapshot.getBaseBorrowed());
        BigDecimal baseInterest = value(snapshot == null ? null : snapshot.getBaseInterest());
        BigDecimal quoteFree = value(snapshot == null ? null : snapshot.getQuoteFree());
        BigDecimal quoteLocked = value(snapshot == null ? null : snapshot.getQuoteLocked());
        BigDecimal quoteBorrowed = value(snapshot == null ? null : snapshot.getQuoteBorrowed());
        BigDecimal quoteInterest = value(snapshot == null ? null : snapshot.getQuoteInterest());

        BigDecimal totalBase = baseFree.add(baseLocked);
        BigDecimal grossLongBase = totalBase;
        BigDecimal grossShortBase = baseBorrowed.add(baseInterest);
        // Net is holdings minus base liabilities, e.g. free 1, locked 0.5, borrowed 0.2, interest
        // 0.01 gives 1.29.
        BigDecimal netBase = grossLongBase.subtract(grossShortBase);
        BigDecimal avgEntryPrice = inferAverageLongEntry(previous.getExposure(), canonicalTrades, totalBase);
        // The short replay is given the absolute net size, so it runs for both long and short
        // nets.
        BigDecimal avgShortEntryPrice = inferAverageShortEntry(previous.getExposure(), canonicalTrades, netBase.abs());
        BigDecimal pnl = calculateUnrealizedPnl(currentPrice, netBase, avgEntryPrice, avgShortEntryPrice, baseInterest, quoteInterest);
        // With no trades to replay, the previous snapshot's label is kept, or
        // BEST_EFFORT_NO_HISTORY when it has none; any trade switches to CANONICAL_TRADE_REPLAY.
        String costBasisSource = canonicalTrades.isEmpty()
                ? previous.getExposure() != null && previous.getExposure().getCostBasisSource() != null
                ? previous.getExposure().getCostBasisSource()
                : "BEST_EFFORT_NO_HISTORY"
                : "CANONICAL_TRADE_REPLAY";
        String costBasisTruth = canonicalTrades.isEmpty() ? "BEST_EFFORT" : "EXCHANGE_CONFIRMED";
        // Liabilities count as confirmed only when the account source name begins with the
        // exchange prefix checked here; local sources such as LOCAL_SPOT are labelled
        // reconstructed.
        String liabilityState = snapshot != null && snapshot.getSource() != null && snapshot.getSource().startsWith("BYBIT")
                ? "EXCHANGE_CONFIRMED"
                : "RECONSTRUCTED_BEST_EFFORT";
        // Quote liabilities include accrued interest, so interest alone can mark a position as
        // borrowing.
        String positionType = describePositionType(grossLongBase, grossShortBase, quoteBorrowed.add(quoteInterest));

        SpotExposure exposure = SpotExposure.builder()
                .symbol(symbolSpec.getSymbol())
                .baseAsset(symbolSpec.getBaseAsset())
                .quoteAsset(symbolSpec.getQuoteAsset())
                .baseFree(baseFree)
                .baseLocked(baseLocked)
                .baseBorrowed(baseBorrowed)
                .baseInterest(baseInterest)
                .quoteFree(quoteFree)
                .quoteLocked(quoteLocked)
                .quoteBorrowed(quoteBorrowed)
                .quoteInterest(quoteInterest)
                .grossLongBase(grossLongBase)
                .grossShortBase(grossShortBase)
                .avgEntryPrice(avgEntryPrice)
                .avgShortEntryPrice(avgShortEntryPrice)
                .currentPrice(value(currentPrice))
                .unrealizedPnl(pnl)
                .costBasisSource(costBasisSource)
                .liabilityState(liabilityState)
                .costBasisTruth(costBasisTruth)
                .positionType(positionType)
                .inMarket(netBase.compareTo(BigDecimal.ZERO) != 0)
                .build();

        List<String> notes = new ArrayList<>();
        notes.add("spot exposure rebuilt from balances and executions");
        // Dust cleanup zeroes the gross legs, entry prices and profit but keeps the raw balances,
        // so a later rebuild still sees the residue. It is skipped whenever margin borrowing gives
        // the position a direction.
        if (isIgnorableDust(exposure.netBase().abs(), currentPrice) && !hasDirectionalMarginExposure(exposure)) {
            exposure = exposure.toBuilder()
                    .grossLongBase(BigDecimal.ZERO)
                    .grossShortBase(BigDecimal.ZERO)
                    .avgEntryPrice(BigDecimal.ZERO)
                    .avgShortEntryPrice(BigDecimal.ZERO)
                    .unrealizedPnl(BigDecimal.ZERO)
                    .positionType("DUST_CLEANED")
                    .inMarket(false)
                    .build();
            notes.add("spot dust normalized out of tradable exposure");
        }

        // The newest trade after sorting becomes the last execution; with no trades, the previous
        // one is kept so markToMarket can still replay it.
        OrderResponse lastExecution = canonicalTrades.isEmpty()
                ? previous.getLastExecution()
                : canonicalTrades.get(canonicalTrades.size() - 1);

        SpotPortfolioSnapshot updated = SpotPortfolioSnapshot.builder()
                .exposure(exposure)
                .openOrdersCount(openOrders == null ? 0 : openOrders.size())
                .lastExecution(lastExecution)
                .stopLoss(exposure.isInMarket() ? value(previous.getStopLoss()) : BigDecimal.ZERO)
                .takeProfit(exposure.isInMarket() ? value(previous.getTakeProfit()) : BigDecimal.ZERO)
                .stopOrderId(exposure.isInMarket() ? previous.getStopOrderId() : null)
                .takeProfitOrderId(exposure.isInMarket() ? previous.getTakeProfitOrderId() : null)
                .notes(List.copyOf(notes))
                .build();
        snapshotRef.set(updated);
        return updated;
    }

    /**
     * Reports margin exposure when base holdings above the fixed threshold are paired with any
     * quote liability, or when base liabilities exceed that threshold; a null exposure has none.
     */
    private boolean hasDirectionalMarginExposure(SpotExposure exposure) {
        if (exposure == null) {
            return false;
        }

        BigDecimal baseDust = new BigDecimal("0.000001");
        boolean marginLong = value(exposure.totalBase()).compareTo(baseDust) > 0
                && value(exposure.totalQuoteLiabilities()).compareTo(BigDecimal.ZERO) > 0;
        boolean marginShort = value(exposure.totalBaseLiabilities()).compareTo(baseDust) > 0;
        return marginLong || marginShort;
    }

    /**
     * Applies a fill to the stored balances without waiting for exchange data, then replays it
     * through rebuild. The previous snapshot must already hold an exposure, which emptySnapshot
     * guarantees from construction onward.
     */
    @Override
    public SpotPortfolioSnapshot applyExecution(SignalType side,
                                                BigDecimal quantity,
                                                BigDecimal executionPrice,
                                                BigDecimal currentPrice,
                                                boolean marginActive) {
        SpotPortfolioSnapshot previous = snapshotRef.get();
        SpotExposure exposure = previous.getExposure();

        BigDecimal baseFree = value(exposure.getBaseFree());
        BigDecimal quoteFree = value(exposure.getQuoteFree());
        BigDecimal baseBorrowed = value(exposure.getBaseBorrowed());
        BigDecimal baseInterest = value(exposure.getBaseInterest());
        BigDecimal quoteBorrowed = value(exposure.getQuoteBorrowed());
        BigDecimal quoteInterest = value(exposure.getQuoteInterest());
        BigDecimal totalBase = exposure.totalBase();
        BigDecimal avgEntry = value(exposure.getAvgEntryPrice());
        BigDecimal avgShortEntry = value(exposure.getAvgShortEntryPrice());
        BigDecimal netBase = exposure.netBase();

        if (side == SignalType.BUY) {
            BigDecimal remainingQty = quantity;
            BigDecimal coverQty = BigDecimal.ZERO;
            // A buy first covers any open short. For example, net -3 and a buy of 5 covers 3 and
            // cuts base borrowed by 3 (never below zero), leaving 2 to add as holdings.
            if (netBase.compareTo(BigDecimal.ZERO) < 0) {
                BigDecimal shortAbs = netBase.abs();
                coverQty = remainingQty.min(shortAbs);
                if (coverQty.compareTo(BigDecimal.ZERO) > 0) {
                    baseBorrowed = baseBorrowed.subtract(coverQty).max(BigDecimal.ZERO);
                    remainingQty = remainingQty.subtract(coverQty);
                }
            }

            // BUY consumes QUOTE (not base).
            // Cost = quantity * executionPrice; quoteFree decreases, base increases when applicable.
            BigDecimal totalCost = quantity.multiply(executionPrice);
            if (totalCost.compareTo(BigDecimal.ZERO) > 0) {
                // With margin active and too little free quote, the shortfall is borrowed and free
                // quote drops to zero: free 100 and cost 150 borrow 50. Without margin, free quote
                // is floored at zero and the shortfall is not recorded anywhere.
                if (marginActive && quoteFree.compareTo(totalCost) < 0) {
                    BigDecimal borrowNeeded = totalCost.subtract(quoteFree).max(BigDecimal.ZERO);
                    quoteBorrowed = quoteBorrowed.add(borrowNeeded);
                    quoteFree = BigDecimal.ZERO;
                } else {
                    quoteFree = quoteFree.subtract(totalCost).max(BigDecimal.ZERO);
                }
            }

            // Only the part left after covering becomes new base holdings; a buy that only covers
            // a short adds no base.
            if (remainingQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal newTotalBase = totalBase.add(remainingQty);
                BigDecimal costBefore = totalBase.multiply(avgEntry);
                BigDecimal costAfter = costBefore.add(remainingQty.multiply(executionPrice));
                avgEntry = newTotalBase.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ZERO
                        : costAfter.divide(newTotalBase, 8, RoundingMode.HALF_UP);
                baseFree = baseFree.add(remainingQty);
            }
        } else if (side == SignalType.SELL) {
            BigDecimal remainingQty = quantity;
            // A sell draws on holdings first, up to the total of free plus locked base, but only
            // the free balance is reduced and it is floored at zero. Fully selling out resets the
            // entry to zero.
            if (totalBase.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal sellFromHoldings = remainingQty.min(totalBase);
                if (sellFromHoldings.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal remaining = totalBase.subtract(sellFromHoldings).max(BigDecimal.ZERO);
                    baseFree = baseFree.subtract(sellFromHoldings).max(BigDecimal.ZERO);
                    remainingQty = remainingQty.subtract(sellFromHoldings);
                    if (remaining.compareTo(BigDecimal.ZERO) == 0) {
                        avgEntry = BigDecimal.ZERO;
                    }
                }
            }
            // Quantity beyond holdings opens or extends a short through base borrowing only when
            // margin is active; otherwise the excess is not recorded in the base balances.
            if (remainingQty.compareTo(BigDecimal.ZERO) > 0 && marginActive) {
                BigDecimal shortBefore = netBase.negate().max(BigDecimal.ZERO);
                avgShortEntry = shortBefore.multiply(avgShortEntry)
                        .add(remainingQty.multiply(executionPrice))
                        .divide(shortBefore.add(remainingQty), 8, RoundingMode.HALF_UP);
                baseBorrowed = baseBorrowed.add(remainingQty);
            }

            // SELL credits QUOTE.
            BigDecimal proceeds = quantity.multiply(executionPrice);
            if (proceeds.compareTo(BigDecimal.ZERO) > 0) {
                quoteFree = quoteFree.add(proceeds);
            }
        }

        // The local fill is replayed through rebuild as a synthetic trade on top of the adjusted balances.
        OrderResponse synthetic = OrderResponse.builder()
                .orderId("LOCAL-" + System.nanoTime())
                .side(side == SignalType.BUY ? "Buy" : "Sell")
                .status(OrderStatus.FILLED)
                .executedQty(quantity)
                .averagePrice(executionPrice)
                .build();

        // Locked balances and interest are carried unchanged from the previous exposure; only free
        // and borrowed amounts reflect the fill.
        AccountSnapshot synthetic_account = AccountSnapshot.builder()
                .baseAsset(symbolSpec.getBaseAsset())
                .quoteAsset(symbolSpec.getQuoteAsset())
                .baseFree(baseFree)
                .baseLocked(value(exposure.getBaseLocked()))
                .baseBorrowed(baseBorrowed)
                .baseInterest(baseInterest)
                .quoteFree(quoteFree)
                .quoteLocked(value(exposure.getQuoteLocked()))
                .quoteBorrowed(quoteBorrowed)
                .quoteInterest(quoteInterest)
                .source("LOCAL_SPOT")
                .build();

        // Only the synthetic trade is replayed, so rebuild sees this fill as the whole trade
        // history. A missing current price falls back to the fill price.
        SpotPortfolioSnapshot updated = rebuild(synthetic_account, List.of(), List.of(synthetic), currentPrice == null ? executionPrice : currentPrice);
        // rebuild has already published its result, so the snapshotRef reads below see the new
        // exposure and gate stop levels on whether the position is in market after the fill. With
        // margin active, liabilities are marked as pending an exchange sync.
        // Entry prices are replaced with the running averages kept above, and profit is
        // recomputed against them.
        SpotExposure rebuilt = updated.getExposure();
        BigDecimal longEntry = value(rebuilt.getAvgEntryPrice()).signum() == 0 ? BigDecimal.ZERO : avgEntry;
        BigDecimal shortEntry = value(rebuilt.getAvgShortEntryPrice()).signum() == 0 ? BigDecimal.ZERO : avgShortEntry;
        BigDecimal pnl = rebuilt.isInMarket()
                ? calculateUnrealizedPnl(currentPrice == null ? executionPrice : currentPrice, rebuilt.netBase(), longEntry, shortEntry, baseInterest, quoteInterest)
                : rebuilt.getUnrealizedPnl();
        updated = updated.toBuilder()
                .exposure(rebuilt.toBuilder()
                        .avgEntryPrice(longEntry)
                        .avgShortEntryPrice(shortEntry)
                        .unrealizedPnl(pnl)
                        .liabilityState(marginActive ? "LOCAL_EXECUTION_PENDING_SYNC" : "EXCHANGE_CONFIRMED")
                        .build())
                .stopLoss(snapshotRef.get().getExposure().isInMarket() ? value(previous.getStopLoss()) : BigDecimal.ZERO)
                .takeProfit(snapshotRef.get().getExposure().isInMarket() ? value(previous.getTakeProfit()) : BigDecimal.ZERO)
                .stopOrderId(snapshotRef.get().getExposure().isInMarket() ? previous.getStopOrderId() : null)
                .takeProfitOrderId(snapshotRef.get().getExposure().isInMarket() ? previous.getTakeProfitOrderId() : null)
                .notes(List.of("spot exposure updated from local execution"))
                .build();
        // Overwrites the snapshot rebuild just set with the relabelled one.
        snapshotRef.set(updated);
        return updated;
    }


    /**
     * Revalues the stored position at a new price by rebuilding from the current balances,
     * replaying only the last execution when there is one.
     */
    @Override
    public SpotPortfolioSnapshot markToMarket(BigDecimal currentPrice) {
        SpotPortfolioSnapshot current = snapshotRef.get();
        // Balances are passed through unchanged, and the LOCAL_SPOT source makes rebuild label
        // liabilities as reconstructed; that label is then replaced from the current snapshot.
        AccountSnapshot synthetic_account = AccountSnapshot.builder()
                .baseAsset(current.getExposure().getBaseAsset())
                .quoteAsset(current.getExposure().getQuoteAsset())
                .baseFree(current.getExposure().getBaseFree())
                .baseLocked(current.getExposure().getBaseLocked())
                .baseBorrowed(current.getExposure().getBaseBorrowed())
                .baseInterest(current.getExposure().getBaseInterest())
                .quoteFree(current.getExposure().getQuoteFree())
                .quoteLocked(current.getExposure().getQuoteLocked())
                .quoteBorrowed(current.getExposure().getQuoteBorrowed())
                .quoteInterest(current.getExposure().getQuoteInterest())
                .source("LOCAL_SPOT")
                .build();
        SpotPortfolioSnapshot updated = rebuild(
                synthetic_account,
                List.of(),
                current.getLastExecution() == null ? List.of() : List.of(current.getLastExecution()),
                currentPrice);

        // The replayed entry prices and labels are discarded and the current ones restored, and
        // stop levels and order ids are copied as they were, even if the rebuilt exposure is out
        // of market.
        updated = updated.toBuilder()
                .exposure(updated.getExposure().toBuilder()
                        .avgEntryPrice(current.getExposure().getAvgEntryPrice())
                        .avgShortEntryPrice(current.getExposure().getAvgShortEntryPrice())
                        .unrealizedPnl(updated.getExposure().isInMarket()
                                ? calculateUnrealizedPnl(currentPrice, updated.getExposure().netBase(),
                                        value(current.getExposure().getAvgEntryPrice()),
                                        value(current.getExposure().getAvgShortEntryPrice()),
                                        value(updated.getExposure().getBaseInterest()),
                                        value(updated.getExposure().getQuoteInterest()))
                                : updated.getExposure().getUnrealizedPnl())
                        .costBasisSource(current.getExposure().getCostBasisSource())
                        .costBasisTruth(current.getExposure().getCostBasisTruth())
                        .liabilityState(current.getExposure().getLiabilityState())
                        .build())
                .stopLoss(current.getStopLoss())
                .takeProfit(current.getTakeProfit())
                .stopOrderId(current.getStopOrderId())
                .takeProfitOrderId(current.getTakeProfitOrderId())
                .notes(List.of("spot portfolio marked to market without replaying cost basis"))
                .build();
        snapshotRef.set(updated);
        return updated;
    }

    /**
     * A null argument leaves the state untouched; the stored snapshot is returned in both cases.
     */
    @Override
    public SpotPortfolioSnapshot replaceSnapshot(SpotPortfolioSnapshot snapshot) {
        if (snapshot != null) {
            snapshotRef.set(snapshot);
        }
        return snapshotRef.get();
    }

    /**
     * Replays filled or partially filled trades in order as a long position with average-cost
     * selling. Buys 2 at 100 and 1 at 130 give 3 held at cost 330; a sell of 1 removes 1 times
     * 110, leaving 2 at 220, so the result is 110.00000000. With no base held it returns zero;
     * with no trades, or a replay that ends flat, it returns the previous entry price.
     */
    private BigDecimal inferAverageLongEntry(SpotExposure previousExposure,
                                             List<OrderResponse> recentTrades,
                                             BigDecimal actualHeldBase) {
        if (actualHeldBase.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        if (recentTrades == null || recentTrades.isEmpty()) {
            return previousExposure == null ? BigDecimal.ZERO : value(previousExposure.getAvgEntryPrice());
        }

        BigDecimal heldQty = BigDecimal.ZERO;
        BigDecimal costBasis = BigDecimal.ZERO;

        for (OrderResponse trade : recentTrades) {
            // Fills of other statuses are skipped, so cancelled or open orders never affect cost
            // basis.
            if (trade.getStatus() != OrderStatus.FILLED && trade.getStatus() != OrderStatus.PARTIALLY_FILLED) {
                continue;
            }
            BigDecimal qty = value(trade.getExecutedQty());
            BigDecimal price = value(trade.getAveragePrice());
            if ("Buy".equalsIgnoreCase(trade.getSide())) {
                heldQty = heldQty.add(qty);
                costBasis = costBasis.add(qty.multiply(price));
            } else {
                // Sells before any buy in the window are ignored, and a sell larger than the held
                // quantity is capped at it.
                if (heldQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal avg = costBasis.divide(heldQty, 8, RoundingMode.HALF_UP);
                    BigDecimal sold = qty.min(heldQty);
                    heldQty = heldQty.subtract(sold);
                    // Cost basis is floored at zero to absorb the rounding in the eight-place
                    // average.
                    costBasis = costBasis.subtract(avg.multiply(sold)).max(BigDecimal.ZERO);
                }
            }
        }

        if (heldQty.compareTo(BigDecimal.ZERO) <= 0) {
            return previousExposure == null ? BigDecimal.ZERO : value(previousExposure.getAvgEntryPrice());
        }

        if (actualHeldBase.compareTo(heldQty) < 0) {
            BigDecimal avg = costBasis.divide(heldQty, 8, RoundingMode.HALF_UP);
            return avg;
        }

        return costBasis.divide(heldQty, 8, RoundingMode.HALF_UP);
    }

    /**
     * Mirrors the long replay for shorts: sells add quantity and proceeds, and buys cover at the
     * running average. Sells of 2 at 50 and a buy of 1 leave 1 short with 50 in proceeds, so the
     * result is 50.00000000. Falls back to the previous short entry when there is no target, no
     * trade history, or nothing left short.
     */
    private BigDecimal inferAverageShortEntry(SpotExposure previousExposure,
                                              List<OrderResponse> recentTrades,
                                              BigDecimal shortQtyTarget) {
        if (shortQtyTarget.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        if (recentTrades == null || recentTrades.isEmpty()) {
            return previousExposure == null ? BigDecimal.ZERO : value(previousExposure.getAvgShortEntryPrice());
        }

        BigDecimal shortQty = BigDecimal.ZERO;
        BigDecimal proceeds = BigDecimal.ZERO;
        for (OrderResponse trade : recentTrades) {
            if (trade.getStatus() != OrderStatus.FILLED && trade.getStatus() != OrderStatus.PARTIALLY_FILLED) {
                continue;
            }
            BigDecimal qty = value(trade.getExecutedQty());
            BigDecimal price = value(trade.getAveragePrice());
            if ("Sell".equalsIgnoreCase(trade.getSide())) {
                shortQty = shortQty.add(qty);
                proceeds = proceeds.add(qty.multiply(price));
            } else {
                if (shortQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal avg = proceeds.divide(shortQty, 8, RoundingMode.HALF_UP);
                    BigDecimal cover = qty.min(shortQty);
                    shortQty = shortQty.subtract(cover);
                    proceeds = proceeds.subtract(avg.multiply(cover)).max(BigDecimal.ZERO);
                }
            }
        }
        if (shortQty.compareTo(BigDecimal.ZERO) <= 0) {
            return previousExposure == null ? BigDecimal.ZERO : value(previousExposure.getAvgShortEntryPrice());
        }
        return proceeds.divide(shortQty, 8, RoundingMode.HALF_UP);
    }

    /**
     * Long profit is (price - entry) times net, short profit is (short entry - price) times the
     * absolute net, and all interest is then subtracted in quote terms. Net 2, entry 100, price
     * 110 gives 20; quote interest 1 and base interest 0.01 (1.1 at that price) leave 17.90000000.
     * A missing or non-positive price gives zero, with interest not deducted.
     */
    private BigDecimal calculateUnrealizedPnl(BigDecimal currentPrice,
                                              BigDecimal netBase,
                                              BigDecimal avgEntryPrice,
                                              BigDecimal avgShortEntryPrice,
                                              BigDecimal baseInterest,
                                              BigDecimal quoteInterest) {
        if (currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal pnl;
        if (netBase.compareTo(BigDecimal.ZERO) > 0) {
            pnl = currentPrice.subtract(avgEntryPrice).multiply(netBase);
        } else if (netBase.compareTo(BigDecimal.ZERO) < 0) {
            pnl = avgShortEntryPrice.subtract(currentPrice).multiply(netBase.abs());
        } else {
            pnl = BigDecimal.ZERO;
        }
        // Base interest is converted to quote at the current price so both interest legs are
        // subtracted in one unit.
        BigDecimal interestCost = value(quoteInterest).add(value(baseInterest).multiply(currentPrice));
        return pnl.subtract(interestCost).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Returns a sorted copy so the caller's list is not reordered. Trades without a timestamp sort
     * first, and ties are broken by order id, with a null id compared as an empty string.
     */
    private List<OrderResponse> orderedTrades(List<OrderResponse> trades) {
        if (trades == null || trades.isEmpty()) {
            return List.of();
        }
        List<OrderResponse> ordered = new ArrayList<>(trades);
        ordered.sort(Comparator
                .comparing((OrderResponse trade) -> trade.getExecutedAtEpochMillis() == null ? Long.MIN_VALUE : trade.getExecutedAtEpochMillis().longValue())
                .thenComparing(trade -> trade.getOrderId() == null ? "" : trade.getOrderId()));
        return ordered;
    }

    /**
     * Gives a flat, zeroed starting state with UNKNOWN cost basis truth, so the first rebuild
     * without trades falls back to zero entries and the BEST_EFFORT_NO_HISTORY label.
     */
    private SpotPortfolioSnapshot emptySnapshot(SymbolSpec symbolSpec) {
        return SpotPortfolioSnapshot.builder()
                .exposure(SpotExposure.builder()
                        .symbol(symbolSpec.getSymbol())
                        .baseAsset(symbolSpec.getBaseAsset())
                        .quoteAsset(symbolSpec.getQuoteAsset())
                        .baseFree(BigDecimal.ZERO)
                        .baseLocked(BigDecimal.ZERO)
                        .baseBorrowed(BigDecimal.ZERO)
                        .baseInterest(BigDecimal.ZERO)
                        .quoteFree(BigDecimal.ZERO)
                        .quoteLocked(BigDecimal.ZERO)
                        .quoteBorrowed(BigDecimal.ZERO)
                        .quoteInterest(BigDecimal.ZERO)
                        .grossLongBase(BigDecimal.ZERO)
                        .grossShortBase(BigDecimal.ZERO)
                        .avgEntryPrice(BigDecimal.ZERO)
                        .avgShortEntryPrice(BigDecimal.ZERO)
                        .currentPrice(BigDecimal.ZERO)
                        .unrealizedPnl(BigDecimal.ZERO)
                        .costBasisSource("BEST_EFFORT_NO_HISTORY")
                        .liabilityState("RECONSTRUCTED_BEST_EFFORT")
                        .costBasisTruth("UNKNOWN")
                        .positionType("FLAT_CLEAN")
                        .inMarket(false)
                        .build())
                .openOrdersCount(0)
                .stopLoss(BigDecimal.ZERO)
                .takeProfit(BigDecimal.ZERO)
                .stopOrderId(null)
                .takeProfitOrderId(null)
                .notes(List.of("spot portfolio initialized"))
                .build();
    }

    /**
     * Treats a missing amount as zero so the arithmetic never meets a null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }


    /**
     * A zero quantity is never dust, so a flat position is not relabelled DUST_CLEANED. Any other
     * quantity counts as dust if any one precision or execution-floor check fails; without a
     * positive price only the quantity checks apply.
     */
    private boolean isIgnorableDust(BigDecimal quantity, BigDecimal currentPrice) {
        BigDecimal qty = value(quantity).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal notional = qty.multiply(value(currentPrice)).setScale(8, RoundingMode.HALF_UP);
        boolean priced = currentPrice != null && currentPrice.compareTo(BigDecimal.ZERO) > 0;
        return ExchangePrecisionPolicy.isUntradableBaseDust(symbolSpec.getSymbol(), qty)
                || (priced && ExchangePrecisionPolicy.isEconomicDust(notional))
                || qty.compareTo(ExchangeExecutionFloorPolicy.effectiveMinQty(symbolSpec.getSymbol(), null)) < 0
                || (priced && notional.compareTo(ExchangeExecutionFloorPolicy.effectiveMinNotional(symbolSpec.getSymbol(), null)) < 0);
    }

    /**
     * Checks run in order of priority: long with quote borrowing, then plain long, then short,
     * then a lone quote liability. A position that is both long and short therefore reports
     * LONG_SPOT, and one with no balances or liabilities reports FLAT_CLEAN.
     */
    private String describePositionType(BigDecimal grossLongBase,
                                        BigDecimal grossShortBase,
                                        BigDecimal quoteLiability) {
        boolean hasLong = value(grossLongBase).compareTo(BigDecimal.ZERO) > 0;
        boolean hasShort = value(grossShortBase).compareTo(BigDecimal.ZERO) > 0;
        boolean hasQuoteLiability = value(quoteLiability).compareTo(BigDecimal.ZERO) > 0;
        if (hasLong && hasQuoteLiability) {
            return "LONG_WITH_QUOTE_BORROW";
        }
        if (hasLong) {
            return "LONG_SPOT";
        }
        if (hasShort) {
            return "SHORT_MARGIN";
        }
        if (hasQuoteLiability) {
            return "FLAT_WITH_LIABILITY";
        }
        return "FLAT_CLEAN";
    }
}
