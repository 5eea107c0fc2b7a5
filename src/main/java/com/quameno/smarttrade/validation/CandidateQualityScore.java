/*
 * Result of scoring one candidate: its total, per-rule points, promotability and a reason code.
 */
package com.quameno.smarttrade.validation;

import java.util.Map;

public record CandidateQualityScore(
        int totalScore,
        Map<String, Integer> breakdown,
        boolean promotable,
        String reason
) {
}
