/*
 * Looks up the prompt and raw response recorded for a given decision identifier.
 */
package com.quameno.smarttrade.brain.ai;

public interface AIDecisionAuditTrail {

    String promptFor(String decisionId);

    String rawResponseFor(String decisionId);
}
