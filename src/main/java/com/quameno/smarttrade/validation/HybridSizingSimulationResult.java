/*
 * Outcome of one hybrid sizing simulation: the paper trade built from the legs that filled (null
 * when none did), the hybrid-versus-legacy comparison, and the candle index where the replay
 * resumes.
 */
package com.quameno.smarttrade.validation;

public record HybridSizingSimulationResult(
        PaperTrade trade,
        HybridSizingComparison comparison,
        int exitIndex
) {
}
