/*
 * A proposed change to a strategy, stored as data/strategies/<baseStrategyId>.proposal.json. The
 * approval service reads it only to check that it names the strategy under review, so the record
 * holds the base strategy id and ignores any other field of the file.
 */
package com.quameno.smarttrade.lab.artifact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record StrategyProposalArtifact(String baseStrategyId) {
    public StrategyProposalArtifact {
        if (baseStrategyId == null || baseStrategyId.isBlank()) {
            throw new IllegalArgumentException("baseStrategyId must not be blank");
        }
    }
}
