/*
 * Result of MarketRegimeClassifier: the chosen regime label, the slope, volume, compression,
 * displacement and cost measures it came from, the reasons added by the label rules, and a note on
 * which candles were used.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record MarketRegimeClassification(
        MarketRegimeLabel regime,
        BigDecimal atrSlope,
        BigDecimal vwapSlope,
        BigDecimal volumeAcceleration,
        BigDecimal rangeCompression,
        BigDecimal candleDisplacement,
        String liquiditySweepClassification,
        BigDecimal retestVelocity,
        BigDecimal costToExpansionRatio,
        BigDecimal expansionPersistence,
        List<String> reasons,
        String causalityNote) {
}
