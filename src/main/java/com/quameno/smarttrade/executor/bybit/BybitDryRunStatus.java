/*
 * Outcome of dryRun; only PASSED produces the EXECUTION_COMPLETED final audit entry.
 */
package com.quameno.smarttrade.executor.bybit;

public enum BybitDryRunStatus {
    PASSED,
    MISSING_CREDENTIALS,
    AUTHENTICATION_FAILED,
    CONNECTIVITY_FAILED,
    UNSAFE_ENVIRONMENT,
    FAILED
}
