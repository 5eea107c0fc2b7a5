/*
 * Bundles every scenario's expectancy report with its source, requested trade cap and generation
 * time.
 */
package com.quameno.smarttrade.validation;

import java.time.Instant;
import java.util.List;

public record PaperTestReportSuite(
        Instant generatedAt,
        String source,
        int requestedMaxTrades,
        List<ExpectancyReport> scenarios
) {
}
