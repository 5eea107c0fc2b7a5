/*
 * Holds an immutable snapshot of trading mode, account, position, exposure, price, margin and
 * borrowing state for risk checks. Lombok generates getters and a builder, and toBuilder copies a
 * context with some fields changed. Any field may be null, and each Boolean flag counts as false
 * unless it is exactly TRUE.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.spot.SpotExposure;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

/**
 * Market and exchange state used by risk decisions.
 */
@Builder(toBuilder = true)
@Value
public class RiskContext {
    TradingMode tradingMode;
    ExecutionMode executionMode;
    AccountSnapshot accountSnapshot;
    Position persistedPosition;
    SpotExposure spotExposure;
    AggregateExposure aggregateExposure;
    BigDecimal markPrice;
    BigDecimal marginLevel;
    Boolean marginEnabled;
    Boolean executionSimulationMode;
    Boolean executionAllowed;
    Boolean borrowingAvailable;
    String borrowingStatus;
    BorrowingStatus borrowingDetails;

    /**
     * True only in SPOT_MARGIN mode with margin enabled and a level strictly above one. For
     * example, a level of 1.5 is active, while 1.0 or a null level is not.
     */
    public boolean isMarginActive() {
        if (tradingMode != TradingMode.SPOT_MARGIN) {
            return false;
        }
        if (!Boolean.TRUE.equals(marginEnabled)) {
            return false;
        }
        if (marginLevel == null) {
            return false;
        }
        return marginLevel.compareTo(BigDecimal.ONE) > 0;
    }

    public boolean isExecutionSimulated() {
        return Boolean.TRUE.equals(executionSimulationMode);
    }

    /**
     * Every field is null, so both flag checks return false.
     */
    public static RiskContext empty() {
        return RiskContext.builder().build();
    }
}
