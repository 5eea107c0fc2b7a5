/*
 * Three states for the fee-aware filter: off, observe only, or enforce.
 */
package com.quameno.smarttrade.config;

public enum FeeAwareFilterMode {
    OFF,
    OBSERVE_ONLY,
    ENFORCE
}
