/*
 * Immutable diagnostic of margin readiness for one symbol: account settings, per-coin wallets,
 * free balances, collateral and borrow flags, planned borrow and execution contract. Lombok
 * generates getters and a builder, and toBuilder lets callers copy an instance while changing
 * single fields. Per-side operability combines a side flag with the shared blocking reasons.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Resultado consolidado del diagnostico de margen para el simbolo activo.
 */
@Value
@Builder(toBuilder = true)
public class MarginAccountDiagnostic {

    String accountType;
    Integer spotMarginMode;
    BigDecimal leverage;
    String symbol;
    String baseCoin;
    String quoteCoin;

    // Wallet base del activo
    AccountSnapshot baseWallet;
    // Wallet quote del activo
    AccountSnapshot quoteWallet;
    // Available ya resuelto por coin
    BigDecimal baseFree;
    // Available ya resuelto por coin
    BigDecimal quoteFree;

    // Marca de colateralidad por coin
    boolean baseCollateralEnabled;
    // Marca de colateralidad por coin
    boolean quoteCollateralEnabled;
    // Marca de borrowabilidad por coin
    boolean baseBorrowable;
    // Marca de borrowabilidad por coin
    boolean quoteBorrowable;

    // Maxima cantidad borrowable de base
    BigDecimal baseMaxBorrowable;
    // Maxima cantidad borrowable de quote
    BigDecimal quoteMaxBorrowable;

    // Marca global de operacion BUY
    boolean buyOperable;
    // Marca global de operacion SELL
    boolean sellOperable;

    String borrowingStatus;

    BigDecimal plannedBorrow;
    MarginExecutionContract executionContract;

    // Causas internas que bloquean operableForBuy/operableForSell
    List<String> blockingReasons;

    Map<String, Object> rawSourcesSanitized;

    /**
     * True only when buyOperable is set and blockingReasons is null or empty; one reason blocks
     * both sides, so a true flag alone is not enough.
     */
    public boolean operableForBuy() {
        return buyOperable && (blockingReasons == null || blockingReasons.isEmpty());
    }

    /**
     * Same rule as for buy, gated on sellOperable.
     */
    public boolean operableForSell() {
        return sellOperable && (blockingReasons == null || blockingReasons.isEmpty());
    }
}
