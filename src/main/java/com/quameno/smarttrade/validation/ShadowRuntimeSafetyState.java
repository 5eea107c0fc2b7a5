/*
 * Flags saying whether the shadow runtime may reach live execution, send orders or create
 * positions, plus a promotion gate status; blocked() sets every flag false with status BLOCKED.
 */
package com.quameno.smarttrade.validation;

public record ShadowRuntimeSafetyState(
        boolean liveExecutionAllowed,
        boolean bybitOrderSent,
        boolean executorTouched,
        boolean runtimePositionCreationAllowed,
        boolean sell5mLivePromotionAllowed,
        String promotionGateStatus
) {
    public static ShadowRuntimeSafetyState blocked() {
        return new ShadowRuntimeSafetyState(false, false, false, false, false, "BLOCKED");
    }
}
