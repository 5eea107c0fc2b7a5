/*
 * Lifecycle states for a runtime artifact; PaperRuntime itself assigns only RECORDED or REJECTED.
 */
package com.quameno.smarttrade.core.signal;

public enum PaperRuntimeStatus {
    RECEIVED,
    ACCEPTED,
    REJECTED,
    RECORDED,
    FAILED
}
