/*
 * Outcome of CleanMachineDistributionValidator.validate: the overall readiness state that
 * ArchiveBuilder and ArchiveExtractor check before going on.
 */
package com.quameno.smarttrade.distribution.cleanmachine;

public record CleanMachineValidationReport(CleanMachineReadinessState overall) {
}
