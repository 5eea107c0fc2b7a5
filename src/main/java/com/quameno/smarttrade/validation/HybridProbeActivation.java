package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

/** Probe activation with the bar it was armed on and the bar that triggered it. */
public record HybridProbeActivation(
        int armedIndex,
        int triggerIndex,
        BigDecimal triggerPrice,
        String reason
) {
}
