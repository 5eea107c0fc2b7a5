/*
 * Dashboard verbosity levels; ConsoleView uses them to decide which log entries to show.
 */
package com.quameno.smarttrade.app;

public enum DisplayMode {
    QUIET,
    NORMAL,
    DEBUG
}
