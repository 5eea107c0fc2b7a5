/*
 * Aggregate of expansion candidates: total, long and short counts, plus average excursions, cost
 * coverage and reward-risk. empty() supplies the zero-candidate value at scale 8.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record ExpansionCandidateDiagnostics(
        long candidates,
        long longCandidates,
        long shortCandidates,
        BigDecimal avgMfePoints,
        BigDecimal avgMaePoints,
        BigDecimal avgCostCoverageRatio,
        BigDecimal avgRewardRisk) {

    public static ExpansionCandidateDiagnostics empty() {
        BigDecimal zero = BigDecimal.ZERO.setScale(8);
        return new ExpansionCandidateDiagnostics(0, 0, 0, zero, zero, zero, zero);
    }
}
