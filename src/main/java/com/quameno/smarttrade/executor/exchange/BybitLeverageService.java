/*
 * Applies one leverage value to both the buy and sell sides of the configured symbol and category
 * on Bybit, and keeps the outcome so status() can report it without another request. configure()
 * either short-circuits when leverage is disabled, or validates and rounds the value through
 * normalizeLeverage, sends it with the REST client, checks retCode, and only then replaces the
 * stored settings. lastStatus is the only shared state, and it is volatile so readers on other
 * threads see the latest settings object.
 */
package com.quameno.smarttrade.executor.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.memory.log.AgentLogger;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

public class BybitLeverageService implements LeverageService {

    private final BybitRestClient restClient;
    private final AgentConfig config;
    private final AgentLogger logger;
    /**
     * Starts as an unapplied 1x placeholder so status() never returns null before the first
     * configure call; each later write swaps in a whole new object.
     */
    private volatile LeverageSettings lastStatus = LeverageSettings.builder()
            .buyLeverage(BigDecimal.ONE)
            .sellLeverage(BigDecimal.ONE)
            .applied(false)
            .message("leverage not configured")
            .build();

    public BybitLeverageService(BybitRestClient restClient, AgentConfig config, AgentLogger logger) {
        this.restClient = restClient;
        this.config = config;
        this.logger = logger;
    }

    @Override
    public LeverageSettings configure(BigDecimal leverage, ExchangeInstrumentRules rules) throws IOException {
        // When disabled, this reports 1x as not applied without calling the exchange, and it
        // overwrites any earlier applied status.
        if (!config.isLeverageEnabled()) {
            lastStatus = LeverageSettings.builder().buyLeverage(BigDecimal.ONE).sellLeverage(BigDecimal.ONE).applied(false).message("leverage disabled by config").build();
            return lastStatus;
        }
        if (rules == null || !rules.supportsLeverage()) {
            throw new IOException("Leverage unsupported for configured market");
        }
        BigDecimal normalized = normalizeLeverage(leverage, rules);
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        payload.put("category", config.getBybitCategory());
        payload.put("symbol", config.getSymbol());
        payload.put("buyLeverage", normalized.toPlainString());
        payload.put("sellLeverage", normalized.toPlainString());
        logger.infoEvent("leverage", "apply_request", null, payload);
        JsonNode response = restClient.setLeverage(payload);
        // A missing retCode reads as -1, so any response without an explicit 0 counts as failure,
        // and lastStatus keeps its previous value.
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit leverage error: " + response.path("retMsg").asText("unknown"));
        }
        lastStatus = LeverageSettings.builder()
                .buyLeverage(normalized)
                .sellLeverage(normalized)
                .applied(true)
                .message("leverage applied")
                .build();
        logger.infoEvent("leverage", "apply_success", null, lastStatus);
        return lastStatus;
    }

    @Override
    public LeverageSettings status() {
        return lastStatus;
    }

    /**
     * Bounds are checked against the requested value before it is floored to the exchange step;
     * e.g. 12.7 with step 0.5 gives 25.4, floored to 25, times 0.5 is 12.5. A result under 1 after
     * flooring is rejected, and trailing zeros are stripped so toPlainString sends 12.5 rather
     * than 12.50.
     */
    BigDecimal normalizeLeverage(BigDecimal requested, ExchangeInstrumentRules rules) {
        BigDecimal bounded = requested;
        if (bounded.compareTo(BigDecimal.valueOf(config.getMaxConfiguredLeverage())) > 0) {
            throw new IllegalArgumentException("Requested leverage exceeds configured maximum");
        }
        if (rules.getMinLeverage() != null && bounded.compareTo(rules.getMinLeverage()) < 0) {
            throw new IllegalArgumentException("Requested leverage below exchange minimum");
        }
        if (rules.getMaxLeverage() != null && bounded.compareTo(rules.getMaxLeverage()) > 0) {
            throw new IllegalArgumentException("Requested leverage above exchange maximum");
        }
        if (rules.getLeverageStep() != null && rules.getLeverageStep().compareTo(BigDecimal.ZERO) > 0) {
            bounded = requested.divide(rules.getLeverageStep(), 0, RoundingMode.DOWN).multiply(rules.getLeverageStep());
        }
        if (bounded.compareTo(BigDecimal.ONE) < 0) {
            throw new IllegalArgumentException("Requested leverage must be at least 1");
        }
        return bounded.stripTrailingZeros();
    }
}
