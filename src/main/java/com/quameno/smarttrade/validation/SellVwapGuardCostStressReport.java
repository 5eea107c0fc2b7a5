/*
 * Cost-stress results: one entry per scenario, verdicts named costX15 and costX20, and an overall
 * verdict.
 */
package com.quameno.smarttrade.validation;

import java.util.List;

public record SellVwapGuardCostStressReport(
        List<SellVwapGuardCostStressScenarioReport> scenarios,
        String costX15Verdict,
        String costX20Verdict,
        String costStressVerdict
) {
    /**
     * With no scenarios, all three verdicts default to "NEEDS_MORE_DATA".
     */
    public static SellVwapGuardCostStressReport empty() {
        return new SellVwapGuardCostStressReport(
                List.of(),
                "NEEDS_MORE_DATA",
                "NEEDS_MORE_DATA",
                "NEEDS_MORE_DATA"
        );
    }
}
