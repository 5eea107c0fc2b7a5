/*
 * One ranked row: the candidate id, a 1-based rank, the score, the scorer's promotability and its
 * reason.
 */
package com.quameno.smarttrade.validation;

public record CandidateSelectionRecord(
        String candidateId,
        int rank,
        int score,
        boolean promotable,
        String reason
) {
}
