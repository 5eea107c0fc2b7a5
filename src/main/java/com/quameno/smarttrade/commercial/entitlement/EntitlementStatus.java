/*
 * Entitlement states the commercial dashboard reads; only GRANTED counts as positive.
 */
package com.quameno.smarttrade.commercial.entitlement;

public enum EntitlementStatus {
  GRANTED,
  INCONCLUSIVE
}
