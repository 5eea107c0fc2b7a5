/*
 * Overall outcome of a BybitAdapterSandbox run, stored in its result.
 */
package com.quameno.smarttrade.executor.bybit;

public enum BybitAdapterSandboxStatus {
    SIMULATED,
    BLOCKED,
    FAILED
}
