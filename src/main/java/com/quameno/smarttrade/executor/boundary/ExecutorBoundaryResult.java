/*
 * Holds the outcome of one boundary preparation: the request and strategy ids, signal action,
 * status, target exchange and mode, plus reasons and blockers. The constructor trims and requires
 * the text fields and copies the lists. It overwrites every safety flag with false whatever the
 * caller passes, so no result can report an invoked adapter, a sent order or allowed live
 * execution.
 */
package com.quameno.smarttrade.executor.boundary;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Resultat de validation/preparation de la frontiere executor.
 *
 * Cet enregistrement ne represente jamais une execution trading reelle.
 * Il confirme uniquement qu'une requete future peut etre transmise a une
 * couche executor plus tard, sans invoquer d'adapter, d'ordre trading ou trade live.
 *
 * This record represents readiness metadata only. It does not execute trades,
 * order exchanges, call adapters, modify strategies, access research internals,
 * or enable live trading.
 *
 * - no trading execution
 * - no trading exchange
 */
public record ExecutorBoundaryResult(
        String requestId,
        String strategyId,
        TradeSignalAction signalAction,
        ExecutorBoundaryStatus status,
        String targetExchange,
        String executionMode,
        List<String> reasons,
        List<String> blockers,
        Instant preparedAt,
        boolean exchangeAdapterInvoked,
        boolean orderSent,
        boolean strategyModified,
        boolean researchAccessed,
        boolean liveExecutionAllowed
) {

    public ExecutorBoundaryResult {
        requestId = requireText(requestId, "requestId");
        strategyId = requireText(strategyId, "strategyId");
        signalAction = Objects.requireNonNull(signalAction, "signalAction must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        targetExchange = requireText(targetExchange, "targetExchange");
        executionMode = requireText(executionMode, "executionMode");
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // show here. Null lists become empty, while a null element inside a list throws
        // NullPointerException.
        reasons = reasons == null ? List.of() : List.copyOf(reasons);
        blockers = blockers == null ? List.of() : List.copyOf(blockers);
        preparedAt = Objects.requireNonNull(preparedAt, "preparedAt must not be null");
        // Assigned unconditionally: a caller passing true for all five still gets false for all
        // five.
        exchangeAdapterInvoked = false;
        orderSent = false;
        strategyModified = false;
        researchAccessed = false;
        liveExecutionAllowed = false;
    }

    /**
     * True only for PREPARED; a REJECTED result returns false.
     */
    public boolean prepared() {
        return status == ExecutorBoundaryStatus.PREPARED;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }

        return value.trim();
    }

}
