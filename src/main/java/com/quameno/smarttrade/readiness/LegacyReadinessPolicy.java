/*
 * Fixed rules for readiness items identified by plain string ids: the category an id falls in,
 * whether an item blocks Live, and how a replay flag maps to a status.
 */
package com.quameno.smarttrade.readiness;

final class LegacyReadinessPolicy {
    private LegacyReadinessPolicy() {}

    static ReadinessCategory categoryFor(String id) {
        if ("replay_gate".equals(id)) {
            return ReadinessCategory.ECONOMIC_VALIDATION;
        }
        if ("orphan_liability".equals(id)
                || "margin_debt_exposure".equals(id)
                || "execution_lifecycle_capability".equals(id)
                || "position_state".equals(id)) {
            return ReadinessCategory.OPERATIONAL;
        }
        if ("ai_availability".equals(id)) {
            return ReadinessCategory.RISK;
        }
        // Unknown ids, including null, fall back to TECHNICAL.
        return ReadinessCategory.TECHNICAL;
    }

    /**
     * Only BLOCKING items in TECHNICAL, OPERATIONAL or RISK block Live. A BLOCKING
     * economic-validation item does not, and a null item never does.
     */
    static boolean blocksLive(ReadinessItem item) {
        if (item == null || item.getStatus() != ReadinessStatus.BLOCKING) {
            return false;
        }
        ReadinessCategory category = item.getCategory();
        return category == ReadinessCategory.TECHNICAL
                || category == ReadinessCategory.OPERATIONAL
                || category == ReadinessCategory.RISK;
    }

    static ReadinessStatus replayStatus(boolean replayAllowed) {
        // A disallowed replay gives WARNING and never BLOCKING.
        return replayAllowed ? ReadinessStatus.OK : ReadinessStatus.WARNING;
    }
}
