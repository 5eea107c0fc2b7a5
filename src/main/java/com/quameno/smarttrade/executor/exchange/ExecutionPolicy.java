/*
 * Immutable bundle of the execution permissions and balance reserve that apply to one
 * ExecutionMode. fromMode is the factory that maps each mode to its settings; Lombok generates the
 * getters, builder, equality and toString.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.config.ExecutionMode;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
@EqualsAndHashCode
public final class ExecutionPolicy {
    private final ExecutionMode mode;
    /**
     * This reserve percentage is copied through unchanged: NORMAL and SAFE take normalReservePct,
     * while AGGRESSIVE takes aggressiveReservePct.
     */
    private final BigDecimal minBalanceReservePct;
    private final boolean allowAutoAdjustQuantity;
    private final boolean allowAutoAdjustPrice;
    /**
     * Through fromMode, this flag can only become true in AGGRESSIVE mode, and only when
     * allowMinQtyBumpInAggressiveMode is set.
     */
    private final boolean allowMinQtyBump;
    private final boolean allowLeverage;
    private final boolean requireCompleteRules;

    /**
     * NORMAL passes the configured quantity, price and leverage flags through but never allows a
     * min-quantity bump. AGGRESSIVE does the same with the aggressive reserve and lets the bump
     * flag through. SAFE turns off every adjustment and leverage regardless of the arguments. All
     * three modes require complete rules.
     */
    public static ExecutionPolicy fromMode(ExecutionMode mode,
                                           BigDecimal normalReservePct,
                                           BigDecimal aggressiveReservePct,
                                           boolean leverageEnabled,
                                           boolean autoAdjustQuantity,
                                           boolean autoAdjustPrice,
                                           boolean allowMinQtyBumpInAggressiveMode) {
        return switch (mode) {
            case NORMAL -> builder()
                    .mode(mode)
                    .minBalanceReservePct(normalReservePct)
                    .allowAutoAdjustQuantity(autoAdjustQuantity)
                    .allowAutoAdjustPrice(autoAdjustPrice)
                    .allowMinQtyBump(false)
                    .allowLeverage(leverageEnabled)
                    .requireCompleteRules(true)
                    .build();
            case AGGRESSIVE -> builder()
                    .mode(mode)
                    .minBalanceReservePct(aggressiveReservePct)
                    .allowAutoAdjustQuantity(autoAdjustQuantity)
                    .allowAutoAdjustPrice(autoAdjustPrice)
                    .allowMinQtyBump(allowMinQtyBumpInAggressiveMode)
                    .allowLeverage(leverageEnabled)
                    .requireCompleteRules(true)
                    .build();
            case SAFE -> builder()
                    .mode(mode)
                    .minBalanceReservePct(normalReservePct)
                    .allowAutoAdjustQuantity(false)
                    .allowAutoAdjustPrice(false)
                    .allowMinQtyBump(false)
                    .allowLeverage(false)
                    .requireCompleteRules(true)
                    .build();
        };
    }
}
