/*
 * Reads the installed and the candidate manifest, passes both to the compatibility checker, and
 * packs its decision with the ids and versions into a LocalUpdatePlan. Both files are read before
 * any checking, so an unreadable file ends the call with an IOException and no plan.
 */
package com.quameno.smarttrade.product.update;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Plans a local update decision only. It never downloads, overwrites,
 * rolls back or installs anything.
 */
public final class LocalUpdatePlanner {
    private final ProductManifestReader reader;
    private final ProductCompatibilityChecker checker;

    public LocalUpdatePlanner() {
        this(new ProductManifestReader(), new ProductCompatibilityChecker());
    }

    /**
     * Package-private constructor that takes its reader and checker; the public constructor builds
     * default instances.
     */
    LocalUpdatePlanner(ProductManifestReader reader, ProductCompatibilityChecker checker) {
        this.reader = reader;
        this.checker = checker;
    }

    public LocalUpdatePlan plan(Path currentManifestPath, Path targetManifestPath) throws IOException {
        ProductManifest current = reader.read(currentManifestPath);
        ProductManifest target = reader.read(targetManifestPath);
        ProductCompatibilityDecision decision = checker.check(current, target);
        // When the ids differ, the plan shows both as current->target, e.g. "a->b"; a missing id
        // appears as UNKNOWN through ProductManifest.
        String productId = current.productId().equals(target.productId())
                ? current.productId()
                : current.productId() + "->" + target.productId();
        return new LocalUpdatePlan(
                decision.status(),
                productId,
                current.productVersion(),
                target.productVersion(),
                decision.reasons(),
                decision.manualActions()
        );
    }
}
