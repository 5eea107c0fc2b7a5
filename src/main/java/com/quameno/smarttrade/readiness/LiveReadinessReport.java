/*
 * Immutable readiness summary made through a Lombok builder that Jackson also uses for
 * deserialization. It holds the overall ready flag, all checked items, the blocking and warning
 * subsets, and the check time. toConsoleString renders it as a header line, one line per item, and
 * an optional line of blocking ids.
 */
package com.quameno.smarttrade.readiness;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true, builderClassName = "LiveReadinessReportBuilder")
@Value
@JsonDeserialize(builder = LiveReadinessReport.LiveReadinessReportBuilder.class)
public class LiveReadinessReport {
    boolean ready;
    List<ReadinessItem> items;
    List<ReadinessItem> blockingItems;
    List<ReadinessItem> warnings;
    Instant checkedAt;

    public String toConsoleString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Live readiness report: ready=").append(ready)
                .append(" checkedAt=").append(checkedAt).append(System.lineSeparator());
        // A null item list prints only the header.
        for (ReadinessItem item : items == null ? List.<ReadinessItem>of() : items) {
            builder.append(" - [").append(item.getStatus()).append("] ")
                    .append(item.getLabel()).append(": ")
                    .append(item.getMessage() == null ? "" : item.getMessage());
            // A null message prints as empty. Category and action are added only when present, and
            // a blank action is skipped.
            if (item.getCategory() != null) {
                builder.append(" | category=").append(item.getCategory());
            }
            if (item.getCorrectiveAction() != null && !item.getCorrectiveAction().isBlank()) {
                builder.append(" | action=").append(item.getCorrectiveAction());
            }
            builder.append(System.lineSeparator());
        }
        if (blockingItems != null && !blockingItems.isEmpty()) {
            // Blocking items are listed by id and separated by commas, e.g. "Blocking items:
            // replay_gate, position_state".
            builder.append("Blocking items: ")
                    .append(blockingItems.stream().map(ReadinessItem::getId).collect(Collectors.joining(", ")))
                    .append(System.lineSeparator());
        }
        return builder.toString();
    }

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class LiveReadinessReportBuilder {
    }
}
