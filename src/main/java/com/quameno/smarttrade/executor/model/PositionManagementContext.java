/*
 * Holds one position's inputs in a single object: account snapshot, PnL figures, market context,
 * risk decision, truth snapshot, and debt with its truth level. Lombok builds it through a builder
 * only and generates getters, equals and hashCode over every field.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.model.RiskDecision;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Data;

/**
 * PositionManagementContext agrega cuenta, PnL, mercado, riesgo, truth y deuda
 * de una posición en un solo insumo.
 */
@Data
@Builder
public final class PositionManagementContext {
    private final AccountSnapshot accountSnapshot;
    private final BigDecimal estimatedPnl;
    private final BigDecimal confirmedUnrealizedPnl;
    private final String pnlSource;
    private final String riskState;
    private final MarketContext marketContext;
    private final RiskDecision riskDecision;
    private final PositionTruthSnapshot positionTruthSnapshot;
    private final BorrowingStatus borrowingStatus;
    /**
     * The outstanding debt is paired with the truth level and reason stored beside it.
     */
    private final BigDecimal liabilityOutstanding;
    private final TruthLevel liabilityTruthLevel;
    private final String liabilityTruthReason;
    private final boolean executionAllowed;
    private final boolean pendingConfirmation;
    private final boolean degradedModeActive;
}
