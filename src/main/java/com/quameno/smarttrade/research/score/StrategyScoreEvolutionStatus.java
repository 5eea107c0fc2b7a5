/*
 * Outcome of a score-evolution run, as set by StrategyScoreEvolutionEngine.
 */
package com.quameno.smarttrade.research.score;

public enum StrategyScoreEvolutionStatus {
    COMPLETED,
    EMPTY,
    INCONSISTENT,
    BLOCKED
}
