/*
 * Human verdicts on a strategy. The two approvals need the confirmation text and produce a
 * descriptor, while rejection and requests for more validation need a written reason.
 */
package com.quameno.smarttrade.lab.artifact;

public enum HumanReviewDecision {
    APPROVE_FOR_PAPER,
    APPROVE_FOR_LIVE_REVIEW_ONLY,
    REJECT,
    REQUEST_MORE_VALIDATION;

    public boolean approvesDescriptor() {
        return this == APPROVE_FOR_PAPER || this == APPROVE_FOR_LIVE_REVIEW_ONLY;
    }

    public boolean requiresConfirmation() {
        return approvesDescriptor();
    }

    public boolean requiresReason() {
        return this == REJECT || this == REQUEST_MORE_VALIDATION;
    }
}
