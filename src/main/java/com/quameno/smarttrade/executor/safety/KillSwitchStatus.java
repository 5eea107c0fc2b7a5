/*
 * The states a kill-switch result can report; only ENABLED counts as enabled.
 */
package com.quameno.smarttrade.executor.safety;

public enum KillSwitchStatus {
    ENABLED,
    DISABLED,
    TRIGGERED
}
