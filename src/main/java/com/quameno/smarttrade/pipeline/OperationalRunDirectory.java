/*
 * Groups the artifact paths of one operational run together with the latest-directory paths; it
 * holds values only.
 */
package com.quameno.smarttrade.pipeline;

import java.nio.file.Path;

public record OperationalRunDirectory(
        String runId,
        Path runPath,
        Path summaryPath,
        Path pipelineResultPath,
        Path evidencePath,
        Path researchReportPath,
        Path paperReadinessPath,
        Path sandboxExecutionPath,
        Path latestPath,
        Path latestSummaryPath,
        Path latestPipelineResultPath
) {
}
