/*
 * Immutable, Lombok-built snapshot of margin settings: configured level, enabled, active and
 * supported flags, and a message.
 */
package com.quameno.smarttrade.executor.model;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class MarginStatus {
    BigDecimal configuredLevel;
    boolean enabled;
    boolean active;
    boolean supported;
    String message;
}
