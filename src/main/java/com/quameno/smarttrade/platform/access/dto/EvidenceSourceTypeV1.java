/*
 * Kinds of evidence source held in the required EvidenceTraceResourceV1.sourceType.
 */
package com.quameno.smarttrade.platform.access.dto;

public enum EvidenceSourceTypeV1 {
    CONTROLLED,
    STRATEGY_DERIVED,
    FIXTURE,
    MANUAL,
    UNKNOWN
}
