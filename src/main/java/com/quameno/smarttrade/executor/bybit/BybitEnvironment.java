/*
 * Target environment; AuthenticatedBybitClient.dryRun blocks every value except SANDBOX.
 */
package com.quameno.smarttrade.executor.bybit;

public enum BybitEnvironment {
    SANDBOX,
    LIVE
}
