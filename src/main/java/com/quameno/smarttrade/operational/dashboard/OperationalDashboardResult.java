/*
 * Outcome of one command run; null stdout or stderr become empty strings.
 */
package com.quameno.smarttrade.operational.dashboard;

public record OperationalDashboardResult(int exitCode, String stdout, String stderr) {
    public OperationalDashboardResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
    }
}
