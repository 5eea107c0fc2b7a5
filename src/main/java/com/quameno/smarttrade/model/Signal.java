/*
 * Immutable strategy signal built through a Lombok builder, which Jackson also uses to deserialize
 * it; fields the builder leaves unset stay null.
 */
package com.quameno.smarttrade.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * 策略层输出的交易信号。
 */
@Value
@Builder
@Jacksonized
public class Signal {
    SignalType signalType;
    SignalStrength strength;
    BigDecimal confidence;
    BigDecimal recommendedInitialFraction;
    String reason;
    Instant timestamp;
}
