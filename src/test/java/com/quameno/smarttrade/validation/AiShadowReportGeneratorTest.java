/*
 * Test of the AI shadow group stats: a record that reached RR1.5 with a favourable move and no
 * adverse move counts as a good setup.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AiShadowReportGeneratorTest {

    @Test
    void favourableMoveWithoutAdverseMoveIsAGoodSetup() {
        BigDecimal zero = BigDecimal.ZERO;
        CandidateOutcomeDiagnostics outcome = new CandidateOutcomeDiagnostics("c", 1, SignalType.BUY,
                CandidateSource.AI_OBSERVER_SHADOW, new BigDecimal("12"), zero, zero, zero, zero, zero, zero, 0, 0,
                true, true, false, false, zero, zero, zero, zero, zero, null, null, null, null, null, "AI", null, null, zero);

        AiShadowPromotionReport report = new AiShadowReportGenerator().generate(List.of(outcome), null);

        assertEquals(1, report.groups().values().iterator().next().goodSetupCount());
    }
}
