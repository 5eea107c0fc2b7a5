/*
 * Outcome of CleanMachineDistributionValidator.validate: the overall state and the relative paths
 * of the required files the distribution root lacks (empty when READY).
 */
package com.quameno.smarttrade.distribution.cleanmachine;

import java.util.List;

public record CleanMachineValidationReport(
        CleanMachineReadinessState overall,
        List<String> missingFiles
) {

    public CleanMachineValidationReport {
        missingFiles = List.copyOf(missingFiles);
    }
}
