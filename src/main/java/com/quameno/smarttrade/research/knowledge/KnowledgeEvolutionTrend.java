/*
 * Direction of strategy scores from the first item to the latest.
 */
package com.quameno.smarttrade.research.knowledge;

public enum KnowledgeEvolutionTrend {
    IMPROVING,
    STABLE,
    DECLINING,
    INCONCLUSIVE
}
