/*
 * Immutable bundle of the inputs for one position-management decision: the current position,
 * previous and current signals, indicator and AI results, exposure and account snapshots,
 * liability facts, recent candles, price and execution flags. Lombok generates getters, an
 * all-args constructor and a builder.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
public class PositionManagementRequest {
    String traceId;
    Position currentPosition;
    Signal previousSignal;
    Signal currentSignal;
    IndicatorResult indicatorResult;
    AIDecision aiDecision;
    AggregateExposure aggregateExposure;
    SpotPortfolioSnapshot spotPortfolio;
    PositionOrigin positionOrigin;
    /**
     * Booleans left unset on the builder default to false, and object fields to null.
     */
    boolean externalExchangePosition;
    AccountSnapshot accountSnapshot;
    BigDecimal estimatedPnl;
    PositionTruthSnapshot positionTruthSnapshot;
    MarketContext marketContext;
    String riskState;
    boolean executionAllowed;
    boolean pendingConfirmation;
    boolean degradedModeActive;
    /** 당시점 계좌 레벨 부채. */
    BigDecimal liabilityOutstanding;
    /** 부채 원장 사실 수준. */
    TruthLevel liabilityTruthLevel;
    String liabilityTruthReason;

    List<MarketData> recentCandles;
    BigDecimal currentPrice;

    ExecutionMode executionMode;
}
