/*
 * Tests of AIResponseParser on an approving reply: confidence and trade-plan prices given as
 * quoted numbers are read as those numbers.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.model.AIDecision;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AIResponseParserTest {

    @Test
    void quotedNumbersAreReadAsNumbers() {
        AIDecision decision = new AIResponseParser(new ObjectMapper()).parse("""
                {"decision":"APPROVE","side":"BUY","confidence":"0.8","reason":"trend",
                 "entryPrice":"100.5","stopLoss":"99.5","takeProfit":"102.5","riskReward":"2"}
                """);

        assertEquals(new BigDecimal("0.8"), decision.getConfidence());
        assertEquals(new BigDecimal("100.5"), decision.getEntryPrice());
        assertEquals(new BigDecimal("99.5"), decision.getStopLoss());
        assertEquals(new BigDecimal("102.5"), decision.getTakeProfit());
    }
}
