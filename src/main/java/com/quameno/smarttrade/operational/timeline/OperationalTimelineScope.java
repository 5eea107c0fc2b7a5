/*
 * What a timeline covers, from a single run up to the whole system.
 */
package com.quameno.smarttrade.operational.timeline;

public enum OperationalTimelineScope {
    PIPELINE_RUN,
    LABORATORY_RUN,
    STRATEGY,
    SESSION,
    SYSTEM
}
