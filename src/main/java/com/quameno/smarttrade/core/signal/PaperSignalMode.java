/*
 * Whether signals are captured as paper trades or in shadow mode.
 */
package com.quameno.smarttrade.core.signal;

public enum PaperSignalMode {
    PAPER,
    SHADOW
}
