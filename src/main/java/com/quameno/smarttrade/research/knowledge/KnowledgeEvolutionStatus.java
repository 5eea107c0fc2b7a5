/*
 * Outcome of a knowledge-evolution run, as set by KnowledgeEvolutionEngine.consolidate.
 */
package com.quameno.smarttrade.research.knowledge;

public enum KnowledgeEvolutionStatus {
    COMPLETED,
    INSUFFICIENT_DATA,
    BLOCKED
}
