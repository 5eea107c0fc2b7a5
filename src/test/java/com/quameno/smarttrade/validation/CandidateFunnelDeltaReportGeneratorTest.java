/*
 * Test of the funnel delta diagnosis: when most blocked candidates were profitable after cost,
 * the blocks are not said to primarily save the system.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The diagnosis is read from blocked outcomes, with all three sharing one reason code.
 */
class CandidateFunnelDeltaReportGeneratorTest {

    @Test
    void mostlyProfitableStructuralBlocksAreAMixedEffect() {
        // The values passed as mfeAfterCost are -1, 2 and 3, so two of the three blocked
        // candidates are positive and one is negative.
        List<CandidateOutcomeDiagnostics> outcomes = List.of(
                blocked("STRUCTURAL_BLOCK", "-1"), blocked("STRUCTURAL_BLOCK", "2"), blocked("STRUCTURAL_BLOCK", "3"));

        CandidateFunnelDeltaReport report = new CandidateFunnelDeltaReportGenerator().generate(outcomes);

        assertEquals("MIXED_BLOCK_EFFECT", report.diagnosis());
    }

    /**
     * Only the reason code and the value in the mfeAfterCost slot vary; every other numeric input
     * is zero or null.
     */
    private CandidateOutcomeDiagnostics blocked(String reasonCode, String mfeAfterCost) {
        BigDecimal zero = BigDecimal.ZERO;
        return new CandidateOutcomeDiagnostics("c", 1, SignalType.BUY, CandidateSource.EXPANSION_EDGE, zero, zero,
                new BigDecimal(mfeAfterCost), zero, zero, zero, zero, 0, 0, false, false, false, false, zero, zero,
                zero, zero, zero, null, null, null, null, null, reasonCode, null, null, zero);
    }
}
