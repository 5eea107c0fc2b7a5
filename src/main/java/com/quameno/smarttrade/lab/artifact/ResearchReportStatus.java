/*
 * Operational verdict a research report carries: the research may go on, or it was rejected and
 * the strategy needs revision before another paper cycle.
 */
package com.quameno.smarttrade.lab.artifact;

public enum ResearchReportStatus {
    READY_FOR_MORE_RESEARCH,
    REJECTED
}
