/*
 * Repayment policies a position lifecycle can follow, as plain constants with no behaviour
 * attached to them.
 */
package com.quameno.smarttrade.executor.lifecycle;

/**
 * Polityka spłaty w cyklu życia pozycji.
 *
 * - REPAY_ON_CLOSE:
 *   spłata przy zamknięciu pozycji
 * - REPAY_PROPORTIONAL_ON_REDUCE:
 *   spłata proporcjonalna przy redukcji pozycji
 */
public enum RepaymentPolicy {
    NONE_ON_OPEN,
    REPAY_ON_CLOSE,
    REPAY_PROPORTIONAL_ON_REDUCE,
    RECOVERY_ONLY
}
