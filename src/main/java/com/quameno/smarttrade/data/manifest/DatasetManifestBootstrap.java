/*
 * Seeds the manifest store with version-1 declarations for three canonical paper datasets:
 * signals, runtime and evidence summary. declareInitialManifests builds all declarations with one
 * clock reading. It asks the reader whether each dataset already has a current manifest and
 * appends only the missing ones through the store, so a second run appends nothing. Canonical
 * paths are resolved under the normalized data root.
 */
package com.quameno.smarttrade.data.manifest;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DatasetManifestBootstrap {

    public static final String CREATED_BY = "dataset-manifest-bootstrap";
    /**
     * Compatibility text put on every bootstrap declaration, alongside the UNKNOWN_COMPATIBLE
     * trace policy.
     */
    public static final String LEGACY_COMPATIBILITY = "old-records-without-trace-are-UNKNOWN";

    private final DatasetManifestStore store;
    private final DatasetManifestReader reader;
    private final Path dataRoot;
    private final Clock clock;

    public DatasetManifestBootstrap(DatasetManifestStore store, DatasetManifestReader reader, Path dataRoot) {
        this(store, reader, dataRoot, Clock.systemUTC());
    }

    public DatasetManifestBootstrap(
            DatasetManifestStore store,
            DatasetManifestReader reader,
            Path dataRoot,
            Clock clock
    ) {
        this.store = Objects.requireNonNull(store, "store must not be null");
        this.reader = Objects.requireNonNull(reader, "reader must not be null");
        // Normalized once, so every resolved canonical path is built from the same cleaned root;
        // for example, /data/./x becomes /data/x.
        this.dataRoot = Objects.requireNonNull(dataRoot, "dataRoot must not be null").normalize();
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    /**
     * Returns only what this call appended, as an unmodifiable copy; an empty list means every
     * dataset was already declared. A throwing append ends the loop, and datasets handled before
     * it are neither retried nor undone here.
     */
    public List<DatasetManifestArtifact> declareInitialManifests() {
        // A single instant serves as both declaredAt and createdAt for every declaration in the
        // batch.
        Instant declaredAt = Instant.now(clock);
        List<DatasetManifestArtifact> appended = new ArrayList<>();
        for (DatasetManifestArtifact declaration : declarations(declaredAt)) {
            // Any existing manifest for the id counts as declared, whatever its version or
            // lifecycle state, so an archived dataset is not seeded again.
            if (reader.current(declaration.datasetId()).isPresent()) {
                continue;
            }
            store.append(declaration);
            appended.add(declaration);
        }
        return List.copyOf(appended);
    }

    private List<DatasetManifestArtifact> declarations(Instant declaredAt) {
        return List.of(
                declaration(
                        "paper-signals",
                        "PaperSignalArtifact",
                        dataRoot.resolve("paper/signals/paper-signals.ndjson"),
                        "Canonical PaperSignalArtifact evidence dataset.",
                        declaredAt
                ),
                declaration(
                        "paper-runtime",
                        "PaperRuntimeArtifact",
                        dataRoot.resolve("paper/runtime/paper-runtime.ndjson"),
                        "Canonical PaperRuntimeArtifact evidence dataset.",
                        declaredAt
                ),
                declaration(
                        "paper-evidence-summary",
                        "EvidenceSummaryArtifact",
                        dataRoot.resolve("paper/evidence/evidence-summary.ndjson"),
                        "Canonical consumable Paper/Shadow evidence summary dataset.",
                        declaredAt
                )
        );
    }

    /**
     * Builds a fixed version-1 manifest. The dataset id doubles as the dataset type, and the
     * manifest id is the id plus "-manifest-v1" (paper-signals gives paper-signals-manifest-v1).
     * It is CANONICAL, PAPER-owned, ACTIVE and append-only, with no predecessor, relations or
     * metadata.
     */
    private DatasetManifestArtifact declaration(
            String datasetId,
            String artifactType,
            Path canonicalPath,
            String description,
            Instant declaredAt
    ) {
        return new DatasetManifestArtifact(
                DatasetManifestArtifact.SCHEMA_VERSION,
                datasetId + "-manifest-v1",
                1,
                datasetId,
                datasetId,
                DatasetRole.CANONICAL,
                OwnerLayer.PAPER,
                artifactType,
                DatasetLifecycleState.ACTIVE,
                declaredAt,
                declaredAt,
                CREATED_BY,
                canonicalPath.toString(),
                DatasetTracePolicy.UNKNOWN_COMPATIBLE,
                true,
                LEGACY_COMPATIBILITY,
                description,
                null,
                List.of(),
                Map.of()
        );
    }
}
