/*
 * Outcome of one evidence run: a persisted signal, or none.
 */
package com.quameno.smarttrade.data.paper;

public enum StrategyDerivedPaperEvidenceStatus {
    SUCCESS,
    NO_SIGNAL
}
