/*
 * PARTIAL means some checks passed and some failed.
 */
package com.quameno.smarttrade.external.probe;

public enum ExternalProbeStatus {
  PASS,
  PARTIAL,
  FAILED
}
