/*
 * Two outcomes, which AIDecision.isApproved reduces to a yes-or-no check.
 */
package com.quameno.smarttrade.model;

public enum AIDecisionStatus {
    APPROVE,
    REJECT
}
