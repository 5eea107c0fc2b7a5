/*
 * Immutable, builder-made outcome of one margin action, with separate confirmed and failed flags,
 * status, reason and transaction reference.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MarginLifecycleResult {
    String action;
    String asset;
    BigDecimal quantity;
    boolean confirmed;
    boolean failed;
    String status;
    String reason;
    String transactionReference;
    TruthLevel truthLevel;
}
