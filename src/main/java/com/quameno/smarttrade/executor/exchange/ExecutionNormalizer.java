/*
 * Contract for turning an OrderRequest into a NormalizedExecutionRequest using instrument rules, a
 * reference price and an ExecutionPolicy.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.OrderRequest;

import java.math.BigDecimal;

public interface ExecutionNormalizer {

    NormalizedExecutionRequest normalize(OrderRequest request,
                                         ExchangeInstrumentRules rules,
                                         BigDecimal referencePrice,
                                         ExecutionPolicy policy);
}
