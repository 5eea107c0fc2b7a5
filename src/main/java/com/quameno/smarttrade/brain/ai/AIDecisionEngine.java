/*
 * Single-method contract that reviews an AIDecisionRequest and returns an AIDecision.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;

public interface AIDecisionEngine {
    AIDecision review(AIDecisionRequest request);
}
