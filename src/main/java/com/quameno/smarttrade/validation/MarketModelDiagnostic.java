/*
 * Bundles one candidate's pre-confirmation retest probe with its expansion-burst,
 * minimum-expansion and retest-velocity results.
 */
package com.quameno.smarttrade.validation;

public record MarketModelDiagnostic(
        PreConfirmationRetestProbeDiagnostic probe,
        ExpansionBurstRegimeAnalyzer.ExpansionBurst expansionBurst,
        CostAwareMinimumExpansionAnalyzer.MinimumExpansion minimumExpansion,
        RetestVelocityAnalyzer.RetestVelocity retestVelocity) {
}
