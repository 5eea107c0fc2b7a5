/*
 * Test of the follow-through gate on a favourable move smaller than one price unit: the MAE/MFE
 * ratio is taken against the MFE itself, so an adverse move twice the favourable one is vetoed.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EconomicRecoveryFollowThroughGateTest {

    @Test
    void adverseMoveTwiceASmallFavourableMoveIsVetoed() {
        MarketData candle = MarketData.builder().timestamp(Instant.EPOCH)
                .open(new BigDecimal("10.00")).high(new BigDecimal("10.20")).low(new BigDecimal("9.60"))
                .close(new BigDecimal("10.10")).volume(new BigDecimal("100")).build();

        EconomicRecoveryFollowThroughDiagnostic diagnostic = new EconomicRecoveryFollowThroughGate().evaluate(
                StrategyCandidate.builder().build(), SignalType.BUY, new BigDecimal("10.00"), null,
                List.of(candle), 0, BigDecimal.ZERO, null);

        assertTrue(diagnostic.score().failedHardVetoes().contains("MAE_BEFORE_MFE_EXTREME"));
        assertFalse(diagnostic.maeBeforeMfeAcceptable());
    }
}
