/*
 * Contract for sending a decision request with prompt text and getting back the reply as a plain
 * string.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.model.AIDecisionRequest;

public interface AIClient {
    String requestDecision(AIDecisionRequest request, String prompt);
}
