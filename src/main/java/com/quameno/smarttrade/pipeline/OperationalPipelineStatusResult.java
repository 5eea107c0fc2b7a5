/*
 * Outcome of the status command; null stdout, stderr or runId are replaced with empty strings, so
 * callers never see null.
 */
package com.quameno.smarttrade.pipeline;

public record OperationalPipelineStatusResult(
        int exitCode,
        String stdout,
        String stderr,
        String runId
) {

    public OperationalPipelineStatusResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
        runId = runId == null ? "" : runId;
    }
}
