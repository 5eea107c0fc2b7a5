/*
 * Immutable outcome of handling one trade intent, gathering the intent, chosen position action,
 * risk decision, execution and sync results with an accepted flag and message; Lombok generates
 * getters, equals, hashCode and a builder.
 */
package com.quameno.smarttrade.executor.lifecycle;

import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.SyncResult;
import com.quameno.smarttrade.model.RiskDecision;

import lombok.Builder;
import lombok.Value;

/**
 * Wynik przetworzenia jednego command intent.
 *
 * message:
 * - accepted = true  -> komunikat OK / informacyjny
 * - accepted = false -> powód odrzucenia
 */
@Value
@Builder
public class PositionLifecycleResult {
    /**
     * Any field not set on the builder stays null, and accepted stays false.
     */
    TradeIntent intent;
    PositionAction positionAction;
    RiskDecision riskDecision;
    ExecutionResult executionResult;
    SyncResult syncResult;
    boolean accepted;
    String message;
}
