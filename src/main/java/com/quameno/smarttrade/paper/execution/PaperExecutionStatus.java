/*
 * Lifecycle states of a paper session: RUNNING after start, STOPPED after stop.
 */
package com.quameno.smarttrade.paper.execution;

public enum PaperExecutionStatus {
    RUNNING,
    STOPPED
}
