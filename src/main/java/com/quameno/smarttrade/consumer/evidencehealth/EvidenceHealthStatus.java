/*
 * Grades that EvidenceHealthService assigns to the newest evidence summary.
 */
package com.quameno.smarttrade.consumer.evidencehealth;

public enum EvidenceHealthStatus
{
    HEALTHY,
    EMPTY,
    WARNING,
    DEGRADED,
    UNKNOWN
}
