/*
 * Immutable summary of one market-history import: the requested and the actually covered time
 * windows, raw and imported candle counts with duplicate and missing tallies, ordering and UTC
 * flags, and the written candle and metadata file paths.
 */
package com.quameno.smarttrade.validation;

import java.nio.file.Path;
import java.time.Instant;

public record MarketHistoryImportReport(
        String source,
        String symbol,
        String interval,
        Instant requestedFrom,
        Instant requestedUntil,
        Instant importedFrom,
        Instant importedUntil,
        long rawCandles,
        long importedCandles,
        long duplicateCandles,
        long missingCandles,
        boolean sortedAscending,
        boolean utcTimestamps,
        Path candleFile,
        Path metadataFile
) {
}
