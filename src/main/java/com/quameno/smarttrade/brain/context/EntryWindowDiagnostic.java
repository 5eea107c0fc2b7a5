/*
 * Entry-window labels assigned by the analyzer's ordered rules, where the first match wins.
 */
package com.quameno.smarttrade.brain.context;

public enum EntryWindowDiagnostic {
    NO_SETUP_TRUE,
    STRUCTURAL_BREAKOUT,
    STRUCTURAL_PULLBACK,
    STRUCTURAL_CONTINUATION,
    EXHAUSTION_RISK,
    UNCLASSIFIED_BUT_STRUCTURAL
}
