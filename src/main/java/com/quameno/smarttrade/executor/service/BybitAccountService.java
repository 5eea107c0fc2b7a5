/*
 * Reads the unified-account wallet balance through a signed REST GET and turns the first account
 * entry into an AccountSnapshot with every amount scaled to 8 decimals. Each fully parsed snapshot
 * is remembered, and a later RuntimeException during the call returns that remembered snapshot
 * instead of failing. IOExceptions from the client or from the retCode check are not caught, so
 * they reach the caller without the fallback. With no earlier snapshot, a parsing failure is
 * rethrown as an IOException.
 */
package com.quameno.smarttrade.executor.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.model.AccountSnapshot;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BybitAccountService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BybitAccountService.class);

    private final BybitRestClient restClient;
    private final AgentConfig config;
    /**
     * Last fully parsed snapshot, written only after a successful parse; volatile so a value
     * stored by one thread is seen by others calling getAccountSnapshot.
     */
    private volatile AccountSnapshot lastKnownValidSnapshot;

    public BybitAccountService(BybitRestClient restClient, AgentConfig config) {
        this.restClient = restClient;
        this.config = config;
    }

    /**
     * The call order is request, retCode check, field parsing, snapshot build and only then the
     * cache update, so a partial parse never replaces the cached snapshot.
     */
    public AccountSnapshot getAccountSnapshot() throws IOException {
        try {
            JsonNode response = restClient.getSigned("/v5/account/wallet-balance", "accountType=UNIFIED");
            ensureSuccess(response);

            // An empty list gives a missing node; each asText(null) then returns null and every
            // balance defaults to zero, producing an all-zero snapshot that is also cached.
            JsonNode account = response.path("result").path("list").path(0);
            LOGGER.debug("Parsed wallet object: {}", account);

            BigDecimal totalBalance = parseBigDecimal(account.path("totalWalletBalance").asText(null), "totalWalletBalance");
            BigDecimal availableBalance = parseBigDecimal(account.path("totalAvailableBalance").asText(null), "totalAvailableBalance");
            BigDecimal totalMarginBalance = parseBigDecimal(account.path("totalMarginBalance").asText(null), "totalMarginBalance");
            BigDecimal unrealizedPnl = parseBigDecimal(account.path("totalPerpUPL").asText(null), "totalPerpUPL");
            // Used balance is total minus available, clamped at zero: total 100 and available 40
            // give 60.00000000, while total 100 and available 120 give 0.00000000.
            BigDecimal usedBalance = totalBalance.subtract(availableBalance)
                    .max(BigDecimal.ZERO)
                    .setScale(8, RoundingMode.HALF_UP);

            // Extra trace logging only for the case of nothing available while margin balance is
            // positive.
            if (availableBalance.compareTo(BigDecimal.ZERO) == 0
                    && totalMarginBalance.compareTo(BigDecimal.ZERO) > 0) {
                LOGGER.debug(
                        "Wallet trace values totalWalletBalance={} totalAvailableBalance={} totalMarginBalance={} totalPerpUPL={}",
                        totalBalance,
                        availableBalance,
                        totalMarginBalance,
                        unrealizedPnl
                );
            }
            if (totalBalance.compareTo(BigDecimal.ZERO) > 0
                    && availableBalance.compareTo(BigDecimal.ZERO) == 0
                    && usedBalance.compareTo(BigDecimal.ZERO) == 0) {
                LOGGER.warn(
                        "Suspicious wallet state detected totalBalance={} availableBalance={} usedBalance={} symbol={}",
                        totalBalance,
                        availableBalance,
                        usedBalance,
                        config.getSymbol()
                );
            }

            // Borrow and interest fields are always zero here, since the wallet response parsed
            // above carries no such values.
            AccountSnapshot snapshot = AccountSnapshot.builder()
                    .totalBalance(totalBalance)
                    .availableBalance(availableBalance)
                    .usedMargin(usedBalance)
                    .unrealizedPnl(unrealizedPnl)
                    .baseBorrowed(BigDecimal.ZERO)
                    .baseInterest(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .quoteInterest(BigDecimal.ZERO)
                    .source("BYBIT")
                    .build();

            LOGGER.info(
                    "Bybit wallet parsed totalBalance={} availableBalance={} usedBalance={} unrealizedPnl={}",
                    snapshot.getTotalBalance(),
                    snapshot.getAvailableBalance(),
                    snapshot.getUsedMargin(),
                    snapshot.getUnrealizedPnl()
            );
            lastKnownValidSnapshot = snapshot;
            return snapshot;
        } catch (RuntimeException exception) {
            LOGGER.error("Failed to parse Bybit wallet balance: {}", exception.getMessage(), exception);
            // The returned fallback may be arbitrarily old; nothing marks it as stale to the
            // caller.
            if (lastKnownValidSnapshot != null) {
                LOGGER.warn("Returning last known valid wallet snapshot after parsing failure");
                return lastKnownValidSnapshot;
            }
            throw new IOException("Failed to parse wallet balance", exception);
        }
    }

    /**
     * A missing or non-numeric retCode reads as -1 and is treated as an API error, as is any
     * non-zero code.
     */
    private void ensureSuccess(JsonNode response) throws IOException {
        if (response.path("retCode").asInt(-1) != 0) {
            throw new IOException("Bybit API error: " + response.path("retMsg").asText("unknown"));
        }
    }

    /**
     * Blank or missing text gives 0.00000000; otherwise scales with HALF_UP, e.g. "1.234567895"
     * becomes 1.23456790. Unparseable text throws IllegalArgumentException, which
     * getAccountSnapshot catches.
     */
    private BigDecimal parseBigDecimal(String value, String fieldName) {
        if (value == null || value.isBlank()) {
            LOGGER.warn("Wallet field {} missing or blank; defaulting to 0", fieldName);
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }

        try {
            return new BigDecimal(value).setScale(8, RoundingMode.HALF_UP);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(
                    "Invalid numeric wallet field " + fieldName + "='" + value + "'",
                    exception
            );
        }
    }
}
