/*
 * Entry-window states; the analyzer uses NONE when the context supplies none.
 */
package com.quameno.smarttrade.brain.context;

public enum EntryWindowState {
    NONE,
    EARLY_VALID,
    DEGRADING,
    LATE
}
