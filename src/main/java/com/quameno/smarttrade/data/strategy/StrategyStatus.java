/*
 * Lists the lifecycle states a descriptor can declare. The JsonProperty names map lowercase JSON
 * text to each constant, and descriptorValue gives the same lowercase text back.
 */
package com.quameno.smarttrade.data.strategy;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum StrategyStatus {
    @JsonProperty("experimental")
    EXPERIMENTAL,
    @JsonProperty("candidate")
    CANDIDATE,
    @JsonProperty("approved")
    APPROVED,
    @JsonProperty("retired")
    RETIRED;

    public String descriptorValue() {
        return switch (this) {
            case EXPERIMENTAL -> "experimental";
            case CANDIDATE -> "candidate";
            case APPROVED -> "approved";
            case RETIRED -> "retired";
        };
    }
}
