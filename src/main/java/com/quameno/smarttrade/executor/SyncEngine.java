/*
 * Reconciles the bot's internal trading state with what the exchange reports, in one of two modes
 * chosen on each call to sync: a derivatives mode that compares single Position objects, and a
 * spot mode that compares SpotPortfolioSnapshot exposures, margin liabilities included. Both modes
 * read exchange state through ExecutionEngine and push corrections into PositionManager. Both also
 * backfill exchange trades that have no fill record in ExecutionHistoryStore, then append one
 * summary record to that store before returning a SyncResult. Small differences count as dust,
 * judged by fixed tolerances or by the exchange precision and floor policies, and are logged at
 * info level without becoming discrepancies. Any exception in either mode is caught in sync and
 * turned into a failed result that asks for the breaker.
 */
package com.quameno.smarttrade.executor;

import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.SyncResult;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncEngine {

    /**
     * Absolute base-asset tolerance: a net-base or base-liability delta strictly below it counts
     * as dust, so 0.0000009 is ignored while 0.000001 is reported.
     */
    private static final BigDecimal BASE_DUST_TOLERANCE = new BigDecimal("0.000001");
    /**
     * Absolute quote-asset tolerance, used only for quote liabilities: a delta of 0.009 is dust,
     * while 0.01 is a mismatch.
     */
    private static final BigDecimal QUOTE_DUST_TOLERANCE = new BigDecimal("0.01");

    /**
     * Exchange state source, internal state owner and history store shared by both sync modes;
     * sync reads all three and writes to the last two.
     */
    private final ExecutionEngine executionEngine;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    private final AgentLogger logger;

    public SyncEngine(ExecutionEngine executionEngine,
                      PositionManager positionManager,
                      ExecutionHistoryStore executionHistoryStore,
                      AgentLogger logger) {
        this.executionEngine = executionEngine;
        this.positionManager = positionManager;
        this.executionHistoryStore = executionHistoryStore;
        this.logger = logger;
    }

    /**
     * Entry point: picks spot mode when either side holds a spot snapshot, otherwise compares
     * derivatives positions. A result is consistent when nothing differed, and corrected when the
     * manager was resynced or trades were backfilled. It is failed with requiresBreaker only from
     * the exception path here or from the spot mode's own failure branches.
     */
    public SyncResult sync(String traceId, String trigger) {
        try {
            // Either side having a snapshot is enough, because syncSpot falls back to whichever
            // snapshot exists.
            if (executionEngine.currentSpotPortfolio().isPresent() || positionManager.currentSpotPortfolio().isPresent()) {
                return syncSpot(traceId, trigger);
            }
            Position internalPosition = positionManager.getCurrentPosition();
            // A null exchange position becomes a flat one, so compare sees a null exchange side
            // only if normalize itself does.
            Position exchangePosition = normalize(executionEngine.getCurrentPosition(), internalPosition);
            List<OrderResponse> openOrders = executionEngine.getOpenOrders();
            List<OrderResponse> recentTrades = executionEngine.getRecentTrades();
            List<String> discrepancies = compare(exchangePosition, internalPosition, openOrders);
            // Backfill runs before the discrepancy branch, so missing executions are written to
            // history even when the call returns as a position correction; that result then
            // mentions only the position sync.
            List<OrderResponse> backfilled = backfillMissingExecutions(traceId, recentTrades);
            if (!discrepancies.isEmpty()) {
                // The exchange position overwrites internal state before the result is built, so
                // internalPosition in the result reflects the corrected state.
                positionManager.syncWithExchange(exchangePosition);
                logger.warnEvent("executor", "sync_correction", traceId, discrepancies);
                return appendSyncRecord(traceId, trigger, exchangePosition, discrepancies,
                        List.of("exchange position synchronized"), false, true, false, false);
            }
            // With positions equal, a backfill alone still marks the result corrected rather than
            // consistent.
            if (!backfilled.isEmpty()) {
                logger.warnEvent("executor", "sync_backfill_applied", traceId, backfilled);
                return appendSyncRecord(traceId, trigger, exchangePosition, List.of(),
                        List.of("missing executions backfilled"), false, true, false, false);
            }
            logger.infoEvent("executor", "sync_ok", traceId, openOrders);
            return appendSyncRecord(traceId, trigger, exchangePosition, List.of(), List.of(), true, false, false, false);
        } catch (Exception exception) {
            logger.errorEvent("executor", "sync_error", traceId, trigger, exception);
            return SyncResult.builder()
                    .consistent(false)
                    .corrected(false)
                    .failed(true)
                    .requiresBreaker(true)
                    .bestEffort(false)
                    .traceId(traceId)
                    .exchangePosition(positionManager.getCurrentPosition())
                    .internalPosition(positionManager.getCurrentPosition())
                    .discrepancies(List.of("sync failure: " + exception.getMessage()))
                    .correctionsApplied(List.of())
                    .truthReason("sync exception")
                    .timestamp(Instant.now())
                    .build();
        }
    }

    /**
     * Spot mode: recovers pending margin operations first, then compares the exchange and internal
     * snapshots. On a mismatch it resyncs the manager up to twice: once replaying canonical trades
     * and, if only entry-price or liability fields still differ, once with no trades. What remains
     * then decides between absorbed external exposure, an unresolved failure or a plain
     * correction.
     */
    private SyncResult syncSpot(String traceId, String trigger) {
        List<MarginOperationRecord> pendingOperations = executionEngine.recoverPendingMarginOperations(traceId);
        // A null recovery result is treated as nothing pending, so the size checks below stay
        // valid.
        if (pendingOperations == null) {
            pendingOperations = List.of();
        }
        // The exchange snapshot falls back to the internal one and the internal falls back to the
        // exchange one. When only one side exists, both variables point at the same snapshot,
        // compareSpot finds nothing and the call takes the clean path.
        SpotPortfolioSnapshot exchangePortfolio = executionEngine.currentSpotPortfolio()
                .orElse(positionManager.currentSpotPortfolio().orElse(null));
        SpotPortfolioSnapshot internalPortfolio = positionManager.currentSpotPortfolio().orElse(exchangePortfolio);
        List<OrderResponse> recentTrades = executionEngine.getRecentTrades();
        // Reached only when neither side supplied a snapshot; returns a failure that demands the
        // breaker without touching the manager or the history.
        if (exchangePortfolio == null) {
            return SyncResult.builder()
                    .consistent(false)
                    .corrected(false)
                    .failed(true)
                    .requiresBreaker(true)
                    .bestEffort(false)
                    .traceId(traceId)
                    .exchangePosition(positionManager.getCurrentPosition())
                    .internalPosition(positionManager.getCurrentPosition())
                    .discrepancies(List.of("missing spot portfolio snapshot"))
                    .correctionsApplied(List.of())
                    .truthReason("missing spot portfolio snapshot")
                    .timestamp(Instant.now())
                    .build();
        }
        // How far the exchange snapshot can be trusted decides the reason text; a pending count is
        // appended, e.g. 'exchange-confirmed spot portfolio | pending margin ops=2'.
        boolean bestEffort = isBestEffort(exchangePortfolio);
        String truthReason = bestEffort
                ? "spot margin state includes reconstructed cost basis or liabilities"
                : "exchange-confirmed spot portfolio";
        if (!pendingOperations.isEmpty()) {
            truthReason = truthReason + " | pending margin ops=" + pendingOperations.size();
        }
        List<String> discrepancies = compareSpot(traceId, exchangePortfolio, internalPortfolio);
        // Canonical trades are built before backfill appends synthetic records, so this history
        // read excludes records written in this call, though the same recent trades still enter
        // through the recentTrades argument.
        List<OrderResponse> canonicalTrades = canonicalSpotTrades(exchangePortfolio.getExposure().getSymbol(), recentTrades);
        List<OrderResponse> backfilled = backfillMissingExecutions(traceId, recentTrades);
        // The clean path needs both no discrepancies and nothing backfilled. The manager is still
        // resynced with the exchange snapshot and canonical trades, so its derived position keeps
        // tracking the exchange.
        if (discrepancies.isEmpty() && backfilled.isEmpty()) {
            positionManager.syncWithSpotPortfolio(exchangePortfolio, canonicalTrades);
            Position managedPosition = positionManager.getCurrentPosition();
            Map<String, Object> okData = new LinkedHashMap<>();
            okData.put("portfolio", exchangePortfolio);
            okData.put("pendingMarginOperations", pendingOperations.size());
            okData.put("managedPosition", managedPosition);
            okData.put("aggregateExposure", positionManager.currentAggregateExposure());
            logger.infoEvent("spot_sync", "sync_ok", traceId, okData);
            return appendSpotSyncRecord(traceId, trigger, exchangePortfolio, List.of(), List.of(), true, false, false, false, bestEffort, truthReason);
        }
        // The pre-correction internal and exchange figures are logged here, before the manager is
        // changed, so the before values are kept.
        Map<String, Object> mismatchData = new LinkedHashMap<>();
        mismatchData.put("beforeNetBase", internalPortfolio.getExposure().netBase());
        mismatchData.put("exchangeNetBase", exchangePortfolio.getExposure().netBase());
        mismatchData.put("beforeAvgEntry", internalPortfolio.getExposure().getAvgEntryPrice());
        mismatchData.put("exchangeAvgEntry", exchangePortfolio.getExposure().getAvgEntryPrice());
        mismatchData.put("beforeAvgShortEntry", internalPortfolio.getExposure().getAvgShortEntryPrice());
        mismatchData.put("exchangeAvgShortEntry", exchangePortfolio.getExposure().getAvgShortEntryPrice());
        mismatchData.put("discrepancies", discrepancies);
        logger.warnEvent("spot_sync", "mismatch_detected", traceId, mismatchData);

        // The first correction replays canonical trades. The corrected snapshot is then re-read
        // from the manager and compared again to find what the replay could not fix.
        positionManager.syncWithSpotPortfolio(exchangePortfolio, canonicalTrades);
        SpotPortfolioSnapshot correctedPortfolio = positionManager.currentSpotPortfolio().orElse(exchangePortfolio);
        List<String> remaining = compareSpot(traceId, exchangePortfolio, correctedPortfolio);
        // A second attempt runs only when every remaining entry is an AVG_ or LIABILITY mismatch;
        // resyncing with an empty trade list drops the replayed trades. Any net-base, in-market or
        // open-order mismatch skips it.
        if (!remaining.isEmpty() && onlyEntryOrLiabilityMismatch(remaining)) {
            positionManager.syncWithSpotPortfolio(exchangePortfolio, List.of());
            correctedPortfolio = positionManager.currentSpotPortfolio().orElse(exchangePortfolio);
            remaining = compareSpot(traceId, exchangePortfolio, correctedPortfolio);
        }
        // Leftover mismatches that the manager recognizes as external exchange exposure are
        // accepted. The result is corrected with an empty discrepancy list, and the original
        // discrepancies are listed as corrections instead.
        if (!remaining.isEmpty() && positionManager.hasRecognizedExternalSpotExposure(exchangePortfolio)) {
            List<String> corrections = new ArrayList<>(discrepancies);
            corrections.add("external exchange exposure recognized");
            if (!backfilled.isEmpty()) {
                corrections.add("execution backfill applied");
            }
            logger.warnEvent("spot_sync", "external_exposure_absorbed", traceId, Map.of(
                    "remainingDiscrepancies", remaining,
                    "exchangeNetBase", exchangePortfolio.getExposure().netBase(),
                    "logicalPosition", positionManager.getCurrentPosition()
            ));
            // Trust is judged here on the manager's corrected snapshot, not on the exchange one,
            // and the untrusted reason text differs from the clean path's.
            boolean correctedBestEffort = isBestEffort(correctedPortfolio);
            String correctedTruthReason = correctedBestEffort
                    ? "recognized external exchange exposure preserved without repeated correction"
                    : "exchange-confirmed spot portfolio";
            if (!pendingOperations.isEmpty()) {
                correctedTruthReason = correctedTruthReason + " | pending margin ops=" + pendingOperations.size();
            }
            return appendSpotSyncRecord(traceId, trigger, exchangePortfolio, List.of(), corrections, false, true, false, false, correctedBestEffort, correctedTruthReason);
        }
        // Leftovers that are not recognized fail the sync: failed, requiresBreaker and bestEffort
        // are all set, and the remaining mismatches are reported.
        if (!remaining.isEmpty()) {
            logger.errorEvent("spot_sync", "sync_unresolved", traceId, remaining, new IllegalStateException("unresolved spot mismatch"));
            return appendSpotSyncRecord(traceId, trigger, exchangePortfolio, remaining,
                    List.of("spot correction attempted"), false, false, true, true, true,
                    "unresolved after best-effort reconstruction");
        }
        // Fully resolved: the original discrepancies become the list of corrections, plus a
        // backfill note when trades were backfilled.
        List<String> corrections = new ArrayList<>(discrepancies);
        if (!backfilled.isEmpty()) {
            corrections.add("execution backfill applied");
        }
        Map<String, Object> correctionData = new LinkedHashMap<>();
        correctionData.put("afterNetBase", correctedPortfolio.getExposure().netBase());
        correctionData.put("afterAvgEntry", correctedPortfolio.getExposure().getAvgEntryPrice());
        correctionData.put("afterAvgShortEntry", correctedPortfolio.getExposure().getAvgShortEntryPrice());
        correctionData.put("afterBaseBorrowed", correctedPortfolio.getExposure().getBaseBorrowed());
        correctionData.put("afterQuoteBorrowed", correctedPortfolio.getExposure().getQuoteBorrowed());
        correctionData.put("afterBaseInterest", correctedPortfolio.getExposure().getBaseInterest());
        correctionData.put("afterQuoteInterest", correctedPortfolio.getExposure().getQuoteInterest());
        correctionData.put("pendingMarginOperations", pendingOperations.size());
        correctionData.put("corrections", corrections);
        logger.warnEvent("spot_sync", "correction_applied", traceId, correctionData);
        logger.warnEvent("spot_sync", "sync_corrected", traceId, corrections);
        boolean correctedBestEffort = isBestEffort(correctedPortfolio);
        String correctedTruthReason = correctedBestEffort
                ? "spot margin state includes reconstructed cost basis or liabilities"
                : "exchange-confirmed spot portfolio";
        if (!pendingOperations.isEmpty()) {
            correctedTruthReason = correctedTruthReason + " | pending margin ops=" + pendingOperations.size();
        }
        // This branch records the corrected snapshot in history, while the other spot branches
        // record the exchange snapshot.
        return appendSpotSyncRecord(traceId, trigger, correctedPortfolio, List.of(), corrections, false, true, false, false, correctedBestEffort, correctedTruthReason);
    }

    /**
     * Appends a synthetic ORDER_RECONCILED record for each recent trade that has an order id but
     * no FILLED or PARTIALLY_FILLED record in history, and returns those trades. The synthetic
     * record carries the trade's own status. Once loadAll returns it, a FILLED trade is matched by
     * hasTerminalFillRecord on later calls and is not backfilled again. A null list yields an
     * empty, mutable list.
     */
    private List<OrderResponse> backfillMissingExecutions(String traceId, List<OrderResponse> recentTrades) {
        List<OrderResponse> backfilled = new ArrayList<>();
        if (recentTrades == null) {
            return backfilled;
        }
        for (OrderResponse trade : recentTrades) {
            // A blank order id is not skipped here: hasTerminalFillRecord returns false for it, so
            // such a trade is backfilled. Each check reloads the whole history.
            if (trade.getOrderId() == null || hasTerminalFillRecord(trade.getOrderId())) {
                continue;
            }
            // The timestamp is the time of the sync, not of the trade.
            ExecutionRecord synthetic = ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(Instant.now().toEpochMilli())
                    .event("ORDER_RECONCILED")
                    .source("SYNC")
                    .symbol(trade.getSymbol())
                    .side(trade.getSide())
                    .price(trade.getAveragePrice())
                    .qty(trade.getExecutedQty())
                    .status(trade.getStatus().name())
                    .exchangeOrderId(trade.getOrderId())
                    .build();
            executionHistoryStore.append(synthetic);
            backfilled.add(trade);
            logger.warnEvent("executor", "execution_backfilled", traceId, synthetic);
        }
        return backfilled;
    }

    /**
     * True only when some record has this exchange order id and a FILLED or PARTIALLY_FILLED
     * status, compared ignoring case; a null or blank id always gives false.
     */
    private boolean hasTerminalFillRecord(String exchangeOrderId) {
        if (exchangeOrderId == null || exchangeOrderId.isBlank()) {
            return false;
        }
        // Si loadAll() no expone datos, delegamos en containsExchangeOrderId.
        List<ExecutionRecord> history = executionHistoryStore.loadAll();
        if (history == null || history.isEmpty()) {
            return executionHistoryStore.containsExchangeOrderId(exchangeOrderId);
        }
        // A record with a matching id but any other status does not count as a fill.
        return history.stream()
                .anyMatch(record -> exchangeOrderId.equals(record.getExchangeOrderId())
                        && ("FILLED".equalsIgnoreCase(record.getStatus())
                        || "PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus())));
    }

    /**
     * Builds the ordered trade list the position manager replays. It takes filled history records
     * for the symbol (all symbols when symbol is null), keyed by exchange order id, adds recent
     * exchange trades whose ids are not yet seen, and sorts by ascending timestamp. Example:
     * history holds order A at t=100 and recentTrades holds A and B. A keeps its history version
     * and time, B is stamped with the current time, so the result is A then B.
     */
    private List<OrderResponse> canonicalSpotTrades(String symbol, List<OrderResponse> recentTrades) {
        Map<String, HistoricalTrade> tradesByOrderId = new LinkedHashMap<>();
        List<ExecutionRecord> history = executionHistoryStore.loadAll() == null ? List.of() : executionHistoryStore.loadAll();
        // Records missing price, quantity or side are dropped, so every replayed trade has all
        // three. A later record with the same order id replaces an earlier one but keeps its place
        // in the map.
        history.stream()
                .filter(record -> symbol == null || symbol.equalsIgnoreCase(record.getSymbol()))
                .filter(record -> record.getExchangeOrderId() != null && !record.getExchangeOrderId().isBlank())
                .filter(record -> "FILLED".equalsIgnoreCase(record.getStatus()) || "PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()))
                .filter(record -> record.getPrice() != null && record.getQty() != null && record.getSide() != null)
                .forEach(record -> tradesByOrderId.put(record.getExchangeOrderId(), new HistoricalTrade(record.getExchangeOrderId(), toOrderResponse(record), record.getTimestamp())));
        if (recentTrades != null) {
            for (OrderResponse trade : recentTrades) {
                if (trade == null || trade.getOrderId() == null || trade.getOrderId().isBlank()) {
                    continue;
                }
                long timestamp = tradesByOrderId.containsKey(trade.getOrderId())
                        ? tradesByOrderId.get(trade.getOrderId()).timestamp()
                        : Instant.now().toEpochMilli();
                // Because of putIfAbsent, the history version wins for an order id present in both
                // sources.
                tradesByOrderId.putIfAbsent(trade.getOrderId(), new HistoricalTrade(trade.getOrderId(), trade, timestamp));
            }
        }
        // Sorting an ordered stream is stable, so trades with equal timestamps keep their map
        // insertion order.
        return tradesByOrderId.values().stream()
                .sorted(Comparator.comparingLong(HistoricalTrade::timestamp))
                .map(HistoricalTrade::trade)
                .toList();
    }

    /**
     * Rebuilds an exchange-style trade from a stored fill. Any status other than PARTIALLY_FILLED
     * maps to FILLED, which covers every input here because canonicalSpotTrades passes only those
     * two.
     */
    private OrderResponse toOrderResponse(ExecutionRecord record) {
        return OrderResponse.builder()
                .orderId(record.getExchangeOrderId())
                .symbol(record.getSymbol())
                .side(normalizeTradeSide(record.getSide()))
                .status("PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()) ? OrderStatus.PARTIALLY_FILLED : OrderStatus.FILLED)
                .executedQty(record.getQty())
                .averagePrice(record.getPrice())
                .rawStatus(record.getStatus())
                .build();
    }

    /**
     * Maps side text to one of the two trade sides: sell in any case gives Sell, and every other
     * value, null included, gives Buy.
     */
    private String normalizeTradeSide(String side) {
        if (side == null) {
            return "Buy";
        }
        return "SELL".equalsIgnoreCase(side) ? "Sell" : "Buy";
    }

    /**
     * True only for a non-empty list whose every entry names an AVG_ or LIABILITY mismatch. For
     * example, AVG_ENTRY_MISMATCH with BASE_LIABILITY_MISMATCH gives true, and adding
     * OPEN_ORDERS_MISMATCH makes it false.
     */
    private boolean onlyEntryOrLiabilityMismatch(List<String> discrepancies) {
        return !discrepancies.isEmpty() && discrepancies.stream()
                .allMatch(discrepancy -> discrepancy.contains("AVG_") || discrepancy.contains("LIABILITY"));
    }

    /**
     * Builds the derivatives result and appends one SYNC history record for the exchange position.
     * The record status checks failed first, then corrected: failed=false with corrected=true
     * gives CORRECTED. Corrections are joined with ' | ' into the note, so an empty list gives an
     * empty note.
     */
    private SyncResult appendSyncRecord(String traceId,
                                        String trigger,
                                        Position exchangePosition,
                                        List<String> discrepancies,
                                        List<String> correctionsApplied,
                                        boolean consistent,
                                        boolean corrected,
                                        boolean failed,
                                        boolean requiresBreaker) {
        SyncResult result = SyncResult.builder()
                .consistent(consistent)
                .corrected(corrected)
                .failed(failed)
                .requiresBreaker(requiresBreaker)
                .bestEffort(false)
                .traceId(traceId)
                .exchangePosition(exchangePosition)
                .internalPosition(positionManager.getCurrentPosition())
                .discrepancies(discrepancies)
                .correctionsApplied(correctionsApplied)
                .truthReason("derivatives sync")
                .timestamp(Instant.now())
                .build();
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(result.getTimestamp().toEpochMilli())
                .event("SYNC")
                .source("SYNC")
                .symbol(exchangePosition.getSymbol())
                .side(exchangePosition.getSide().name())
                .price(exchangePosition.getCurrentPrice())
                .qty(exchangePosition.getSize())
                .status(failed ? "FAILED" : corrected ? "CORRECTED" : "CONSISTENT")
                .exchangeOrderId("SYNC-" + trigger)
                .note(String.join(" | ", correctionsApplied))
                .build());
        return result;
    }

    /**
     * Spot counterpart of appendSyncRecord. Both positions in the result are read from the
     * manager, which every caller has just resynced, while the history record describes the given
     * snapshot.
     */
    private SyncResult appendSpotSyncRecord(String traceId,
                                            String trigger,
                                            SpotPortfolioSnapshot portfolio,
                                            List<String> discrepancies,
                                            List<String> correctionsApplied,
                                            boolean consistent,
                                            boolean corrected,
                                            boolean failed,
                                            boolean requiresBreaker,
                                            boolean bestEffort,
                                            String truthReason) {
        Position exchangePosition = positionManager.getCurrentPosition();
        SyncResult result = SyncResult.builder()
                .consistent(consistent)
                .corrected(corrected)
                .failed(failed)
                .requiresBreaker(requiresBreaker)
                .bestEffort(bestEffort)
                .traceId(traceId)
                .exchangePosition(exchangePosition)
                .internalPosition(positionManager.getCurrentPosition())
                .discrepancies(discrepancies)
                .correctionsApplied(correctionsApplied)
                .truthReason(truthReason)
                .timestamp(Instant.now())
                .build();
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(result.getTimestamp().toEpochMilli())
                .event("SPOT_SYNC")
                .source("SYNC")
                .symbol(portfolio.getExposure().getSymbol())
                .side(portfolio.getExposure().isInMarket()
                        ? (portfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0 ? "SELL" : "BUY")
                        : "NONE")
                .price(portfolio.getExposure().getCurrentPrice())
                .qty(portfolio.getExposure().netBase().abs())
                .status(failed ? "FAILED" : corrected ? "CORRECTED" : "CONSISTENT")
                .exchangeOrderId("SPOT-SYNC-" + trigger)
                .note(String.join(" | ", correctionsApplied))
                .build());
        return result;
    }

    /**
     * Derivatives comparison with BigDecimal compareTo, so scale does not matter (1.0 equals 1.00)
     * and no dust tolerance applies. A null on either side short-circuits to a single 'missing
     * position snapshot' entry.
     */
    private List<String> compare(Position exchangePosition, Position internalPosition, List<OrderResponse> openOrders) {
        List<String> discrepancies = new ArrayList<>();
        if (exchangePosition == null || internalPosition == null) {
            discrepancies.add("missing position snapshot");
            return discrepancies;
        }
        if (exchangePosition.getStatus() != internalPosition.getStatus()) {
            discrepancies.add("position status mismatch");
        }
        if (exchangePosition.getSize().compareTo(internalPosition.getSize()) != 0) {
            discrepancies.add("position size mismatch");
        }
        if (exchangePosition.getEntryPrice().compareTo(internalPosition.getEntryPrice()) != 0) {
            discrepancies.add("entry price mismatch");
        }
        // Tests the exchange status, so a CLOSED exchange position with any open order counts as a
        // discrepancy.
        if (exchangePosition.getStatus() == PositionStatus.CLOSED && !openOrders.isEmpty()) {
            discrepancies.add("exchange has open orders while internal position is closed");
        }
        return discrepancies;
    }

    /**
     * A null exchange position becomes a flat position on the internal symbol, or on UNKNOWN when
     * both are null.
     */
    private Position normalize(Position exchangePosition, Position internalPosition) {
        if (exchangePosition != null) {
            return exchangePosition;
        }
        if (internalPosition != null) {
            return Position.flat(internalPosition.getSymbol());
        }
        return Position.flat("UNKNOWN");
    }

    /**
     * Compares spot exposures field by field and returns the names of real mismatches; every
     * differing field is logged, either as a discrepancy or as ignored dust. Tolerances differ by
     * field. Net base and both average entries share dustOnlyDelta; in-market state also accepts
     * either side being dust exposure; liabilities use the fixed base and quote tolerances;
     * open-order counts have no tolerance at all.
     */
    private List<String> compareSpot(String traceId, SpotPortfolioSnapshot exchangePortfolio, SpotPortfolioSnapshot internalPortfolio) {
        List<String> discrepancies = new ArrayList<>();
        if (exchangePortfolio == null || internalPortfolio == null) {
            discrepancies.add("missing spot portfolio snapshot");
            return discrepancies;
        }
        BigDecimal netBaseDelta = value(exchangePortfolio.getExposure().netBase())
                .subtract(value(internalPortfolio.getExposure().netBase()))
                .abs();
        BigDecimal referencePrice = exchangePortfolio.getExposure().getCurrentPrice();
        // The net-base delta is dust if it is below the fixed base tolerance, below the symbol's
        // tradable precision, or worth too little at the exchange price; a null price counts as
        // zero in that notional.
        boolean dustOnlyDelta = isBaseDust(netBaseDelta)
                || ExchangePrecisionPolicy.isUntradableBaseDust(exchangePortfolio.getExposure().getSymbol(), netBaseDelta)
                || ExchangePrecisionPolicy.isEconomicDust(netBaseDelta.multiply(value(referencePrice)));
        // In-market disagreement is also forgiven when either side's own size is dust exposure.
        // For example, an exchange side in market with a sub-minimum remainder, against a flat
        // internal side, is logged as ignored.
        boolean dustOnlyInMarketMismatch = dustOnlyDelta
                || isDustExposure(exchangePortfolio.getExposure().getSymbol(), exchangePortfolio.getExposure().netBase().abs(), referencePrice)
                || isDustExposure(internalPortfolio.getExposure().getSymbol(), internalPortfolio.getExposure().netBase().abs(), referencePrice);
        if (exchangePortfolio.getExposure().isInMarket() != internalPortfolio.getExposure().isInMarket()) {
            if (!dustOnlyInMarketMismatch) {
                discrepancies.add("IN_MARKET_MISMATCH");
                logDiscrepancy(traceId, "IN_MARKET_MISMATCH", exchangePortfolio.getExposure().isInMarket(), internalPortfolio.getExposure().isInMarket(), BigDecimal.ONE, false);
            } else {
                logDiscrepancy(traceId, "IN_MARKET_MISMATCH", exchangePortfolio.getExposure().isInMarket(), internalPortfolio.getExposure().isInMarket(), BigDecimal.ONE, true);
            }
        }
        // compareTo ignores scale, so 0.50 and 0.5 are equal and nothing is logged.
        if (exchangePortfolio.getExposure().netBase().compareTo(internalPortfolio.getExposure().netBase()) != 0) {
            if (!dustOnlyDelta) {
                discrepancies.add("NET_BASE_MISMATCH");
                logDiscrepancy(traceId, "NET_BASE_MISMATCH", value(exchangePortfolio.getExposure().netBase()), value(internalPortfolio.getExposure().netBase()), netBaseDelta, false);
            } else {
                logDiscrepancy(traceId, "NET_BASE_MISMATCH", value(exchangePortfolio.getExposure().netBase()), value(internalPortfolio.getExposure().netBase()), netBaseDelta, true);
            }
        }
        // Short exposures compare the average short entry, while flat or long ones compare the
        // average entry; the sign comes from the exchange side only. Entry differences are
        // filtered by the net-base dust flag, not by a price tolerance. When net bases are equal
        // the delta is zero and counts as dust, so an entry difference alone is logged as ignored.
        if (exchangePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0) {
            BigDecimal shortEntryDelta = value(exchangePortfolio.getExposure().getAvgShortEntryPrice())
                    .subtract(value(internalPortfolio.getExposure().getAvgShortEntryPrice()))
                    .abs();
            if (value(exchangePortfolio.getExposure().getAvgShortEntryPrice())
                    .compareTo(value(internalPortfolio.getExposure().getAvgShortEntryPrice())) != 0) {
                if (!dustOnlyDelta) {
                    discrepancies.add("AVG_SHORT_ENTRY_MISMATCH");
                    logDiscrepancy(traceId, "AVG_SHORT_ENTRY_MISMATCH", value(exchangePortfolio.getExposure().getAvgShortEntryPrice()), value(internalPortfolio.getExposure().getAvgShortEntryPrice()), shortEntryDelta, false);
                } else {
                    logDiscrepancy(traceId, "AVG_SHORT_ENTRY_MISMATCH", value(exchangePortfolio.getExposure().getAvgShortEntryPrice()), value(internalPortfolio.getExposure().getAvgShortEntryPrice()), shortEntryDelta, true);
                }
            }
        } else {
            BigDecimal entryDelta = value(exchangePortfolio.getExposure().getAvgEntryPrice())
                    .subtract(value(internalPortfolio.getExposure().getAvgEntryPrice()))
                    .abs();
            if (value(exchangePortfolio.getExposure().getAvgEntryPrice())
                    .compareTo(value(internalPortfolio.getExposure().getAvgEntryPrice())) != 0) {
                if (!dustOnlyDelta) {
                    discrepancies.add("AVG_ENTRY_MISMATCH");
                    logDiscrepancy(traceId, "AVG_ENTRY_MISMATCH", value(exchangePortfolio.getExposure().getAvgEntryPrice()), value(internalPortfolio.getExposure().getAvgEntryPrice()), entryDelta, false);
                } else {
                    logDiscrepancy(traceId, "AVG_ENTRY_MISMATCH", value(exchangePortfolio.getExposure().getAvgEntryPrice()), value(internalPortfolio.getExposure().getAvgEntryPrice()), entryDelta, true);
                }
            }
        }
        // Liability totals use their own fixed tolerance, independent of dustOnlyDelta: base
        // liabilities of 1.0000005 against 1.0 differ by 0.0000005 and are ignored.
        BigDecimal baseLiabilityDelta = value(exchangePortfolio.getExposure().totalBaseLiabilities())
                .subtract(value(internalPortfolio.getExposure().totalBaseLiabilities()))
                .abs();
        if (value(exchangePortfolio.getExposure().totalBaseLiabilities())
                .compareTo(value(internalPortfolio.getExposure().totalBaseLiabilities())) != 0) {
            if (!isBaseDust(baseLiabilityDelta)) {
                discrepancies.add("BASE_LIABILITY_MISMATCH");
                logDiscrepancy(traceId, "BASE_LIABILITY_MISMATCH", value(exchangePortfolio.getExposure().totalBaseLiabilities()), value(internalPortfolio.getExposure().totalBaseLiabilities()), baseLiabilityDelta, false);
            } else {
                logDiscrepancy(traceId, "BASE_LIABILITY_MISMATCH", value(exchangePortfolio.getExposure().totalBaseLiabilities()), value(internalPortfolio.getExposure().totalBaseLiabilities()), baseLiabilityDelta, true);
            }
        }
        BigDecimal quoteLiabilityDelta = value(exchangePortfolio.getExposure().totalQuoteLiabilities())
                .subtract(value(internalPortfolio.getExposure().totalQuoteLiabilities()))
                .abs();
        if (value(exchangePortfolio.getExposure().totalQuoteLiabilities())
                .compareTo(value(internalPortfolio.getExposure().totalQuoteLiabilities())) != 0) {
            if (!isQuoteDust(quoteLiabilityDelta)) {
                discrepancies.add("QUOTE_LIABILITY_MISMATCH");
                logDiscrepancy(traceId, "QUOTE_LIABILITY_MISMATCH", value(exchangePortfolio.getExposure().totalQuoteLiabilities()), value(internalPortfolio.getExposure().totalQuoteLiabilities()), quoteLiabilityDelta, false);
            } else {
                logDiscrepancy(traceId, "QUOTE_LIABILITY_MISMATCH", value(exchangePortfolio.getExposure().totalQuoteLiabilities()), value(internalPortfolio.getExposure().totalQuoteLiabilities()), quoteLiabilityDelta, true);
            }
        }
        // Open-order counts are compared exactly, and the logged delta is the absolute difference
        // of the counts.
        if (exchangePortfolio.getOpenOrdersCount() != internalPortfolio.getOpenOrdersCount()) {
            discrepancies.add("OPEN_ORDERS_MISMATCH");
            logDiscrepancy(traceId, "OPEN_ORDERS_MISMATCH", exchangePortfolio.getOpenOrdersCount(), internalPortfolio.getOpenOrdersCount(), Math.abs(exchangePortfolio.getOpenOrdersCount() - internalPortfolio.getOpenOrdersCount()), false);
        }
        return discrepancies;
    }

    /**
     * Treats a missing figure as zero, so a null average entry equals a zero one.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Ignored dust goes to info as DUST_IGNORED and real mismatches go to warn; the map keeps
     * insertion order for the log.
     */
    private void logDiscrepancy(String traceId, String discrepancyType, Object exchangeValue, Object internalValue, Object delta, boolean dustIgnored) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("traceId", traceId);
        data.put("discrepancyType", discrepancyType);
        data.put("exchangeValue", exchangeValue);
        data.put("internalValue", internalValue);
        data.put("delta", delta);
        data.put("dustIgnored", dustIgnored);
        if (dustIgnored) {
            logger.infoEvent("spot_sync", "DUST_IGNORED", traceId, data);
        } else {
            logger.warnEvent("spot_sync", "spot_discrepancy_detected", traceId, data);
        }
    }

    /**
     * A size is dust when its absolute value is zero or falls below any of four limits: tradable
     * base precision, economic notional, the symbol's effective minimum quantity, or its effective
     * minimum notional at the reference price.
     */
    private boolean isDustExposure(String symbol, BigDecimal quantity, BigDecimal referencePrice) {
        BigDecimal qty = value(quantity).abs();
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            return true;
        }
        BigDecimal notional = qty.multiply(value(referencePrice));
        return ExchangePrecisionPolicy.isUntradableBaseDust(symbol, qty)
                || ExchangePrecisionPolicy.isEconomicDust(notional)
                || qty.compareTo(ExchangeExecutionFloorPolicy.effectiveMinQty(symbol, null)) < 0
                || notional.compareTo(ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, null)) < 0;
    }

    /**
     * Strictly-below test against the base tolerance; null counts as zero and is therefore dust.
     */
    private boolean isBaseDust(BigDecimal amount) {
        return value(amount).abs().compareTo(BASE_DUST_TOLERANCE) < 0;
    }

    private boolean isQuoteDust(BigDecimal amount) {
        return value(amount).abs().compareTo(QUOTE_DUST_TOLERANCE) < 0;
    }

    /**
     * True unless liabilities are marked exchange-confirmed and the cost basis source is one of
     * the two accepted values; a null snapshot or exposure is best effort. The liability test is
     * case-sensitive, but the source match ignores case, so canonical_trade_replay also qualifies.
     */
    private boolean isBestEffort(SpotPortfolioSnapshot portfolio) {
        if (portfolio == null || portfolio.getExposure() == null) {
            return true;
        }
        String liabilityState = portfolio.getExposure().getLiabilityState();
        String costBasisSource = portfolio.getExposure().getCostBasisSource();
        boolean liabilitiesConfirmed = liabilityState != null
                && liabilityState.contains("EXCHANGE_CONFIRMED");
        boolean costBasisReliable = costBasisSource != null
                && ("CANONICAL_TRADE_REPLAY".equalsIgnoreCase(costBasisSource)
                || "BEST_EFFORT_NO_HISTORY".equalsIgnoreCase(costBasisSource));
        return !liabilitiesConfirmed || !costBasisReliable;
    }

    /**
     * Pairs a trade with its order id and the timestamp that canonicalSpotTrades sorts by.
     */
    private record HistoricalTrade(String orderId, OrderResponse trade, long timestamp) {
    }
}
