/*
 * Marketplace backend states the commercial dashboard reads; only ACCESS_GRANTED counts as positive.
 */
package com.quameno.smarttrade.commercial.marketplace;

public enum MarketplaceBackendStatus {
  ACCESS_GRANTED,
  INCONCLUSIVE
}
