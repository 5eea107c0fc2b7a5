/*
 * Combines a persisted position, aggregate exposure, spot portfolio and account snapshot into one
 * PositionTruthSnapshot holding a TruthState verdict and the numbers behind it. classify first
 * fixes a reference price. It then sizes base and quote liabilities and signed live base exposure
 * in that price, and turns them into flags against fixed dust and materiality thresholds. Finally
 * it walks an ordered decision chain in which the first match wins. The class keeps no state
 * beyond constants, so calls are independent, and every input may be null, in which case it
 * contributes zero.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.PositionTruthSnapshot;
import com.quameno.smarttrade.executor.model.TruthState;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;

public class PositionTruthClassifier {

  /**
   * Base-unit quantity at or below which liabilities, position size and exposure count as dust.
   */
  private static final BigDecimal BASE_DUST = new BigDecimal("0.000001");
  /**
   * Quote-unit liability at or below this counts as dust.
   */
  private static final BigDecimal QUOTE_DUST = new BigDecimal("0.01");
  /**
   * Total liability notional at or above this is material; base liability is multiplied by the
   * reference price, while quote liability is added as it stands.
   */
  private static final BigDecimal MATERIAL_DEBT_NOTIONAL = new BigDecimal("20");

  public PositionTruthSnapshot classify(
      Position position,
      AggregateExposure aggregateExposure,
      SpotPortfolioSnapshot spotPortfolio,
      AccountSnapshot accountSnapshot,
      boolean circuitBreaker
  ) {
    SpotExposure liveSpotExposure = spotPortfolio == null ? null : spotPortfolio.getExposure();
    BigDecimal referencePrice = referencePrice(position, aggregateExposure, liveSpotExposure);

    BigDecimal baseLiability = baseLiability(accountSnapshot, spotPortfolio);
    BigDecimal quoteLiability = quoteLiability(accountSnapshot, spotPortfolio);
    // A zero reference price makes base notional zero, so materiality then rests only on quote
    // liability. Example: base liability 0.5 at price 30 gives 15.00000000, and adding quote
    // liability 10 makes a total of 25, which is material.
    BigDecimal baseLiabilityNotional = baseLiability.multiply(referencePrice).setScale(8, RoundingMode.HALF_UP);
    BigDecimal quoteLiabilityNotional = quoteLiability.setScale(8, RoundingMode.HALF_UP);
    BigDecimal totalLiabilityNotional = baseLiabilityNotional.add(quoteLiabilityNotional).setScale(8, RoundingMode.HALF_UP);

    // Actionable means above either dust threshold; base 0.5 with quote 0 is actionable, and its
    // notional of 15 at price 30 is below 20, so it counts as dust liability.
    boolean actionableLiability = baseLiability.compareTo(BASE_DUST) > 0
        || quoteLiability.compareTo(QUOTE_DUST) > 0;
    boolean materialLiability = totalLiabilityNotional.compareTo(MATERIAL_DEBT_NOTIONAL) >= 0;
    boolean dustLiability = actionableLiability && !materialLiability;

    boolean positionOpen = isOpen(position);
    boolean aggregateOpen = isAggregateOpen(aggregateExposure);
    BigDecimal liveBaseExposure = liveBaseExposure(liveSpotExposure, aggregateExposure);
    BigDecimal liveExposureNotional = liveBaseExposure.abs()
        .multiply(referencePrice)
        .setScale(8, RoundingMode.HALF_UP);
    boolean liveExposure = liveBaseExposure.abs().compareTo(BASE_DUST) > 0
        || liveExposureNotional.compareTo(MATERIAL_DEBT_NOTIONAL) >= 0;
    boolean tradeablePosition = positionOpen || aggregateOpen || liveExposure;
    boolean openOrders = openOrdersCount(accountSnapshot, spotPortfolio) > 0;

    TruthState state;
    String reason;
    // The branches are ordered and the first match wins, so the circuit breaker overrides every
    // other verdict whenever anything is still tradeable, materially owed or pending as orders.
    if (circuitBreaker && (tradeablePosition || materialLiability || openOrders)) {
      state = TruthState.CRITICAL_UNCLOSABLE_POSITION;
      reason = "Circuit breaker is active while exposure/liability/open orders require operator-safe reconciliation.";
    } else if (!positionOpen && !aggregateOpen && !liveExposure && !actionableLiability) {
      state = TruthState.FLAT_CLEAR;
      reason = "No persisted position, live exposure, aggregate exposure, or actionable liability.";
    } else if (dustLiability && !tradeablePosition) {
      state = TruthState.DUST_DEBT_RECOVERY;
      reason = "Only dust liability remains below material debt threshold.";
    } else if (materialLiability && !tradeablePosition) {
      state = TruthState.LIABILITY_ONLY_RECOVERY;
      reason = "Liability exists without tradeable position exposure.";
    } else if (materialLiability && baseLiability.compareTo(BASE_DUST) > 0
        && (isSide(position, SignalType.SELL) || aggregateDirection(aggregateExposure) == SignalType.SELL || liveBaseExposure.compareTo(BigDecimal.ZERO) < 0)) {
      state = TruthState.LIABILITY_BACKED_SHORT;
      reason = "Short state is backed by material base liability and must be managed as one truth.";
    } else if (positionOpen && aggregateOpen && directionsAgree(position, aggregateExposure)) {
      state = TruthState.NORMAL_POSITION;
      reason = "Persisted position and aggregate exposure agree.";
    } else if (!positionOpen && (aggregateOpen || liveExposure)) {
      state = TruthState.DESYNC_REQUIRES_RECONCILIATION;
      reason = "Live/aggregate exposure exists while persisted position is flat.";
    } else if (!positionOpen && !aggregateOpen && !liveExposure && !actionableLiability) {
      state = TruthState.UNKNOWN;
      reason = "Unable to classify position truth.";
    } else {
      state = TruthState.DESYNC_REQUIRES_RECONCILIATION;
      reason = "Persisted position, live exposure, aggregate exposure, and liability disagree.";
    }

    boolean requiresReconciliation = state == TruthState.DESYNC_REQUIRES_RECONCILIATION
        || state == TruthState.CRITICAL_UNCLOSABLE_POSITION;
    boolean recoveryOnly = state == TruthState.LIABILITY_ONLY_RECOVERY || state == TruthState.DUST_DEBT_RECOVERY;
    boolean blocking = state == TruthState.CRITICAL_UNCLOSABLE_POSITION
        || state == TruthState.DESYNC_REQUIRES_RECONCILIATION
        || (state == TruthState.LIABILITY_ONLY_RECOVERY && materialLiability);

    // debtSource reflects only whether an account snapshot was passed, even when liabilities fell
    // back to spot portfolio values; openOrdersCount is recomputed here from the same inputs.
    return PositionTruthSnapshot.builder()
        .persistedPosition(position)
        .liveSpotExposure(liveSpotExposure)
        .aggregateExposure(aggregateExposure)
        .spotPortfolio(spotPortfolio)
        .accountSnapshot(accountSnapshot)
        .truthState(state)
        .reason(reason)
        .baseLiability(baseLiability)
        .quoteLiability(quoteLiability)
        .baseLiabilityNotional(baseLiabilityNotional)
        .quoteLiabilityNotional(quoteLiabilityNotional)
        .totalLiabilityNotional(totalLiabilityNotional)
        .liveBaseExposure(liveBaseExposure)
        .liveExposureNotional(liveExposureNotional)
        .materialDebtNotionalThreshold(MATERIAL_DEBT_NOTIONAL)
        .dustBaseThreshold(BASE_DUST)
        .dustQuoteThreshold(QUOTE_DUST)
        .actionableLiability(actionableLiability)
        .materialLiability(materialLiability)
        .dustLiability(dustLiability)
        .tradeablePosition(tradeablePosition)
        .liveExposure(liveExposure)
        .persistedPositionOpen(positionOpen)
        .aggregatePositionOpen(aggregateOpen)
        .requiresReconciliation(requiresReconciliation)
        .recoveryOnly(recoveryOnly)
        .blocking(blocking)
        .circuitBreaker(circuitBreaker)
        .openOrdersCount(openOrdersCount(accountSnapshot, spotPortfolio))
        .checkedAt(Instant.now())
        .debtSource(accountSnapshot == null ? "SPOT_PORTFOLIO" : "ACCOUNT_SNAPSHOT")
        .build();
  }

  /**
   * Open needs OPEN status, a side other than null or NONE, and a size above BASE_DUST; a null
   * size counts as zero.
   */
  private boolean isOpen(Position position) {
    return position != null
        && position.getStatus() == PositionStatus.OPEN
        && position.getSide() != null
        && position.getSide() != SignalType.NONE
        && value(position.getSize()).compareTo(BASE_DUST) > 0;
  }

  private boolean isSide(Position position, SignalType side) {
    return position != null && position.getSide() == side;
  }

  private boolean directionsAgree(Position position, AggregateExposure aggregateExposure) {
    return position != null && isSide(position, aggregateDirection(aggregateExposure));
  }

  /**
   * Uses the absolute total size, so a negative size still counts as open.
   */
  private boolean isAggregateOpen(AggregateExposure aggregateExposure) {
    return aggregateExposure != null
        && aggregateExposure.isInMarket()
        && value(aggregateExposure.getTotalSize()).abs().compareTo(BASE_DUST) > 0;
  }

  private SignalType aggregateDirection(AggregateExposure aggregateExposure) {
    return aggregateExposure == null || aggregateExposure.getDirection() == null
        ? SignalType.NONE
        : aggregateExposure.getDirection();
  }

  /**
   * Account borrowed plus interest wins when positive; otherwise falls back to the spot exposure's
   * total base liabilities. Example: borrowed 0 and interest null give 0, so the spot value is
   * used.
   */
  private BigDecimal baseLiability(AccountSnapshot accountSnapshot, SpotPortfolioSnapshot spotPortfolio) {
    BigDecimal fromAccount = value(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
        .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
    if (fromAccount.compareTo(BigDecimal.ZERO) > 0) {
      return fromAccount;
    }
    return spotPortfolio == null || spotPortfolio.getExposure() == null
        ? BigDecimal.ZERO
        : value(spotPortfolio.getExposure().totalBaseLiabilities());
  }

  /**
   * Same account-first fallback as baseLiability, for the quote side.
   */
  private BigDecimal quoteLiability(AccountSnapshot accountSnapshot, SpotPortfolioSnapshot spotPortfolio) {
    BigDecimal fromAccount = value(accountSnapshot == null ? null : accountSnapshot.getQuoteBorrowed())
        .add(value(accountSnapshot == null ? null : accountSnapshot.getQuoteInterest()));
    if (fromAccount.compareTo(BigDecimal.ZERO) > 0) {
      return fromAccount;
    }
    return spotPortfolio == null || spotPortfolio.getExposure() == null
        ? BigDecimal.ZERO
        : value(spotPortfolio.getExposure().totalQuoteLiabilities());
  }

  /**
   * Takes the first positive price in the order aggregate current, spot current, position current,
   * position entry; returns zero when none is positive.
   */
  private BigDecimal referencePrice(Position position, AggregateExposure aggregateExposure, SpotExposure spotExposure) {
    BigDecimal price = value(aggregateExposure == null ? null : aggregateExposure.getCurrentPrice());
    if (price.compareTo(BigDecimal.ZERO) > 0) {
      return price;
    }
    price = value(spotExposure == null ? null : spotExposure.getCurrentPrice());
    if (price.compareTo(BigDecimal.ZERO) > 0) {
      return price;
    }
    price = value(position == null ? null : position.getCurrentPrice());
    if (price.compareTo(BigDecimal.ZERO) > 0) {
      return price;
    }
    price = value(position == null ? null : position.getEntryPrice());
    return price.compareTo(BigDecimal.ZERO) > 0 ? price : BigDecimal.ZERO;
  }

  /**
   * Signed base exposure: spot netBase is preferred whenever a spot exposure exists, even
   * alongside an aggregate; otherwise aggregate size is negative for SELL, positive for BUY, and
   * zero for any other direction.
   */
  private BigDecimal liveBaseExposure(SpotExposure spotExposure, AggregateExposure aggregateExposure) {
    if (spotExposure != null) {
      return value(spotExposure.netBase());
    }
    if (aggregateExposure != null && aggregateExposure.getDirection() != null) {
      BigDecimal size = value(aggregateExposure.getTotalSize());
      if (aggregateExposure.getDirection() == SignalType.SELL) {
        return size.negate();
      }
      if (aggregateExposure.getDirection() == SignalType.BUY) {
        return size;
      }
      return BigDecimal.ZERO;
    }
    return BigDecimal.ZERO;
  }

  /**
   * Takes the larger count rather than the sum, so the same orders reported by both sources are
   * not counted twice.
   */
  private int openOrdersCount(AccountSnapshot accountSnapshot, SpotPortfolioSnapshot spotPortfolio) {
    int accountOrders = accountSnapshot == null || accountSnapshot.getOpenOrdersCount() == null
        ? 0
        : accountSnapshot.getOpenOrdersCount().intValue();
    int spotOrders = spotPortfolio == null ? 0 : spotPortfolio.getOpenOrdersCount();
    return Math.max(accountOrders, spotOrders);
  }

  /**
   * Null-to-zero helper that lets every input field be optional.
   */
  private BigDecimal value(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }
}
