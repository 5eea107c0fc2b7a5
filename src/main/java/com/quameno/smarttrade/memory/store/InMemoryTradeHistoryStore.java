/*
 * Keeps trade records in memory in the order they are recorded and builds a performance snapshot
 * from them on demand. Records arrive one at a time through record, or all at once through
 * bulkLoad, which is how the persistent wrapper seeds it from its file. Every public method locks
 * the store, so snapshot scans a list that cannot change underneath it. Only records with a
 * timestamp and a settled outcome feed the snapshot.
 */
package com.quameno.smarttrade.memory.store;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class InMemoryTradeHistoryStore implements TradeHistoryStore {
    /**
     * Every snapshot starts from this balance and adds settled net results to it. Recording trades
     * never changes it.
     */
    private final BigDecimal initialBalance;
    private final LinkedList<TradeRecord> tradeRecords = new LinkedList<>();

    public InMemoryTradeHistoryStore(BigDecimal initialBalance) {
        this.initialBalance = initialBalance;
    }

    @Override
    public synchronized void record(TradeRecord tradeRecord) {
        tradeRecords.add(tradeRecord);
    }

    /**
     * Clears first, so the store ends up holding exactly the given records in the given order.
     */
    public synchronized void bulkLoad(List<TradeRecord> records) {
        tradeRecords.clear();
        tradeRecords.addAll(records);
    }

    @Override
    public synchronized List<TradeRecord> recent(int limit) {
        if (tradeRecords.isEmpty()) {
            return Collections.emptyList();
        }
        // Same tail clamping as a slice: 4 records with limit 10 give fromIndex 0, so all four
        // come back oldest first.
        int fromIndex = Math.max(0, tradeRecords.size() - limit);
        return new ArrayList<>(tradeRecords.subList(fromIndex, tradeRecords.size()));
    }

    @Override
    public synchronized TradePerformanceSnapshot snapshot(Instant now) {
        BigDecimal currentBalance = initialBalance;
        BigDecimal weekStartEquity = initialBalance;
        BigDecimal weeklyPnl = BigDecimal.ZERO;
        BigDecimal grossPnl = BigDecimal.ZERO;
        BigDecimal totalFees = BigDecimal.ZERO;
        BigDecimal totalInterest = BigDecimal.ZERO;
        BigDecimal weeklyFees = BigDecimal.ZERO;
        BigDecimal weeklyInterest = BigDecimal.ZERO;
        int consecutiveLosses = 0;
        long weeklyTradeCount = 0;
        // Trades stamped at or after this instant count toward this week's figures. Older trades
        // roll into weekStartEquity instead.
        Instant weekStart = now.minus(7, ChronoUnit.DAYS);

        for (TradeRecord tradeRecord : tradeRecords) {
            if (!isRealizedTrade(tradeRecord)) {
                continue;
            }
            BigDecimal netPnl = tradeRecord.effectiveNetPnl();
            BigDecimal realized = tradeRecord.getRealizedPnl() == null ? BigDecimal.ZERO : tradeRecord.getRealizedPnl();
            BigDecimal fees = tradeRecord.getFees() == null ? BigDecimal.ZERO : tradeRecord.getFees();
            BigDecimal interest = tradeRecord.getInterest() == null ? BigDecimal.ZERO : tradeRecord.getInterest();
            currentBalance = currentBalance.add(netPnl);
            grossPnl = grossPnl.add(realized);
            totalFees = totalFees.add(fees);
            totalInterest = totalInterest.add(interest);
            // Example: initial 1000, a +50 trade ten days old and a -20 trade two days old give
            // currentBalance 1030, weekStartEquity 1050, weeklyPnl -20 and weeklyTradeCount 1.
            if (tradeRecord.getTimestamp().isBefore(weekStart)) {
                weekStartEquity = weekStartEquity.add(netPnl);
            } else {
                weeklyPnl = weeklyPnl.add(netPnl);
                weeklyFees = weeklyFees.add(fees);
                weeklyInterest = weeklyInterest.add(interest);
                weeklyTradeCount++;
            }
        }

        // Walks newest first by insertion order, not by timestamp, and counts losses until the
        // first WIN or BREAKEVEN. Records stored as LOSS, WIN, LOSS, LOSS give a streak of 2.
        for (TradeRecord tradeRecord : reverse(tradeRecords)) {
            if (!isRealizedTrade(tradeRecord)) {
                continue;
            }
            if (tradeRecord.getOutcome() == TradeOutcome.LOSS) {
                consecutiveLosses++;
            } else if (tradeRecord.getOutcome() == TradeOutcome.WIN
                    || tradeRecord.getOutcome() == TradeOutcome.BREAKEVEN) {
                break;
            }
        }

        return TradePerformanceSnapshot.builder()
                .currentBalance(currentBalance)
                .weekStartEquity(weekStartEquity)
                .weeklyPnl(weeklyPnl)
                .grossPnl(grossPnl)
                .totalFees(totalFees)
                .totalInterest(totalInterest)
                .weeklyFees(weeklyFees)
                .weeklyInterest(weeklyInterest)
                .consecutiveLosses(consecutiveLosses)
                .weeklyTradeCount(weeklyTradeCount)
                .build();
    }

    /**
     * Copies before reversing, so the stored list keeps its order.
     */
    private List<TradeRecord> reverse(LinkedList<TradeRecord> records) {
        List<TradeRecord> descending = new ArrayList<>(records);

        Collections.reverse(descending);

        return descending;
    }

    /**
     * This timestamp check is what keeps the isBefore call in snapshot from ever seeing a null
     * timestamp.
     */
    private boolean isRealizedTrade(TradeRecord tradeRecord) {
        return tradeRecord != null
                && tradeRecord.getTimestamp() != null
                && tradeRecord.getOutcome() != null
                && tradeRecord.getOutcome() != TradeOutcome.OPEN;
    }
}
