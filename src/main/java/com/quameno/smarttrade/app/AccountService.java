/*
 * Builds an account summary for the app layer by combining the runtime's exchange account snapshot
 * with the engine's current position and its configured starting balance. Each figure takes the
 * snapshot value when present and falls back to a local estimate otherwise; for the two balances,
 * a zero or negative snapshot value also counts as missing. The source is LOCAL_ESTIMATE only when
 * there is no snapshot at all, so a partial snapshot keeps its own source even if some figures
 * were estimated.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AccountService {
    private final AgentRuntime runtime;

    public AccountService(AgentRuntime runtime) {
        this.runtime = runtime;
    }

    public AccountState latestState() {
        EngineStatus status = runtime.status();
        Position position = status.getCurrentPosition();
        AccountSnapshot snapshot = runtime.accountSnapshot();
        // Starting balance from config, used as the total whenever the snapshot gives no positive
        // total.
        BigDecimal fallbackTotalBalance = BigDecimal.valueOf(status.getConfig().getInitialBalance());
        // A snapshot PnL wins even when zero or negative; otherwise the position's own PnL is
        // used, and no position means zero.
        BigDecimal unrealizedPnl = snapshot != null && snapshot.getUnrealizedPnl() != null
                ? snapshot.getUnrealizedPnl()
                : position == null ? BigDecimal.ZERO : nullSafe(position.getUnrealizedPnl());
        // The local estimate is entry price times size at four places, e.g. 25000 x 0.002 =
        // 50.0000; a missing, non-open or liability-only recovery position counts as zero margin.
        BigDecimal usedMargin = snapshot != null && snapshot.getUsedMargin() != null
                ? snapshot.getUsedMargin()
                : position == null || position.getStatus() != PositionStatus.OPEN || position.isLiabilityOnlyRecovery()
                ? BigDecimal.ZERO
                : nullSafe(position.getEntryPrice()).multiply(nullSafe(position.getSize())).setScale(4, RoundingMode.HALF_UP);
        BigDecimal totalBalance = snapshot != null && snapshot.getTotalBalance() != null
                && snapshot.getTotalBalance().compareTo(BigDecimal.ZERO) > 0
                ? snapshot.getTotalBalance()
                : fallbackTotalBalance;
        // The estimate subtracts margin and adds PnL to the total chosen above, e.g. 1000 - 50 +
        // (-5) = 945.0000.
        BigDecimal availableBalance = snapshot != null && snapshot.getAvailableBalance() != null
                && snapshot.getAvailableBalance().compareTo(BigDecimal.ZERO) > 0
                ? snapshot.getAvailableBalance()
                : totalBalance.subtract(usedMargin).add(unrealizedPnl).setScale(4, RoundingMode.HALF_UP);

        // Without a snapshot, the asset names and the free, locked, borrowed and interest amounts
        // stay null.
        return AccountState.builder()
                .totalBalance(totalBalance.setScale(4, RoundingMode.HALF_UP))
                .availableBalance(availableBalance)
                .usedMargin(usedMargin)
                .unrealizedPnl(unrealizedPnl.setScale(4, RoundingMode.HALF_UP))
                .baseAsset(snapshot == null ? null : snapshot.getBaseAsset())
                .quoteAsset(snapshot == null ? null : snapshot.getQuoteAsset())
                .baseFree(snapshot == null ? null : snapshot.getBaseFree())
                .baseLocked(snapshot == null ? null : snapshot.getBaseLocked())
                .baseBorrowed(snapshot == null ? null : snapshot.getBaseBorrowed())
                .baseInterest(snapshot == null ? null : snapshot.getBaseInterest())
                .quoteFree(snapshot == null ? null : snapshot.getQuoteFree())
                .quoteLocked(snapshot == null ? null : snapshot.getQuoteLocked())
                .quoteBorrowed(snapshot == null ? null : snapshot.getQuoteBorrowed())
                .quoteInterest(snapshot == null ? null : snapshot.getQuoteInterest())
                .source(snapshot == null ? "LOCAL_ESTIMATE" : snapshot.getSource())
                .build();
    }

    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
