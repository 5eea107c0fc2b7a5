/*
 * Outcome of a comparison, stored as the artifact's comparisonStatus.
 */
package com.quameno.smarttrade.research.comparison;

public enum ResearchVersionComparisonStatus {
    COMPLETED,
    INSUFFICIENT_DATA,
    INCONSISTENT_INPUT,
    BLOCKED
}
