/*
 * Carries an inspect command's exit code, output text and run id, replacing any null string with
 * empty.
 */
package com.quameno.smarttrade.pipeline;

public record OperationalPipelineInspectResult(
        int exitCode,
        String stdout,
        String stderr,
        String runId
) {
    public OperationalPipelineInspectResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
        runId = runId == null ? "" : runId;
    }
}
