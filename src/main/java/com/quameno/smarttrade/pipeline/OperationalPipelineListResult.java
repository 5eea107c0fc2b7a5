/*
 * Carries one list call's exit code, output texts and run count, with null texts turned into empty
 * strings and negative counts raised to zero.
 */
package com.quameno.smarttrade.pipeline;

public record OperationalPipelineListResult(
        int exitCode,
        String stdout,
        String stderr,
        int runCount
) {
    public OperationalPipelineListResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
        runCount = Math.max(0, runCount);
    }
}
