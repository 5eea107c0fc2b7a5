/*
 * Holds an immutable trend-strength reading (an integer score, a classification, four decimal
 * measures and a named map of component values), built through a Lombok builder that Jackson also
 * uses to read it from JSON.
 */
package com.quameno.smarttrade.brain.context;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder(toBuilder = true)
@EqualsAndHashCode
@ToString
@JsonDeserialize(builder = TrendStrength.TrendStrengthBuilder.class)
public final class TrendStrength {

    private final int score;
    private final TrendStrengthClassification classification;

    private final BigDecimal momentumStrength;

    private final BigDecimal expansionStrength;

    private final BigDecimal directionalAgreement;

    private final BigDecimal confidence;

    private final Map<String, BigDecimal> components;

    /** Returns a DEAD placeholder with score 0 and all values zeroed; the reason is not stored. */
    public static TrendStrength unavailable(String reason) {
        // Each zero gets scale 4; the generated equals uses BigDecimal.equals, which compares
        // scale, so 0.0000 does not equal a plain 0.
        return TrendStrength.builder()
                .score(0)
                .classification(TrendStrengthClassification.DEAD)
                .momentumStrength(BigDecimal.ZERO.setScale(4))
                .expansionStrength(BigDecimal.ZERO.setScale(4))
                .directionalAgreement(BigDecimal.ZERO.setScale(4))
                .confidence(BigDecimal.ZERO.setScale(4))
                .components(Map.of("unavailable", BigDecimal.ZERO.setScale(4)))
                .build();
    }

    /**
     * With an empty prefix, Jackson matches JSON properties to builder methods named exactly like
     * the fields, then calls build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class TrendStrengthBuilder {
    }
}
