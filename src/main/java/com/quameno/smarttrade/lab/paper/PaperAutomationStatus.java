/*
 * Outcome categories a paper automation run can report in its result.
 */
package com.quameno.smarttrade.lab.paper;

public enum PaperAutomationStatus {
    STARTED,
    COMPLETED,
    BLOCKED,
    FAILED,
    INCONCLUSIVE
}
