/*
 * Turns Bybit V5 order, order-list, execution-list and position replies into the executor's
 * OrderResponse, OrderStatus and Position. Callers check retCode before mapping, so these methods
 * only read result. Numbers arrive as strings; a missing or blank value reads as zero for
 * quantities and prices. A create-order acknowledgement carries only the ids, so its status is
 * UNKNOWN until the order is queried again; an order-list entry carries its orderStatus, which is
 * translated to the normalized lifecycle; an execution-list entry (execId) is a fill, so FILLED.
 */
package com.quameno.smarttrade.executor.bybit;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionOrigin;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BybitExecutionMapper {

    /**
     * Maps the result of /v5/order/create (or any reply whose result is a single order).
     */
    public OrderResponse toOrderResponse(JsonNode response) {
        return toOrder(response.path("result"));
    }

    /**
     * Maps every entry of result.list, in the order received; a missing list gives an empty list.
     */
    public List<OrderResponse> toOrderResponses(JsonNode response) {
        List<OrderResponse> orders = new ArrayList<>();
        JsonNode list = response.path("result").path("list");
        if (list.isArray()) {
            for (JsonNode item : list) {
                orders.add(toOrder(item));
            }
        }
        return orders;
    }

    /**
     * Status of the first entry of result.list; UNKNOWN when the list is empty.
     */
    public OrderStatus toOrderStatus(JsonNode response) {
        JsonNode first = response.path("result").path("list").path(0);
        if (first.isMissingNode()) {
            return OrderStatus.UNKNOWN;
        }
        return toStatus(text(first, "orderStatus"));
    }

    /**
     * The first entry for the symbol with a positive size becomes an open position taken over
     * from the exchange; without one the position is flat.
     */
    public Position toPosition(JsonNode response, String symbol) {
        JsonNode list = response.path("result").path("list");
        if (list.isArray()) {
            for (JsonNode item : list) {
                String itemSymbol = text(item, "symbol");
                BigDecimal size = decimal(item, "size");
                if ((itemSymbol == null || itemSymbol.equalsIgnoreCase(symbol)) && size.compareTo(BigDecimal.ZERO) > 0) {
                    return Position.builder()
                            .symbol(symbol)
                            .side(toSide(text(item, "side")))
                            .size(size)
                            .notional(decimal(item, "positionValue"))
                            .entryPrice(decimal(item, "avgPrice"))
                            .currentPrice(decimal(item, "markPrice"))
                            .unrealizedPnl(decimal(item, "unrealisedPnl"))
                            .stopLoss(decimal(item, "stopLoss"))
                            .takeProfit(decimal(item, "takeProfit"))
                            .trailingEnabled(false)
                            .status(PositionStatus.OPEN)
                            .origin(PositionOrigin.EXTERNAL_EXCHANGE)
                            .build();
                }
            }
        }
        return Position.flat(symbol);
    }

    private OrderResponse toOrder(JsonNode node) {
        String rawStatus = text(node, "orderStatus");
        return OrderResponse.builder()
                .orderId(text(node, "orderId"))
                .clientOrderId(text(node, "orderLinkId"))
                .symbol(text(node, "symbol"))
                .side(text(node, "side"))
                .status(rawStatus == null && text(node, "execId") != null ? OrderStatus.FILLED : toStatus(rawStatus))
                .executedQty(decimal(node, "cumExecQty", "execQty"))
                .averagePrice(decimal(node, "avgPrice", "execPrice"))
                .execFee(decimal(node, "cumExecFee", "execFee"))
                .feeCurrency(text(node, "feeCurrency"))
                .rawStatus(rawStatus)
                .executedAtEpochMillis(epochMillis(node, "updatedTime", "execTime", "createdTime"))
                .build();
    }

    private OrderStatus toStatus(String rawStatus) {
        if (rawStatus == null) {
            return OrderStatus.UNKNOWN;
        }
        return switch (rawStatus) {
            case "New", "Created", "Untriggered", "Triggered", "Active" -> OrderStatus.NEW;
            case "PartiallyFilled", "PartiallyFilledCanceled" -> OrderStatus.PARTIALLY_FILLED;
            case "Filled" -> OrderStatus.FILLED;
            case "Cancelled", "Deactivated" -> OrderStatus.CANCELED;
            case "Rejected" -> OrderStatus.REJECTED;
            default -> OrderStatus.UNKNOWN;
        };
    }

    private SignalType toSide(String side) {
        if ("Buy".equalsIgnoreCase(side)) {
            return SignalType.BUY;
        }
        if ("Sell".equalsIgnoreCase(side)) {
            return SignalType.SELL;
        }
        return SignalType.NONE;
    }

    private String text(JsonNode node, String field) {
        String value = node.path(field).asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    private BigDecimal decimal(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = text(node, field);
            if (value != null) {
                return new BigDecimal(value);
            }
        }
        return BigDecimal.ZERO;
    }

    private Long epochMillis(JsonNode node, String... fields) {
        for (String field : fields) {
            String value = text(node, field);
            if (value != null) {
                return Long.parseLong(value);
            }
        }
        return null;
    }
}
