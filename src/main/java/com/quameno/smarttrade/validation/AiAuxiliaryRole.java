/*
 * What the AI may do: only observe, or act as an auxiliary filter, which AiPromotionGate grants
 * only on approval.
 */
package com.quameno.smarttrade.validation;

public enum AiAuxiliaryRole {
    OBSERVE_ONLY,
    FILTER_AUXILIARY
}
