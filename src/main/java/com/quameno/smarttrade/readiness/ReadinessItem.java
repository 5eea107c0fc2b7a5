/*
 * Immutable readiness check result made through a Lombok builder that Jackson also uses for
 * deserialization: a stable id, a label, the status and category, whether it is critical, a
 * message and an optional corrective action.
 */
package com.quameno.smarttrade.readiness;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true, builderClassName = "ReadinessItemBuilder")
@Value
@JsonDeserialize(builder = ReadinessItem.ReadinessItemBuilder.class)
public class ReadinessItem {
    String id;
    String label;
    ReadinessStatus status;
    ReadinessCategory category;
    boolean critical;
    String message;
    String correctiveAction;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ReadinessItemBuilder {
    }
}
