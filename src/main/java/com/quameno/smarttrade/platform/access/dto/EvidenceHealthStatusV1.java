/*
 * Health levels an EvidenceHealthResourceV1 reports in its required healthStatus.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum EvidenceHealthStatusV1 {
    HEALTHY,
    EMPTY,
    WARNING,
    DEGRADED,
    UNKNOWN
}
