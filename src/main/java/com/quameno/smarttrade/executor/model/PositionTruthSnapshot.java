/*
 * Holds the immutable, builder-made result of a position truth classification: the inputs, the
 * TruthState verdict and its reason, liability and exposure figures, the thresholds used, the
 * flags derived from them and when the check ran.
 */
package com.quameno.smarttrade.executor.model;

import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PositionTruthSnapshot {
    Position persistedPosition;
    SpotExposure liveSpotExposure;
    AggregateExposure aggregateExposure;
    SpotPortfolioSnapshot spotPortfolio;
    AccountSnapshot accountSnapshot;
    TruthState truthState;
    String reason;
    BigDecimal baseLiability;
    BigDecimal quoteLiability;
    BigDecimal baseLiabilityNotional;
    BigDecimal quoteLiabilityNotional;
    BigDecimal totalLiabilityNotional;
    BigDecimal liveBaseExposure;
    BigDecimal liveExposureNotional;
    BigDecimal materialDebtNotionalThreshold;
    BigDecimal dustBaseThreshold;
    BigDecimal dustQuoteThreshold;
    boolean actionableLiability;
    boolean materialLiability;
    boolean dustLiability;
    boolean tradeablePosition;
    boolean liveExposure;
    boolean persistedPositionOpen;
    boolean aggregatePositionOpen;
    boolean requiresReconciliation;
    boolean recoveryOnly;
    boolean blocking;
    boolean circuitBreaker;
    int openOrdersCount;
    Instant checkedAt;
    String debtSource;
}
