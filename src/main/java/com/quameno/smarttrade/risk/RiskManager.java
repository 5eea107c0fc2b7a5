/*
 * Turns an AI decision plus its market context into a risk decision.
 */
package com.quameno.smarttrade.risk;

import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;

public interface RiskManager {
    RiskDecision assess(AIDecision aiDecision, RiskContext riskContext);

    /**
     * Callers without context get an all-null one.
     */
    default RiskDecision assess(AIDecision aiDecision) {
        return assess(aiDecision, RiskContext.empty());
    }
}
