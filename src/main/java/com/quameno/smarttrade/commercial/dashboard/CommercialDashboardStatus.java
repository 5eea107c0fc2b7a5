/*
 * Overall dashboard outcome; INCONCLUSIVE covers missing or inconclusive artifacts.
 */
package com.quameno.smarttrade.commercial.dashboard;

public enum CommercialDashboardStatus {
  READY,
  BLOCKED,
  INCONCLUSIVE,
  EMPTY
}
