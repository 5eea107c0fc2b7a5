/*
 * Labels where paper evidence came from; UNKNOWN covers missing or unrecognised sources.
 */
package com.quameno.smarttrade.core.signal;

public enum EvidenceSourceType {
    CONTROLLED,
    STRATEGY_DERIVED,
    FIXTURE,
    MANUAL,
    UNKNOWN
}
