/*
 * Records the evidence around spot order execution without placing orders itself. It appends
 * margin-contract events and terminal order results to the execution history store. It appends a
 * markdown margin diagnostic report under the reports directory. When a filled or partly filled
 * reduce/close order shrinks an existing exposure, it also writes a trade record whose realized
 * PnL is net of fees and interest. Every history record takes the symbol from the config and a
 * snapshot of the position manager's current position at the time it is written, so the position
 * shown is whatever is current when the helper runs.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginAccountDiagnostic;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Quantity;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowReadiness;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.storage.StoragePaths;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpotExecutionEngine implements ExecutionEngine {

    /**
     * Supplies the traded symbol stamped on every history record and report entry.
     */
    private final AgentConfig config;
    /**
     * Read at record time for the position snapshot attached to history records and for the
     * report's position state.
     */
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    /**
     * May be null: the trade-outcome path checks for this and then writes nothing.
     */
    private final TradeHistoryStore tradeHistoryStore;
    private final AgentLogger logger;

    /**
     * Appends one CONTRACT-sourced execution record describing the margin contract behind a
     * decision. It does nothing at all when either the decision or the contract is null, so
     * callers may pass an absent contract freely.
     */
    private void appendContractEvent(
            RiskDecision riskDecision,
            MarginExecutionContract contract,
            String event,
            String status,
            String note) {
        if (riskDecision == null || contract == null) {
            return;
        }
        Quantity orderQty = contract.getOrderQty();
        Quantity borrowAmount = contract.getBorrowAmount();
        // The caller's note comes first and the contract fields follow after " | " as
        // semicolon-separated key=value pairs, so the free text and the contract details stay
        // distinguishable in one note string.
        String contractNote = note
                + " | intent=" + contract.getIntent()
                + "; orderRole=" + contract.getOrderRole()
                + "; marketUnit=" + contract.getMarketUnit()
                + "; orderQty=" + quantityLabel(orderQty)
                + "; borrowAmount=" + quantityLabel(borrowAmount)
                + "; borrowRequired=" + contract.isBorrowRequired()
                + "; minRuleType=" + contract.getMinRuleType();
        // The timestamp is taken from the wall clock at append time, not from the decision, so
        // contract events are ordered by when they were logged.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("CONTRACT")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(orderQty == null ? BigDecimal.ZERO : orderQty.amount())
                .status(status)
                .note(contractNote)
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Renders a quantity as "amount unit asset", or the literal "null", so contract notes and
     * report lines never throw on a missing quantity.
     */
    private String quantityLabel(Quantity quantity) {
        if (quantity == null) {
            return "null";
        }
        return quantity.amount() + " " + quantity.getUnit() + " " + quantity.getAsset();
    }

    /**
     * Chooses which readiness carries the spot margin mode. A SELL looks at base-asset readiness
     * first and any other signal, including none, looks at quote-asset readiness. If the preferred
     * one has no margin status, base and then quote are tried, and null is returned when neither
     * has a status.
     */
    private Integer diagnosticSpotMarginMode(
            RiskDecision riskDecision,
            BybitSpotMarginBorrowReadiness baseReadiness,
            BybitSpotMarginBorrowReadiness quoteReadiness) {
        // Example: a SELL with base readiness lacking a margin status but quote readiness having
        // one skips to the fallbacks and returns the quote mode.
        BybitSpotMarginBorrowReadiness selected = riskDecision.getSignalType() == SignalType.SELL
                ? baseReadiness
                : quoteReadiness;
        if (selected != null && selected.getSpotMarginStatus() != null) {
            return selected.getSpotMarginStatus().getSpotMarginMode();
        }
        if (baseReadiness != null && baseReadiness.getSpotMarginStatus() != null) {
            return baseReadiness.getSpotMarginStatus().getSpotMarginMode();
        }
        if (quoteReadiness != null && quoteReadiness.getSpotMarginStatus() != null) {
            return quoteReadiness.getSpotMarginStatus().getSpotMarginMode();
        }
        return null;
    }

    /**
     * Unlike the mode lookup, leverage ignores the trade side: base readiness wins whenever it has
     * a margin status, then quote, and zero means neither reported one.
     */
    private BigDecimal diagnosticLeverage(
            BybitSpotMarginBorrowReadiness baseReadiness,
            BybitSpotMarginBorrowReadiness quoteReadiness) {
        if (baseReadiness != null && baseReadiness.getSpotMarginStatus() != null) {
            return value(baseReadiness.getSpotMarginStatus().getEffectiveLeverage());
        }
        if (quoteReadiness != null && quoteReadiness.getSpotMarginStatus() != null) {
            return value(quoteReadiness.getSpotMarginStatus().getEffectiveLeverage());
        }
        return BigDecimal.ZERO;
    }

    /**
     * The readiness reason takes priority. Otherwise the borrowing status reason is used, and
     * "unavailable" is returned only when the borrowing status is null too.
     */
    private String readinessReason(BybitSpotMarginBorrowReadiness readiness, BorrowingStatus borrowingStatus) {
        if (readiness != null && readiness.getReason() != null) {
            return readiness.getReason();
        }
        return borrowingStatus == null ? "unavailable" : borrowingStatus.getReason();
    }

    /**
     * One-line summary of a margin diagnostic for log or history notes, or "unavailable" for a
     * null diagnostic.
     */
    private String diagnosticSummary(MarginAccountDiagnostic diagnostic) {
        if (diagnostic == null) {
            return "unavailable";
        }
        return "accountType=" + diagnostic.getAccountType()
                + "; spotMarginMode=" + diagnostic.getSpotMarginMode()
                + "; borrowingStatus=" + diagnostic.getBorrowingStatus()
                + "; baseFree=" + diagnostic.getBaseFree()
                + "; quoteFree=" + diagnostic.getQuoteFree()
                + "; baseMaxBorrowable=" + diagnostic.getBaseMaxBorrowable()
                + "; quoteMaxBorrowable=" + diagnostic.getQuoteMaxBorrowable()
                + "; blockingReasons=" + diagnostic.getBlockingReasons();
    }

    /**
     * Appends one markdown section per call to margin-pretrade-diagnostic.md and never rewrites
     * earlier sections. Order request, order response and the post-borrow wallet are optional and
     * print as N/A when absent, so this can run both before and after an order is sent.
     */
    private void appendMarginDiagnosticReport(
            RiskDecision decision,
            MarginAccountDiagnostic diagnostic,
            OrderRequest orderRequest,
            OrderResponse orderResponse,
            AccountSnapshot walletAfterBorrow,
            String finalDecision) {
        if (decision == null || diagnostic == null) {
            return;
        }
        try {
            // The reports directory comes from the default storage paths, not from the agent
            // config.
            Path report = StoragePaths.defaults().reportsDir().resolve("margin-pretrade-diagnostic.md");
            // Creates the reports directory on first use so the append below does not fail for a
            // missing parent.
            Files.createDirectories(report.getParent());
            StringBuilder builder = new StringBuilder();
            // The title and preamble are written only when the file does not exist yet, so
            // repeated calls produce a single header followed by many sections.
            if (!Files.exists(report)) {
                builder.append("# Margin Pretrade Diagnostic\n\n");
                builder.append("No API keys, signatures, secrets or sensitive headers are recorded here.\n\n");
            }
            // Each section is headed by the current instant and the trace id, which ties it to the
            // matching execution history records.
            builder.append("## ").append(Instant.now()).append(" ").append(decision.getTraceId()).append("\n\n");
            builder.append("- side planejado: ").append(decision.getSignalType()).append("\n");
            builder.append("- symbol: ").append(config.getSymbol()).append("\n");
            builder.append("- accountType: ").append(diagnostic.getAccountType()).append("\n");
            builder.append("- spotMarginMode: ").append(diagnostic.getSpotMarginMode()).append("\n");
            builder.append("- leverage: ").append(diagnostic.getLeverage()).append("\n");
            builder.append("- baseCoin/quoteCoin: ").append(diagnostic.getBaseCoin()).append("/")
                    .append(diagnostic.getQuoteCoin()).append("\n");
            builder.append("- baseFree/quoteFree: ").append(diagnostic.getBaseFree()).append("/")
                    .append(diagnostic.getQuoteFree()).append("\n");
            builder.append("- base collateral status: ").append(diagnostic.isBaseCollateralEnabled()).append("\n");
            builder.append("- quote collateral status: ").append(diagnostic.isQuoteCollateralEnabled()).append("\n");
            builder.append("- base borrowability: ").append(diagnostic.isBaseBorrowable()).append("\n");
            builder.append("- quote borrowability: ").append(diagnostic.isQuoteBorrowable()).append("\n");
            builder.append("- base maxBorrowable: ").append(diagnostic.getBaseMaxBorrowable()).append("\n");
            builder.append("- quote maxBorrowable: ").append(diagnostic.getQuoteMaxBorrowable()).append("\n");
            builder.append("- borrowingStatus: ").append(diagnostic.getBorrowingStatus()).append("\n");
            builder.append("- plannedBorrow: ").append(diagnostic.getPlannedBorrow()).append("\n");
            MarginExecutionContract contract = diagnostic.getExecutionContract();
            builder.append("- contract intent/orderRole: ")
                    .append(contract == null ? "N/A" : contract.getIntent() + "/" + contract.getOrderRole())
                    .append("\n");
            builder.append("- contract orderQty: ")
                    .append(contract == null ? "N/A" : quantityLabel(contract.getOrderQty()))
                    .append("\n");
            builder.append("- contract borrowAmount: ")
                    .append(contract == null ? "N/A" : quantityLabel(contract.getBorrowAmount()))
                    .append("\n");
            builder.append("- contract marketUnit: ")
                    .append(contract == null ? "N/A" : contract.getMarketUnit())
                    .append("\n");
            builder.append("- contract minRuleType: ")
                    .append(contract == null ? "N/A" : contract.getMinRuleType())
                    .append("\n");
            builder.append("- wallet before borrow: baseFree=").append(diagnostic.getBaseFree())
                    .append(" quoteFree=").append(diagnostic.getQuoteFree()).append("\n");
            builder.append("- wallet after borrow: ")
                    .append(walletAfterBorrow == null ? "N/A"
                            : "baseFree=" + walletAfterBorrow.getBaseFree()
                            + " quoteFree=" + walletAfterBorrow.getQuoteFree())
                    .append("\n");
            // Prints true whenever a post-borrow wallet snapshot was supplied; the balances
            // themselves are not compared.
            builder.append("- borrowed amount became usable: ").append(walletAfterBorrow != null).append("\n");
            // Shows the exchange-shaped field map rather than the request object.
            builder.append("- order payload sanitizado: ").append(orderRequest == null ? "N/A" : sanitizedBybitPayload(orderRequest)).append("\n");
            builder.append("- order ack: ").append(orderResponse == null ? "N/A" : orderResponse.getStatus()).append("\n");
            builder.append("- terminal order status: ").append(orderResponse == null ? "N/A" : orderResponse.getStatus()).append("\n");
            // Value is executed quantity times average price. Example: 0.02 filled at 50000 prints
            // "0.02/1000.00".
            builder.append("- execution qty/value: ")
                    .append(orderResponse == null ? "0/0" : value(orderResponse.getExecutedQty()) + "/" + value(orderResponse.getExecutedQty()).multiply(value(orderResponse.getAveragePrice())))
                    .append("\n");
            builder.append("- liability state: ").append(diagnostic.getPlannedBorrow().compareTo(BigDecimal.ZERO) > 0 ? "PLANNED" : "NONE").append("\n");
            builder.append("- position state: ")
                    .append(positionManager.getCurrentPosition() == null ? "UNKNOWN" : positionManager.getCurrentPosition().getStatus())
                    .append("\n");
            builder.append("- blocking reasons: ").append(diagnostic.getBlockingReasons()).append("\n");
            builder.append("- decision final: ").append(finalDecision).append("\n\n");
            // CREATE with APPEND adds to an existing file or starts a new one and never truncates
            // earlier sections.
            Files.writeString(report, builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            logger.warnEvent("spot_executor", "margin_diagnostic_report_failed", decision.getTraceId(), Map.of(
                    "reason", exception.getMessage() == null ? "" : exception.getMessage()
            ));
        }
    }

    /**
     * Zero or negative delays return at once. On interruption the thread's interrupt flag is set
     * again instead of being dropped, so callers further up can still see the interruption.
     */
    private void sleepQuietly(long delayMs) {
        if (delayMs <= 0) {
            return;
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    // Order fields as sent to the exchange, without credentials or signatures, for reporting.
    private Map<String, Object> sanitizedBybitPayload(OrderRequest request) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", "spot");
        payload.put("symbol", request.getSymbol());
        // The exchange expects the leverage flag as 1 or 0, not as a boolean.
        payload.put("isLeverage", request.isMarginBorrowEnabled() ? 1 : 0);
        // Any side other than BUY, including null, is reported as "Sell".
        payload.put("side", request.getSide() == SignalType.BUY ? "Buy" : "Sell");
        payload.put("orderType", request.getOrderType());
        // toPlainString keeps quantities like 1E-8 in plain decimal form in the report.
        payload.put("qty", request.getQuantity() == null ? null : request.getQuantity().toPlainString());
        payload.put("marketUnit", request.getMarketUnit());
        payload.put("timeInForce", request.getTimeInForce());
        payload.put("orderFilter", request.getOrderFilter());
        payload.put("orderLinkId", request.getClientOrderId());
        return payload;
    }

    /**
     * Maps an order response to a history event name. A null response counts as an exchange
     * rejection, and statuses that are still open or unconfirmed (NEW, PENDING_CONFIRMATION,
     * UNKNOWN) count only as accepted, not as terminal.
     */
    private String terminalOrderEvent(OrderResponse response) {
        if (response == null) {
            return "ORDER_REJECTED_BY_EXCHANGE";
        }
        return switch (response.getStatus()) {
            case FILLED -> "ORDER_TERMINAL_FILLED";
            case PARTIALLY_FILLED -> "ORDER_TERMINAL_PARTIAL";
            // Canceled and rejected orders share one cancelled event name.
            case CANCELED, REJECTED -> "ORDER_TERMINAL_CANCELLED";
            case PENDING_CONFIRMATION, UNKNOWN, NEW -> "ORDER_ACCEPTED_BY_EXCHANGE";
        };
    }

    /**
     * Writes the EXECUTOR-sourced history record for a finished execution attempt. The result must
     * be non-null because its trace id, timestamp, status and message are read directly; the
     * decision and response may be null.
     */
    private void recordTerminalExecution(
            RiskDecision riskDecision,
            ExecutionResult result,
            OrderResponse response,
            BigDecimal quantity,
            String detail) {
        // The record timestamp is the result's own timestamp, not the time of logging.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(terminalEvent(result))
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(riskDecision == null || riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(response != null && response.getAveragePrice() != null
                        ? response.getAveragePrice()
                        : riskDecision == null ? BigDecimal.ZERO : riskDecision.getEntryPrice())
                .qty(quantity == null ? BigDecimal.ZERO : quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(detail + " | " + result.getMessage())
                .aiDecision(riskDecision == null ? null : riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Books a realized trade only when an executed order that is filled or partly filled reduces
     * or closes an exposure that existed before the order. The exposure must come from the
     * portfolio snapshot taken before execution, because the realized quantity and entry prices
     * are measured against it.
     */
    private void recordSpotTradeOutcomeIfRealized(
            RiskDecision riskDecision,
            OrderResponse response,
            SpotPortfolioSnapshot beforePortfolio,
            ExecutionResult result,
            String actionType) {
        // Any missing input, an unexecuted result, an order status other than filled or partly
        // filled, or an action that does not reduce or close ends the method without writing a
        // trade record.
        if (tradeHistoryStore == null
                || riskDecision == null
                || response == null
                || result == null
                || !result.isExecuted()
                || (response.getStatus() != OrderStatus.FILLED && response.getStatus() != OrderStatus.PARTIALLY_FILLED)
                || !isReduceOrCloseAction(actionType, riskDecision)
                || beforePortfolio == null
                || beforePortfolio.getExposure() == null) {
            return;
        }
        SpotExposure exposure = beforePortfolio.getExposure();
        BigDecimal netBase = value(exposure.netBase());
        // With no net base exposure there is nothing to close, so the fill is not a realized
        // trade.
        if (netBase.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The realized quantity is capped at the size of the prior exposure, so a fill that goes
        // past flat counts only the closing part. It is rounded down to 8 decimals so it never
        // exceeds the actual fill. Example: a net base of 0.5 with 0.8 executed gives 0.50000000.
        BigDecimal qty = value(response.getExecutedQty()).min(netBase.abs()).setScale(8, RoundingMode.DOWN);
        // If the response has no positive average price, the decision's entry price stands in as
        // the exit price.
        BigDecimal exitPrice = value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getAveragePrice())
                : value(riskDecision.getEntryPrice());
        if (qty.compareTo(BigDecimal.ZERO) <= 0 || exitPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Only opposite-side fills realize PnL: a SELL against a long, or a BUY against a short.
        // Any other combination returns without a record.
        boolean closingLong = netBase.compareTo(BigDecimal.ZERO) > 0
                && riskDecision.getSignalType() == SignalType.SELL;
        boolean coveringShort = netBase.compareTo(BigDecimal.ZERO) < 0
                && riskDecision.getSignalType() == SignalType.BUY;
        if (!closingLong && !coveringShort) {
            return;
        }
        // Longs use the average long entry and shorts the average short entry. The current price
        // is the fallback when that entry is not positive, and the method gives up when both are
        // non-positive.
        BigDecimal entryPrice = closingLong
                ? value(exposure.getAvgEntryPrice())
                : value(exposure.getAvgShortEntryPrice());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            entryPrice = value(exposure.getCurrentPrice());
        }
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Example: closing a 0.5 long bought at 100 and sold at 110 gives 5. With fees 0.1 and
        // interest 0.05 the net is 4.85, so the outcome is WIN.
        BigDecimal realizedPnl = closingLong
                ? exitPrice.subtract(entryPrice).multiply(qty)
                : entryPrice.subtract(exitPrice).multiply(qty);
        realizedPnl = realizedPnl.setScale(8, RoundingMode.HALF_UP);
        BigDecimal fees = realizedFeeCost(response, exposure, exitPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal interest = realizedInterestCost(exposure, qty, netBase.abs(), exitPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal netRealizedPnl = realizedPnl.subtract(fees).subtract(interest).setScale(8, RoundingMode.HALF_UP);
        TradeOutcome outcome = netRealizedPnl.compareTo(BigDecimal.ZERO) > 0
                ? TradeOutcome.WIN
                : netRealizedPnl.compareTo(BigDecimal.ZERO) < 0 ? TradeOutcome.LOSS : TradeOutcome.BREAKEVEN;
        // The recorded signal is the side that opened the position: BUY for a closed long and SELL
        // for a covered short. Stop, take-profit and risk are zero because they are not known at
        // close time.
        tradeHistoryStore.record(TradeRecord.builder()
                .timestamp(result.getTimestamp())
                .signalType(closingLong ? SignalType.BUY : SignalType.SELL)
                .entryPrice(entryPrice)
                .stopLoss(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .takeProfit(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .positionSize(qty)
                .riskAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .realizedPnl(realizedPnl)
                .fees(fees)
                .interest(interest)
                .netRealizedPnl(netRealizedPnl)
                .outcome(outcome)
                .build());
    }

    // Share of the accrued base and quote interest attributable to the realized quantity, in quote terms.
    private BigDecimal realizedInterestCost(SpotExposure exposure, BigDecimal realizedQty, BigDecimal exposureQty, BigDecimal exitPrice) {
        // A missing exposure or quantity, or a non-positive exposure size, yields zero interest
        // rather than a division error.
        if (exposure == null || realizedQty == null || exposureQty == null || exposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // The ratio is capped at one, so a realized quantity larger than the exposure never
        // charges more than the full accrued interest.
        BigDecimal ratio = value(realizedQty).divide(exposureQty, 8, RoundingMode.HALF_UP).min(BigDecimal.ONE);
        // Base-asset interest is valued at the exit price. Example: base interest 0.001 at exit
        // 100 is 0.1; add quote interest 0.2 for 0.3. Realizing 0.5 of a 1.0 exposure gives ratio
        // 0.5, so the cost is 0.15.
        BigDecimal baseInterestNotional = value(exposure.getBaseInterest()).multiply(value(exitPrice));
        BigDecimal quoteInterest = value(exposure.getQuoteInterest());
        return baseInterestNotional.add(quoteInterest).multiply(ratio).setScale(8, RoundingMode.HALF_UP);
    }

}
