/*
 * Immutable risk limits for each execution mode. forMode builds a new profile on every call, with
 * fixed BigDecimal values for exposure multiplier, maximum loss and target gain as fractions of
 * equity, and the risk/reward ratio. Values are built from strings, so their scale is exact (0.10
 * keeps two decimals).
 */
package com.quameno.smarttrade.config;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class ExecutionModeProfile {
    ExecutionMode mode;
    BigDecimal exposureMultiplier;
    BigDecimal maxRealLossPctOfEquity;
    /**
     * In every preset this equals maxRealLossPctOfEquity times riskRewardRatio: 0.02×2=0.04,
     * 0.05×2=0.10 and 0.10×3=0.30.
     */
    BigDecimal targetRealGainPctOfEquity;
    BigDecimal riskRewardRatio;

    public static ExecutionModeProfile forMode(ExecutionMode mode) {
        // A null mode gives the NORMAL profile instead of an error.
        ExecutionMode resolved = mode == null ? ExecutionMode.NORMAL : mode;
        // The switch has no default, so it must name every ExecutionMode constant; adding a
        // constant without a case stops compilation.
        return switch (resolved) {
            case SAFE -> ExecutionModeProfile.builder()
                    .mode(ExecutionMode.SAFE)
                    .exposureMultiplier(new BigDecimal("2"))
                    .maxRealLossPctOfEquity(new BigDecimal("0.02"))
                    .targetRealGainPctOfEquity(new BigDecimal("0.04"))
                    .riskRewardRatio(new BigDecimal("2"))
                    .build();
            case NORMAL -> ExecutionModeProfile.builder()
                    .mode(ExecutionMode.NORMAL)
                    .exposureMultiplier(new BigDecimal("5"))
                    .maxRealLossPctOfEquity(new BigDecimal("0.05"))
                    .targetRealGainPctOfEquity(new BigDecimal("0.10"))
                    .riskRewardRatio(new BigDecimal("2"))
                    .build();
            case AGGRESSIVE -> ExecutionModeProfile.builder()
                    .mode(ExecutionMode.AGGRESSIVE)
                    .exposureMultiplier(new BigDecimal("10"))
                    .maxRealLossPctOfEquity(new BigDecimal("0.10"))
                    .targetRealGainPctOfEquity(new BigDecimal("0.30"))
                    .riskRewardRatio(new BigDecimal("3"))
                    .build();
        };
    }
}
