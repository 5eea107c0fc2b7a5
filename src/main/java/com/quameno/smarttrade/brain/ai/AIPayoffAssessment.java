/*
 * Payoff grades, assigned locally by rising cost-coverage ratio.
 */
package com.quameno.smarttrade.brain.ai;

public enum AIPayoffAssessment {
    POOR,
    FAIR,
    GOOD,
    ASYMMETRIC
}
