/*
 * Immutable settings for choosing one strategy candidate per cycle: whether selection runs (and
 * only in simulation), how far back candidates are gathered, the minimum quality score for
 * promotion, and the hard gates CandidateSelectionEngine applies. defaults() is the preset that
 * AgentConfig.defaultConfig carries and that replay scenarios start from.
 */
package com.quameno.smarttrade.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder(toBuilder = true)
@Jacksonized
public class CandidateSelectionConfig {
    boolean enabled;
    boolean simulationOnly;
    /**
     * The JSON names of the two int fields are the ones ConfigLoader reads, both in the nested
     * "candidateSelection" object and at the top level.
     */
    @JsonProperty("candidateLookbackCandles")
    int lookbackCandles;
    /**
     * A selected candidate whose total score is below this stays unpromoted.
     */
    @JsonProperty("minCandidateQualityScore")
    int minQualityScore;
    boolean preferBuyOverSellInSpotMargin;
    boolean requireCostCoverageForPromotion;
    boolean blockUnknownRegimeCandidates;
    boolean blockExhaustionCandidates;
    boolean allowOnlyBestCandidatePerCycle;

    /**
     * Selection is off and, when switched on, limited to simulation; all hard gates are on.
     */
    public static CandidateSelectionConfig defaults() {
        return CandidateSelectionConfig.builder()
                .enabled(false)
                .simulationOnly(true)
                .lookbackCandles(20)
                .minQualityScore(30)
                .preferBuyOverSellInSpotMargin(true)
                .requireCostCoverageForPromotion(true)
                .blockUnknownRegimeCandidates(true)
                .blockExhaustionCandidates(true)
                .allowOnlyBestCandidatePerCycle(true)
                .build();
    }
}
