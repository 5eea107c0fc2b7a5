/*
 * Text counterpart of the metric comparison, holding baseline and expanded labels.
 */
package com.quameno.smarttrade.validation;

public record SellVwapGuardAuditStringComparison(
        String metric,
        String baseline,
        String expanded,
        String status
) {
}
