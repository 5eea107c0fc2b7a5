/*
 * Immutable result of a local update check: the compatibility status, the product id, both
 * versions, and the reasons and manual steps taken from the checker's decision. The constructor
 * rejects null parts and copies both lists. toText renders the plan as key=value lines for the
 * command-line tool.
 */
package com.quameno.smarttrade.product.update;

import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Informational-only update plan. It does not download, overwrite, rollback
 * or install anything.
 */
public record LocalUpdatePlan(ProductCompatibilityStatus status,
                              String productId,
                              String currentVersion,
                              String targetVersion,
                              List<String> reasons,
                              List<String> manualActions) {

    public LocalUpdatePlan {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(productId, "productId");
        Objects.requireNonNull(currentVersion, "currentVersion");
        Objects.requireNonNull(targetVersion, "targetVersion");
        Objects.requireNonNull(reasons, "reasons");
        Objects.requireNonNull(manualActions, "manualActions");
        // List.copyOf makes the lists unmodifiable and independent of the caller's lists, and it
        // throws if any element is null.
        reasons = List.copyOf(reasons);
        manualActions = List.copyOf(manualActions);
    }

    public String toText() {
        // Each field goes on its own line and the text ends with a line separator; list entries
        // are joined with " | ", so an empty list prints as "reasons=".
        return new StringJoiner(System.lineSeparator(), "", System.lineSeparator())
                .add("updatePlan.status=" + status)
                .add("productId=" + productId)
                .add("currentVersion=" + currentVersion)
                .add("targetVersion=" + targetVersion)
                .add("reasons=" + String.join(" | ", reasons))
                .add("manualActions=" + String.join(" | ", manualActions))
                .toString();
    }
}
