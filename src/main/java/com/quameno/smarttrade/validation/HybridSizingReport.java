/*
 * Summary of the hybrid sizing replay of one scenario: the execution mode, how many candidates
 * were simulated and how many micro-probe, starter and add legs filled, hybrid against legacy
 * net PnL, expectancy, profit factor and drawdown, structural and cost-dominated exits, the
 * starters turned into probes or stopped by the net displacement check and its calibration, the
 * add legs in winning and losing positions, and a recommendation code.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record HybridSizingReport(
        String executionMode,
        long evaluatedCandidates,
        long microProbesOpened,
        long startersOpened,
        long add1Opened,
        long add2Opened,
        BigDecimal hybridNetPnl,
        BigDecimal legacyNetPnl,
        BigDecimal hybridExpectancy,
        BigDecimal legacyExpectancy,
        BigDecimal hybridProfitFactor,
        BigDecimal legacyProfitFactor,
        BigDecimal hybridMaxDrawdown,
        BigDecimal legacyMaxDrawdown,
        long structuralInvalidationExits,
        long costDominatedTrades,
        long startersConvertedToProbe,
        long startersBlockedByNetDisplacement,
        long displacementCalibratedCandidates,
        long startersPreventedByCalibration,
        BigDecimal averageDisplacementCalibrationFactor,
        long add1InWinners,
        long add1InLosses,
        long add2InWinners,
        long add2InLosses,
        String recommendation
) {
    /**
     * Report for a scenario without hybrid sizing comparisons: null mode, zero counts and figures
     * and the NOT_EVALUATED recommendation.
     */
    public static HybridSizingReport empty() {
        return new HybridSizingReport(null, 0, 0, 0, 0, 0,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                0, 0, 0, 0, 0, 0, BigDecimal.ZERO, 0, 0, 0, 0, "NOT_EVALUATED");
    }
}
