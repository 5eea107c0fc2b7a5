/*
 * License activation states the commercial dashboard reads; only ACTIVATED counts as positive.
 */
package com.quameno.smarttrade.commercial.license;

public enum LicenseActivationStatus {
  ACTIVATED,
  INCONCLUSIVE
}
