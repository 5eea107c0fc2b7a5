/*
 * Grades how exhausted a pullback is, with NOT_APPLICABLE outside that grading.
 */
package com.quameno.smarttrade.validation;

public enum PullbackExhaustionClassification {
    HEALTHY_PULLBACK,
    STRETCHED_PULLBACK,
    LAST_BREATH_PULLBACK,
    NOT_APPLICABLE
}
