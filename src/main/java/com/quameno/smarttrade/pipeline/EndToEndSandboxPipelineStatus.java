/*
 * Overall outcome of a sandbox pipeline run, decided by the last stage reached.
 */
package com.quameno.smarttrade.pipeline;

public enum EndToEndSandboxPipelineStatus {
    COMPLETED,
    BLOCKED,
    INCONCLUSIVE,
    FAILED
}
