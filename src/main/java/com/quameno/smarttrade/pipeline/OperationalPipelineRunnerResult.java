/*
 * Carries one run call's exit code and output, with null texts turned into empty strings.
 * pipelineResult and runDirectory stay null for help, usage errors and caught failures.
 */
package com.quameno.smarttrade.pipeline;

public record OperationalPipelineRunnerResult(
        int exitCode,
        String stdout,
        String stderr,
        EndToEndSandboxPipelineResult pipelineResult,
        OperationalRunDirectory runDirectory
) {
    public OperationalPipelineRunnerResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
    }
}
