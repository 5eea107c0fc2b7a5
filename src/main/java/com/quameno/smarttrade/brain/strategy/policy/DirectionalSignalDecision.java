/*
 * Holds a strategy policy's verdict: an allowed flag, a strength, a reason and the recommended
 * first split fraction.
 */
package com.quameno.smarttrade.brain.strategy.policy;

import com.quameno.smarttrade.model.SignalStrength;

import java.math.BigDecimal;

/**
 * 전략 정책이 전략별 분할매수/분할매도 정책을 계산한 결과.
 *
 * <p>recommendedInitialFraction은 정책상 권장되는 첫 분할 비율이다.
 */
public record DirectionalSignalDecision(
        boolean allowed,
        SignalStrength strength,
        String reason,
        BigDecimal recommendedInitialFraction
) {
    /**
     * A blocked verdict always has WEAK strength and a zero initial fraction.
     */
    public static DirectionalSignalDecision block(String reason) {
        return new DirectionalSignalDecision(false, SignalStrength.WEAK, reason, BigDecimal.ZERO);
    }
}
