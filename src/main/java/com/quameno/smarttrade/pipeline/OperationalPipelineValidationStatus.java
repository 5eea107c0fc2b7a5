/*
 * Validator verdicts; only VALID yields exit code zero.
 */
package com.quameno.smarttrade.pipeline;

public enum OperationalPipelineValidationStatus {
    VALID,
    INVALID,
    MISSING,
    INCOMPLETE
}
