/*
 * Possible Risk Guard outcomes; only ALLOWED makes RiskGuardResult.allowed true.
 */
package com.quameno.smarttrade.executor.safety;

public enum RiskGuardStatus {
  ALLOWED,
  BLOCKED,
  INCONCLUSIVE
}
