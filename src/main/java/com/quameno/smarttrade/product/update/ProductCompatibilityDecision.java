/*
 * Immutable outcome of ProductCompatibilityChecker.check: the merged status plus ordered lists of
 * reasons and manual actions. The constructor rejects null parts and stores unmodifiable copies of
 * both lists, so later changes to the checker's working lists can't alter it.
 */
package com.quameno.smarttrade.product.update;

import java.util.List;
import java.util.Objects;

/**
 * Read-only compatibility evaluation between two Manifests. It carries no
 * update authority and never downloads, overwrites or installs anything.
 */
public record ProductCompatibilityDecision(ProductCompatibilityStatus status,
                                           List<String> reasons,
                                           List<String> manualActions) {
    public ProductCompatibilityDecision {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(reasons, "reasons");
        Objects.requireNonNull(manualActions, "manualActions");
        reasons = List.copyOf(reasons);
        manualActions = List.copyOf(manualActions);
    }
}
