/*
 * Holds a follow-through total, six component scores and the lists of reasons and failed hard
 * vetoes. No constructor checks run, so the lists may be null.
 */
package com.quameno.smarttrade.validation;

import java.math.BigDecimal;
import java.util.List;

public record FollowThroughScore(

        BigDecimal totalScore,

        BigDecimal closeDirectionScore,
        BigDecimal rangeHoldScore,
        BigDecimal initialMfeAfterCostScore,
        BigDecimal volumeRelativeScore,
        BigDecimal maeControlScore,
        BigDecimal candleBodyScore,

        List<String> reasons,
        List<String> failedHardVetoes
) {

    /**
     * All scores are zero; a null or blank reason yields an empty reason list instead of a list
     * containing it.
     */
    public static FollowThroughScore zero(String reason) {
        return new FollowThroughScore(
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                BigDecimal.ZERO,
                reason == null || reason.isBlank()
                        ? List.of()
                        : List.of(reason),
                List.of()
        );
    }

    /**
     * A null veto list counts the same as an empty one.
     */
    public boolean hasHardVeto() {
        return failedHardVetoes != null
                && !failedHardVetoes.isEmpty();
    }
}
