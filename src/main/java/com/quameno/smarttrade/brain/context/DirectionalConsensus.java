/*
 * Immutable consensus result, built through a Lombok builder that Jackson also uses for
 * deserialization; neutral() gives a default with zero confidence.
 */
package com.quameno.smarttrade.brain.context;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = DirectionalConsensus.DirectionalConsensusBuilder.class)
public class DirectionalConsensus {
    ConsensusDirection direction;
    BigDecimal confidence;
    AgreementLevel agreementLevel;
    Map<String, String> votes;

    /**
     * A null reason becomes "unavailable" because Map.of rejects null values.
     */
    public static DirectionalConsensus neutral(String reason) {
        return DirectionalConsensus.builder()
                .direction(ConsensusDirection.NEUTRAL)
                .confidence(BigDecimal.ZERO.setScale(4))
                .agreementLevel(AgreementLevel.NONE)
                .votes(Map.of("reason", reason == null ? "unavailable" : reason))
                .build();
    }

    /**
     * The empty prefix makes Jackson call builder methods named like the JSON properties, such as
     * direction(), rather than withDirection().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class DirectionalConsensusBuilder {
    }
}
