/*
 * Promotion outcomes; AiPromotionGate sets three of them, and empty reports start at SHADOW_ONLY.
 */
package com.quameno.smarttrade.validation;

public enum AiPromotionStatus {
    SHADOW_ONLY,
    AUX_FILTER_APPROVED,
    REJECTED,
    INSUFFICIENT_DATA,
    SUSPENDED
}
