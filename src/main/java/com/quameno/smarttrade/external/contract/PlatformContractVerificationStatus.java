/*
 * Overall contract outcome; the suite gives PASS only when every check passed.
 */
package com.quameno.smarttrade.external.contract;

public enum PlatformContractVerificationStatus {
  PASS,
  FAIL
}
