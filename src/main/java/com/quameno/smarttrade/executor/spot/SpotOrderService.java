/*
 * Wraps the signed REST client for spot orders: it builds JSON bodies or query strings, sends
 * them, rejects any reply whose retCode is not 0, and turns results into OrderResponse objects
 * through the mapper. Order creation derives a link id of at most 36 characters and fills defaults
 * for order filter and time in force. Cancels and lookups always use the symbol from AgentConfig,
 * never one from the caller. Order lookup falls back from the realtime endpoint to the history
 * endpoint, and execution listing follows page cursors up to a page cap.
 */
package com.quameno.smarttrade.executor.spot;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.bybit.BybitExecutionMapper;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotOrderService {

    /**
     * Upper bound for orderLinkId; safeOrderLinkId never returns a longer id, and it hashes longer
     * ones down to exactly this length.
     */
    static final int MAX_ORDER_LINK_ID_LENGTH = 36;

    private static final Logger LOGGER = LoggerFactory.getLogger(SpotOrderService.class);

    private final BybitRestClient restClient;
    private final BybitExecutionMapper mapper;
    private final ObjectMapper objectMapper;
    private final AgentConfig config;

    public SpotOrderService(BybitRestClient restClient, BybitExecutionMapper mapper, ObjectMapper objectMapper, AgentConfig config) {
        this.restClient = restClient;
        this.mapper = mapper;
        this.objectMapper = objectMapper;
        this.config = config;
    }

    /**
     * Builds the body in a LinkedHashMap so fields serialize and log in insertion order; optional
     * fields are left out when null or blank rather than sent empty. A reply whose retCode is not
     * 0 throws IOException.
     */
    public OrderResponse createOrder(OrderRequest request) throws IOException {
        Map<String, Object> payload = new LinkedHashMap<>();
        String orderLinkId = safeOrderLinkId(request);
        payload.put("category", "spot");
        payload.put("symbol", request.getSymbol());
        // The borrow flag is sent as 1 or 0, not as a boolean.
        payload.put("isLeverage", request.isMarginBorrowEnabled() ? 1 : 0);
        // Any side other than BUY, including null, is sent as Sell.
        payload.put("side", request.getSide() == SignalType.BUY ? "Buy" : "Sell");
        payload.put("orderType", request.getOrderType());
        // toPlainString avoids exponent notation, so 1E-5 goes out as 0.00001; a null quantity
        // throws here.
        payload.put("qty", request.getQuantity().toPlainString());
        if (request.getMarketUnit() != null && !request.getMarketUnit().isBlank()) {
            payload.put("marketUnit", request.getMarketUnit());
        }
        payload.put("orderLinkId", orderLinkId);
        if (request.getOrderFilter() != null && !request.getOrderFilter().isBlank()) {
            payload.put("orderFilter", request.getOrderFilter());
        } else if (request.isMarginBorrowEnabled()) {
            payload.put("orderFilter", "Order");
        }
        if (request.getTimeInForce() != null && !request.getTimeInForce().isBlank()) {
            payload.put("timeInForce", request.getTimeInForce());
        } else if ("Market".equalsIgnoreCase(request.getOrderType())) {
            payload.put("timeInForce", "IOC");
        }
        if (request.getPrice() != null) {
            payload.put("price", request.getPrice().toPlainString());
        }
        if (request.getTriggerPrice() != null) {
            payload.put("triggerPrice", request.getTriggerPrice().toPlainString());
        }
        if (request.getStopLoss() != null) {
            payload.put("stopLoss", request.getStopLoss().toPlainString());
        }
        if (request.getTakeProfit() != null) {
            payload.put("takeProfit", request.getTakeProfit().toPlainString());
        }
        LOGGER.info("module=spot_order_service action=create_order traceId={} payload={}", request.getTraceId(), payload);
        JsonNode response = restClient.postSigned("/v5/order/create", writeJson(payload));
        // A failed reply throws here, before mapping, so the mapper only sees replies with retCode
        // 0.
        ensureSuccess(response);
        return mapper.toOrderResponse(response);
    }

    /**
     * Takes the first non-blank of client order id, trace id, or symbol-side-nanoTime; the last of
     * these changes on every call. Sanitized ids of 36 chars or fewer pass through unchanged. A
     * longer id becomes a 3-char prefix, a dash and the 32 hex digits of a name-based UUID of the
     * whole sanitized id, so the same input always gives the same result. Example: a 50-char id
     * starting with BTCUSDT yields BTC- plus 32 hex digits, 36 chars in all.
     */
    String safeOrderLinkId(OrderRequest request) {
        String raw = request.getClientOrderId();
        if (raw == null || raw.isBlank()) {
            raw = request.getTraceId();
        }
        if (raw == null || raw.isBlank()) {
            raw = request.getSymbol() + "-" + request.getSide() + "-" + System.nanoTime();
        }
        String sanitized = sanitizeOrderLinkId(raw);
        if (sanitized.length() <= MAX_ORDER_LINK_ID_LENGTH) {
            return sanitized;
        }

        String hash = UUID.nameUUIDFromBytes(sanitized.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        int prefixLength = Math.max(0, MAX_ORDER_LINK_ID_LENGTH - hash.length() - 1);
        String prefix = sanitized.substring(0, Math.min(prefixLength, sanitized.length()));
        return prefix + "-" + hash.substring(0, MAX_ORDER_LINK_ID_LENGTH - prefix.length() - 1);
    }

    /**
     * Replaces every char outside ASCII letters, digits, dash and underscore with a dash, keeping
     * the length, so abc.def:1 becomes abc-def-1.
     */
    private String sanitizeOrderLinkId(String raw) {
        StringBuilder builder = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9')
                    || ch == '-'
                    || ch == '_') {
                builder.append(ch);
            } else {
                builder.append('-');
            }
        }
        return builder.toString();
    }

    /**
     * Cancels by exchange order id within the configured symbol only; a non-zero retCode surfaces
     * as IOException.
     */
    public void cancelOrder(String orderId) throws IOException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", "spot");
        payload.put("symbol", config.getSymbol());
        payload.put("orderId", orderId);
        JsonNode response = restClient.postSigned("/v5/order/cancel", writeJson(payload));
        ensureSuccess(response);
    }

    public List<OrderResponse> getOpenOrders() throws IOException {
        String query = "category=spot&symbol=" + encode(config.getSymbol()) + "&openOnly=0";
        JsonNode response = restClient.getSigned("/v5/order/realtime", query);
        ensureSuccess(response);
        return mapper.toOrderResponses(response);
    }

    /**
     * Asks the realtime endpoint first and queries history only when that finds nothing, so a live
     * order costs one request and a miss costs two.
     */
    public Optional<OrderResponse> getOrder(String orderId, String clientOrderId) throws IOException {
        Optional<OrderResponse> realtime = getOrderFromEndpoint("/v5/order/realtime", orderId, clientOrderId);
        if (realtime.isPresent()) {
            return realtime;
        }
        return getOrderFromEndpoint("/v5/order/history", orderId, clientOrderId);
    }

    /**
     * orderId takes precedence when both ids are set. If both are blank, it returns empty without
     * sending any request. Only the first mapped order is kept.
     */
    private Optional<OrderResponse> getOrderFromEndpoint(String endpoint, String orderId, String clientOrderId) throws IOException {
        StringBuilder query = new StringBuilder("category=spot&symbol=").append(encode(config.getSymbol()));
        if (orderId != null && !orderId.isBlank()) {
            query.append("&orderId=").append(encode(orderId));
        } else if (clientOrderId != null && !clientOrderId.isBlank()) {
            query.append("&orderLinkId=").append(encode(clientOrderId));
        } else {
            return Optional.empty();
        }
        JsonNode response = restClient.getSigned(endpoint, query.toString());
        ensureSuccess(response);
        return mapper.toOrderResponses(response).stream().findFirst();
    }

    public List<OrderResponse> getRecentExecutions() throws IOException {
        // Uses 50 per page over at most 5 pages, so up to 250 executions.
        return getRecentExecutions(50, 5);
    }

    /**
     * Follows nextPageCursor page by page; a pageSize or maxPages below 1 is raised to 1. Stops on
     * an empty or non-array list, a blank cursor, or the page cap, and returns entries in the
     * order they were received.
     */
    public List<OrderResponse> getRecentExecutions(int pageSize, int maxPages) throws IOException {
        List<OrderResponse> trades = new ArrayList<>();
        String cursor = null;
        int pages = 0;

        while (pages < Math.max(1, maxPages)) {
            StringBuilder query = new StringBuilder("category=spot")
                    .append("&symbol=").append(encode(config.getSymbol()))
                    .append("&limit=").append(Math.max(1, pageSize));
            if (cursor != null && !cursor.isBlank()) {
                query.append("&cursor=").append(encode(cursor));
            }

            JsonNode response = restClient.getSigned("/v5/execution/list", query.toString());
            ensureSuccess(response);

            JsonNode result = response.path("result");
            JsonNode list = result.path("list");
            if (!list.isArray() || list.isEmpty()) {
                break;
            }

            for (JsonNode item : list) {
                // Each execution is built here rather than by the mapper and is always marked
                // FILLED; a missing symbol falls back to the configured one and a missing execType
                // to Trade.
                trades.add(OrderResponse.builder()
                        .orderId(item.path("orderId").asText(null))
                        .clientOrderId(item.path("orderLinkId").asText(null))
                        .symbol(item.path("symbol").asText(config.getSymbol()))
                        .side(item.path("side").asText(null))
                        .status(OrderStatus.FILLED)
                        .executedQty(decimalText(item, "execQty", "cumExecQty"))
                        .averagePrice(decimalText(item, "execPrice", "avgPrice"))
                        .execFee(decimalText(item, "execFee", "cumExecFee"))
                        .feeCurrency(item.path("feeCurrency").asText(null))
                        .rawStatus(item.path("execType").asText("Trade"))
                        .executedAtEpochMillis(longText(item, "execTime", "createdTime"))
                        .build());
            }

            pages++;
            // A missing or blank cursor means there are no further pages.
            cursor = result.path("nextPageCursor").asText(null);
            if (cursor == null || cursor.isBlank()) {
                break;
            }
        }

        return trades;
    }

    /**
     * Reads the primary field, then the fallback, then 0 when the fallback field is missing; text
     * that is not a number throws NumberFormatException.
     */
    private BigDecimal decimalText(JsonNode node, String primary, String fallback) {
        String value = node.path(primary).asText(null);
        if (value == null || value.isBlank()) {
            value = node.path(fallback).asText("0");
        }
        return new BigDecimal(value);
    }

    /**
     * Same fallback order as decimalText, but returns null instead of a default when both fields
     * are missing or blank; non-numeric text throws.
     */
    private Long longText(JsonNode node, String primary, String fallback) {
        String value = node.path(primary).asText(null);
        if (value == null || value.isBlank()) {
            value = node.path(fallback).asText(null);
        }
        if (value == null || value.isBlank()) {
            return null;
        }
        return Long.parseLong(value);
    }

    private void ensureSuccess(JsonNode response) throws IOException {
        // A missing retCode reads as -1, so a reply without one also counts as a failure; retMsg,
        // or unknown, goes into the message.
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    private String encode(String value) {
        // Uses UTF-8 form encoding, so spaces become plus signs.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Turns Jackson's checked serialization error into an unchecked IllegalStateException, so
     * IOException stays reserved for transport and API failures.
     */
    private String writeJson(Map<String, Object> payload) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Failed to serialize spot Bybit payload", exception);
        }
    }
}
