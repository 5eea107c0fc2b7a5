/*
 * Validator outcome as rendered text plus structured problem lists. The compact constructor
 * replaces null strings with empty ones and a null status with INVALID.
 */
package com.quameno.smarttrade.pipeline;

import java.util.List;

public record OperationalPipelineValidationResult(
        int exitCode,
        String stdout,
        String stderr,
        String runId,
        OperationalPipelineValidationStatus validationStatus,
        List<String> missingFiles,
        List<String> inconsistentFields,
        List<String> safetyViolations
) {

    public OperationalPipelineValidationResult {
        stdout = stdout == null ? "" : stdout;
        stderr = stderr == null ? "" : stderr;
        runId = runId == null ? "" : runId;
        validationStatus = validationStatus == null ? OperationalPipelineValidationStatus.INVALID : validationStatus;
        // Lists are stored as unmodifiable copies, so later changes to the caller's lists do not
        // show here.
        missingFiles = missingFiles == null ? List.of() : List.copyOf(missingFiles);
        inconsistentFields = inconsistentFields == null ? List.of() : List.copyOf(inconsistentFields);
        safetyViolations = safetyViolations == null ? List.of() : List.copyOf(safetyViolations);
    }
}
