/*
 * Immutable result built by PositionExitQualityAnalyzer, holding the exitAllowed verdict, each
 * flag behind it, the point measures it used and a key=value reason string.
 */
package com.quameno.smarttrade.executor.lifecycle;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class PositionExitQuality {
    boolean exitAllowed;
    boolean hardInvalidation;
    boolean costPaid;
    boolean healthyMfe;
    boolean materialGiveback;
    boolean adversePriceAction;
    BigDecimal favorableMovePoints;
    BigDecimal maxFavorableExcursionPoints;
    BigDecimal givebackPoints;
    BigDecimal givebackRatio;
    BigDecimal requiredCostPaidPoints;
    String reason;
}
