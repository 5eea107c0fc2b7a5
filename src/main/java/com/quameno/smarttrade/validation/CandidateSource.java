/*
 * Origin tags for a candidate, carried in outcome diagnostics as candidateSource.
 */
package com.quameno.smarttrade.validation;

public enum CandidateSource {
    TECHNICAL_SIGNAL,
    STRUCTURAL_GATE,
    EXPANSION_EDGE,
    AI_OBSERVER,
    AI_OBSERVER_SHADOW,
    PULLBACK_CONTINUATION,
    EMA_RSI_ACCELERATION
}
