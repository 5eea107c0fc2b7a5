/*
 * One numeric metric compared between the baseline and expanded runs, with delta, delta percent
 * and a status.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;

public record SellVwapGuardAuditMetricComparison(
        String metric,
        BigDecimal baseline,
        BigDecimal expanded,
        BigDecimal delta,
        BigDecimal deltaPercent,
        String status
) {
}
