/*
 * Immutable bundle of the inputs for one AI trade decision: the signal and indicators, market
 * context and candles, account and exposure state, performance and cost totals, risk limits, and
 * borrowing and exchange minimums. Callers build it once through the Lombok builder and then only
 * read it through the generated getters.
 */
package com.quameno.smarttrade.model;

import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.memory.store.TradePerformanceSnapshot;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Lombok makes the class final and every field private final, so an instance cannot change after
 * building. Any field the builder is not given stays null.
 */
@Value
@Builder
public class AIDecisionRequest {
    String traceId;
    Signal signal;
    IndicatorResult indicatorResult;
    MarketContext marketContext;
    List<MarketData> recentCandles;
    BigDecimal currentPrice;
    TradingMode tradingMode;
    ExecutionMode executionMode;
    /**
     * Boxed Boolean and Double fields can be null when unset, so callers must check for null
     * before unboxing them or a NullPointerException is thrown.
     */
    Boolean marginEnabled;
    BigDecimal marginLevel;
    AccountSnapshot accountSnapshot;
    SpotExposure spotExposure;
    AggregateExposure aggregateExposure;
    TradePerformanceSnapshot performanceSnapshot;
    BigDecimal realizedPnl;
    BigDecimal accruedFees;
    BigDecimal accruedInterest;
    Double baseRiskPerTrade;
    Double maxRiskPerTrade;
    Double minStopDistancePct;
    Double maxStopDistancePct;
    Double minRiskReward;
    Double minApprovalConfidence;
    Double maxPositionSize;
    Boolean allowStackingEntries;
    Boolean executionAllowed;
    Boolean borrowingAvailable;
    String borrowingStatus;
    BigDecimal maxBorrowableBase;
    BigDecimal maxBorrowableQuote;
    BigDecimal effectiveBaseBuyingPower;
    BigDecimal effectiveQuoteBuyingPower;
    BigDecimal exchangeMinOrderQty;
    BigDecimal exchangeMinNotional;
    BigDecimal minimumBorrowBaseQty;
    BigDecimal minimumBorrowQuoteQty;
}
