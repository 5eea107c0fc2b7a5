/*
 * The stage at which a RejectionEvent records a rejection.
 */
package com.quameno.smarttrade.validation;

public enum RejectionStage {
    SIGNAL,
    AI,
    RISK,
    SIZER,
    EXECUTOR,
    NO_EXIT
}
