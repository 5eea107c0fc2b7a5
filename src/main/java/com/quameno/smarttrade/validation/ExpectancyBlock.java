/*
 * One consecutive block of trades, given by its start and end trade positions, with expectancy
 * metrics for that block.
 */
package com.quameno.smarttrade.validation;

public record ExpectancyBlock(
        int blockNumber,
        int startTrade,
        int endTrade,
        ExpectancyBreakdown metrics) {
}
