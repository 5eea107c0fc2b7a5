/*
 * Immutable, builder-made record of a spot symbol with its base and quote assets.
 */
package com.quameno.smarttrade.executor.spot;

import lombok.Builder;
import lombok.Value;

/**
 * Trading metadata for a spot symbol.
 */
@Value
@Builder
public class SymbolSpec {
    String symbol;
    String baseAsset;
    String quoteAsset;
}
