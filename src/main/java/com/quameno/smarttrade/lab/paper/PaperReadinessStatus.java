/*
 * Verdicts picked by the ordered checks in PaperReadinessEngine.evaluate.
 */
package com.quameno.smarttrade.lab.paper;

public enum PaperReadinessStatus {
    READY_FOR_CONTINUED_PAPER,
    BLOCKED,
    INCONCLUSIVE,
    REJECTED
}
