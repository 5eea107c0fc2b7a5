/*
 * Immutable through Lombok @Value; toBuilder makes a changed copy one field at a time.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.executor.model.OrderResponse;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Executor-side spot portfolio state.
 */
@Value
@Builder(toBuilder = true)
public class SpotPortfolioSnapshot {
    SpotExposure exposure;
    /**
     * A plain int, so it is 0 when the builder leaves it unset.
     */
    int openOrdersCount;
    OrderResponse lastExecution;
    BigDecimal stopLoss;
    BigDecimal takeProfit;
    String stopOrderId;
    String takeProfitOrderId;
    List<String> notes;
}
