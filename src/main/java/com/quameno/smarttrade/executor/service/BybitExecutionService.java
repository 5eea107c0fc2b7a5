/*
 * Submits, cancels and queries orders, positions and trades through Bybit V5 REST endpoints, then
 * maps the JSON replies to domain models with BybitExecutionMapper. Every reply passes the same
 * retCode check before mapping, so an API error surfaces as an IOException. Category and symbol
 * for queries come from AgentConfig: cancel, status, position, open orders and trades always
 * target the configured symbol, while createOrder uses the symbol in the request. Only order
 * creation retries, and only for failures whose message looks transient. Account and symbol-rule
 * lookups are delegated to BybitAccountService and BybitMetadataService.
 */
package com.quameno.smarttrade.executor.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.bybit.BybitExecutionMapper;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.ExchangeSymbolRules;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.model.SignalType;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BybitExecutionService {
    private final BybitRestClient restClient;
    private final BybitExecutionMapper mapper;
    private final ObjectMapper objectMapper;
    private final AgentConfig config;
    private final BybitAccountService accountService;

    public BybitExecutionService(BybitRestClient restClient,
                                 BybitExecutionMapper mapper,
                                 ObjectMapper objectMapper,
                                 AgentConfig config) {
        this.restClient = restClient;
        this.mapper = mapper;
        this.objectMapper = objectMapper;
        this.config = config;
        // Created once per execution service, so its last-known-snapshot fallback persists across
        // getAccountSnapshot calls for this service's lifetime.
        this.accountService = new BybitAccountService(restClient, config);
    }

    /**
     * Validates first, so an invalid request throws IllegalArgumentException before any network
     * call; optional price, take profit and stop loss are added only when set.
     */
    public OrderResponse createOrder(OrderRequest orderRequest) throws IOException {
        validateOrder(orderRequest);
        // LinkedHashMap keeps insertion order, so the serialized JSON always lists fields in the
        // order they are put here.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", config.getBybitCategory());
        payload.put("symbol", orderRequest.getSymbol());
        // Any side other than BUY is sent as "Sell".
        payload.put("side", orderRequest.getSide() == SignalType.BUY ? "Buy" : "Sell");
        payload.put("orderType", orderRequest.getOrderType());
        // toPlainString avoids exponent notation, e.g. a quantity of 1E-7 is sent as "0.0000001".
        payload.put("qty", orderRequest.getQuantity().toPlainString());
        payload.put("orderLinkId", orderRequest.getClientOrderId());

        if (orderRequest.getPrice() != null) {
            payload.put("price", orderRequest.getPrice().toPlainString());
        }
        if (orderRequest.getTakeProfit() != null) {
            payload.put("takeProfit", orderRequest.getTakeProfit().toPlainString());
            payload.put("tpTriggerBy", "MarkPrice");
        }
        if (orderRequest.getStopLoss() != null) {
            payload.put("stopLoss", orderRequest.getStopLoss().toPlainString());
            payload.put("slTriggerBy", "MarkPrice");
        }
        // tpslMode is added once when either take profit or stop loss is present.
        if (orderRequest.getTakeProfit() != null || orderRequest.getStopLoss() != null) {
            payload.put("tpslMode", "Full");
        }

        IOException last = null;
        // With a retry count of 3, transient failures on attempts 1 and 2 are retried immediately
        // and the third failure is thrown; a non-transient failure stops at once. A count of zero
        // or less skips the loop and throws the generic error below.
        for (int attempt = 1; attempt <= config.getExecutionRetryCount(); attempt++) {
            try {
                // Every attempt resends the same body, including the same orderLinkId taken from
                // the client order id.
                JsonNode response = restClient.postSigned("/v5/order/create", writeJson(payload));
                ensureSuccess(response);
                // The create reply only acknowledges the order; DefaultExecutionEngine takes NEW as submitted.
                OrderResponse ack = mapper.toOrderResponse(response);
                return ack.getStatus() == OrderStatus.UNKNOWN ? ack.toBuilder().status(OrderStatus.NEW).build() : ack;
            } catch (IOException exception) {
                last = exception;
                if (!isTransient(exception) || attempt == config.getExecutionRetryCount()) {
                    break;
                }
            }
        }
        // Throws the last failure seen; the generic message appears only when no attempt ran.
        throw last == null ? new IOException("Unknown Bybit order submission failure") : last;
    }

    /**
     * Cancels by exchange order id on the configured symbol, not on the symbol the order was
     * created with; a single attempt with no retry.
     */
    public void cancelOrder(String orderId) throws IOException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", config.getBybitCategory());
        payload.put("symbol", config.getSymbol());
        payload.put("orderId", orderId);
        JsonNode response = restClient.postSigned("/v5/order/cancel", writeJson(payload));
        ensureSuccess(response);
    }

    public Position getCurrentPosition() throws IOException {
        // Query values are URL-encoded; the reply is checked and then mapped for the configured
        // symbol.
        String query = "category=" + encode(config.getBybitCategory()) + "&symbol=" + encode(config.getSymbol());
        JsonNode response = restClient.getPosition(query);
        ensureSuccess(response);
        return mapper.toPosition(response, config.getSymbol());
    }

    public OrderStatus getOrderStatus(String orderId) throws IOException {
        String query = "category=" + encode(config.getBybitCategory())
                + "&symbol=" + encode(config.getSymbol())
                + "&orderId=" + encode(orderId);
        JsonNode response = restClient.getOrderStatus(query);
        ensureSuccess(response);
        return mapper.toOrderStatus(response);
    }

    /**
     * Queries the same endpoint as getOrderStatus, with openOnly=0 and no order id, and maps the
     * whole list.
     */
    public List<OrderResponse> getOpenOrders() throws IOException {
        String query = "category=" + encode(config.getBybitCategory())
                + "&symbol=" + encode(config.getSymbol())
                + "&openOnly=0";
        JsonNode response = restClient.getOrderStatus(query);
        ensureSuccess(response);
        return mapper.toOrderResponses(response);
    }

    /**
     * Returns at most 20 executions for the configured symbol, mapped into OrderResponse objects.
     */
    public List<OrderResponse> getRecentTrades() throws IOException {
        String query = "category=" + encode(config.getBybitCategory())
                + "&symbol=" + encode(config.getSymbol())
                + "&limit=20";
        JsonNode response = restClient.getSigned("/v5/execution/list", query);
        ensureSuccess(response);
        return mapper.toOrderResponses(response);
    }

    /**
     * A new metadata service is built on every call, so its cache starts empty and each call
     * fetches instrument info again.
     */
    public ExchangeSymbolRules getSymbolRules() throws IOException {
        return new BybitMetadataService(restClient, config).currentRules();
    }

    public AccountSnapshot getAccountSnapshot() throws IOException {
        return accountService.getAccountSnapshot();
    }

    /**
     * Missing retCode reads as -1 and counts as failure; the exception message carries retMsg or
     * "unknown".
     */
    private void ensureSuccess(JsonNode response) throws IOException {
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    /**
     * Form-encodes with UTF-8, e.g. a space becomes "+".
     */
    private String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Serialization errors become IllegalStateException, which the retry loop in createOrder does
     * not catch, so they are never retried.
     */
    private String writeJson(Map<String, Object> payload) {
        try {
            return objectMapper.writeValueAsString(payload);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("Failed to serialize Bybit payload", exception);
        }
    }

    /**
     * Rejects null requests, blank symbol or order type, a missing side, and a quantity that is
     * missing or not above zero.
     */
    private void validateOrder(OrderRequest orderRequest) {
        if (orderRequest == null) {
            throw new IllegalArgumentException("Order request is required");
        }
        if (orderRequest.getSymbol() == null || orderRequest.getSymbol().isBlank()) {
            throw new IllegalArgumentException("Order symbol is required");
        }
        if (orderRequest.getSide() == null) {
            throw new IllegalArgumentException("Order side is required");
        }
        if (orderRequest.getQuantity() == null || orderRequest.getQuantity().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Order quantity must be greater than zero");
        }
        if (orderRequest.getOrderType() == null || orderRequest.getOrderType().isBlank()) {
            throw new IllegalArgumentException("Order type is required");
        }
        // The order type is compared case-insensitively; only Limit orders require a positive
        // price, and other types may omit it.
        if ("Limit".equalsIgnoreCase(orderRequest.getOrderType())
                && (orderRequest.getPrice() == null || orderRequest.getPrice().compareTo(BigDecimal.ZERO) <= 0)) {
            throw new IllegalArgumentException("Limit order price must be greater than zero");
        }
        // Stop loss and take profit are optional, but when present they must be above zero.
        if (orderRequest.getStopLoss() != null && orderRequest.getStopLoss().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Stop loss must be greater than zero");
        }
        if (orderRequest.getTakeProfit() != null && orderRequest.getTakeProfit().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Take profit must be greater than zero");
        }
    }

    /**
     * Classifies by lower-cased substring: "HTTP 503 Service Unavailable" or "read timeout" is
     * transient, while "Bybit API error: insufficient balance" is not; a null message is never
     * transient.
     */
    private boolean isTransient(IOException exception) {
        String message = exception.getMessage();
        if (message == null) {
            return false;
        }
        String normalized = message.toLowerCase();
        return normalized.contains("timeout")
                || normalized.contains("tempor")
                || normalized.contains("connection reset")
                || normalized.contains("http 429")
                || normalized.contains("http 502")
                || normalized.contains("http 503")
                || normalized.contains("http 504");
    }
}
