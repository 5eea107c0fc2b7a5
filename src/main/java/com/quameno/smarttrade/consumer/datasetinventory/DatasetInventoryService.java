/*
 * Builds a dataset inventory artifact from every manifest declaration the reader returns.
 * inventory groups declarations by dataset id in reader order, picks one current declaration per
 * dataset, applies the query to those current declarations, then re-examines the full declaration
 * history of only the selected datasets. The resulting finding codes decide the status, and counts
 * by lifecycle, role, owner, artifact type and trace policy are taken over the current
 * declarations only. Missing or empty input short-circuits to an artifact with zeroed counts and a
 * single finding. The injected Clock supplies both the generation time and the artifact id.
 */
package com.quameno.smarttrade.consumer.datasetinventory;

import com.quameno.smarttrade.data.manifest.DatasetLifecycleState;
import com.quameno.smarttrade.data.manifest.DatasetManifestArtifact;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;
import com.quameno.smarttrade.data.manifest.DatasetManifestReader;
import com.quameno.smarttrade.data.manifest.DatasetTracePolicy;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DatasetInventoryService {

    /**
     * If any selected declaration, current or superseded, has a different schema version, the
     * whole inventory becomes UNKNOWN.
     */
    private static final String SUPPORTED_MANIFEST_SCHEMA = "dataset-manifest.v1";

    private final DatasetManifestReader reader;
    private final Clock clock;

    public DatasetInventoryService(DatasetManifestReader reader) {
        this(reader, Clock.systemUTC());
    }

    /**
     * The clock is the only time source, so a fixed Clock makes generatedAt and artifactId
     * reproducible.
     */
    public DatasetInventoryService(DatasetManifestReader reader, Clock clock) {
        this.reader = Objects.requireNonNull(reader, "reader must not be null");
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public DatasetInventoryArtifact inventory() {
        return inventory(DatasetManifestQuery.all());
    }

    public DatasetInventoryArtifact inventory(DatasetManifestQuery query) {
        DatasetManifestQuery effectiveQuery = query == null ? DatasetManifestQuery.all() : query;
        // A null list from the reader is reported as an unavailable source with status UNKNOWN,
        // which is kept distinct from an empty list with status EMPTY.
        List<DatasetManifestArtifact> declarations = reader.readAll();
        if (declarations == null) {
            return emptyArtifact(
                    DatasetInventoryStatus.UNKNOWN,
                    effectiveQuery,
                    "MANIFEST_SOURCE_UNAVAILABLE");
        }
        if (declarations.isEmpty()) {
            return emptyArtifact(
                    DatasetInventoryStatus.EMPTY,
                    effectiveQuery,
                    "NO_DATASET_MANIFESTS");
        }

        Map<String, List<DatasetManifestArtifact>> allByDataset = groupByDataset(declarations);
        // The query is applied after current resolution, so each dataset is tested only against
        // its current declaration, never against superseded ones.
        List<DatasetManifestArtifact> current = allByDataset.values().stream()
                .map(this::currentManifest)
                .filter(effectiveQuery::matches)
                .sorted(Comparator.comparing(DatasetManifestArtifact::datasetId))
                .toList();
        // Declarations existed, but none of the current ones matched; this gets the same EMPTY
        // status and finding as having no declarations at all.
        if (current.isEmpty()) {
            return emptyArtifact(
                    DatasetInventoryStatus.EMPTY,
                    effectiveQuery,
                    "NO_DATASET_MANIFESTS");
        }

        Set<String> selectedDatasetIds = current.stream()
                .map(DatasetManifestArtifact::datasetId)
                .collect(Collectors.toSet());
        // History is re-collected for just the selected datasets so the findings and the schema
        // check cover superseded declarations too. Null entries are dropped here just as
        // groupByDataset drops them.
        List<DatasetManifestArtifact> selectedDeclarations = declarations.stream()
                .filter(Objects::nonNull)
                .filter(manifest -> selectedDatasetIds.contains(manifest.datasetId()))
                .toList();
        Map<String, List<DatasetManifestArtifact>> selectedByDataset =
                groupByDataset(selectedDeclarations);
        List<String> findings = findingsFor(selectedByDataset, current);
        DatasetInventoryStatus status = statusOf(selectedDeclarations, findings);
        // One clock read feeds both generatedAt and the id, so the two always agree.
        Instant generatedAt = Instant.now(clock);
        Map<DatasetLifecycleState, Long> lifecycleCounts =
                count(current, DatasetManifestArtifact::lifecycleState);

        // The first two numeric arguments are the number of selected declarations including
        // superseded ones, then the number of current declarations. ACTIVE, SEALED and ARCHIVED
        // counts default to 0 when absent. For example, dataset a with versions 1 and 2 and
        // dataset b with version 1 give 3 and 2.
        return new DatasetInventoryArtifact(
                "dataset-inventory.v1",
                artifactId(generatedAt),
                generatedAt,
                status,
                effectiveQuery,
                selectedDeclarations.size(),
                current.size(),
                lifecycleCounts.getOrDefault(DatasetLifecycleState.ACTIVE, 0L),
                lifecycleCounts.getOrDefault(DatasetLifecycleState.SEALED, 0L),
                lifecycleCounts.getOrDefault(DatasetLifecycleState.ARCHIVED, 0L),
                count(current, DatasetManifestArtifact::datasetRole),
                count(current, DatasetManifestArtifact::ownerLayer),
                count(current, DatasetManifestArtifact::artifactType),
                lifecycleCounts,
                count(current, DatasetManifestArtifact::tracePolicy),
                current,
                findings,
                Map.of(
                        "source", "DatasetManifestReader",
                        "currentResolution", "highest-manifestVersion-last-append-on-tie"));
    }

    /**
     * This is the shared shape for UNKNOWN and EMPTY results: all counts are zero, there are no
     * manifests, and the reason is recorded both as the sole finding and in the metadata.
     */
    private DatasetInventoryArtifact emptyArtifact(
            DatasetInventoryStatus status,
            DatasetManifestQuery query,
            String finding
    ) {
        Instant generatedAt = Instant.now(clock);
        return new DatasetInventoryArtifact(
                "dataset-inventory.v1",
                artifactId(generatedAt),
                generatedAt,
                status,
                query,
                0,
                0,
                0,
                0,
                0,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                List.of(finding),
                Map.of("source", "DatasetManifestReader", "reason", finding));
    }

    private Map<String, List<DatasetManifestArtifact>> groupByDataset(
            List<DatasetManifestArtifact> declarations
    ) {
        // LinkedHashMap keeps datasets in first-seen order and each list in reader order, which
        // inspectDeclarationSequence treats as the append order. Null declarations are skipped.
        Map<String, List<DatasetManifestArtifact>> grouped = new LinkedHashMap<>();
        for (DatasetManifestArtifact declaration : declarations) {
            if (declaration != null) {
                grouped.computeIfAbsent(
                        declaration.datasetId(),
                        ignored -> new ArrayList<>()).add(declaration);
            }
        }
        return grouped;
    }

    // Highest manifestVersion wins; on a tie the later declaration wins.
    private DatasetManifestArtifact currentManifest(List<DatasetManifestArtifact> declarations) {
        DatasetManifestArtifact selected = null;
        for (DatasetManifestArtifact declaration : declarations) {
            // The >= comparison is what lets a later equal version replace the earlier one:
            // versions 2, 3, 3 select the second 3. Lists from groupByDataset are never empty, so
            // the result is non-null.
            if (selected == null || declaration.manifestVersion() >= selected.manifestVersion()) {
                selected = declaration;
            }
        }
        return selected;
    }

    /**
     * Sequence findings for every selected dataset come first, then the checks on each current
     * declaration. Duplicates are kept, with one entry per offending declaration.
     */
    private List<String> findingsFor(
            Map<String, List<DatasetManifestArtifact>> byDataset,
            List<DatasetManifestArtifact> current
    ) {
        List<String> findings = new ArrayList<>();
        for (Map.Entry<String, List<DatasetManifestArtifact>> entry : byDataset.entrySet()) {
            inspectDeclarationSequence(entry.getKey(), entry.getValue(), findings);
        }

        for (DatasetManifestArtifact manifest : current) {
            // Only the UNKNOWN_COMPATIBLE and OPTIONAL trace policies are flagged; any other
            // policy adds nothing.
            if (manifest.tracePolicy() == DatasetTracePolicy.UNKNOWN_COMPATIBLE) {
                findings.add("TRACE_UNKNOWN_COMPATIBLE:" + manifest.datasetId());
            } else if (manifest.tracePolicy() == DatasetTracePolicy.OPTIONAL) {
                findings.add("TRACE_OPTIONAL:" + manifest.datasetId());
            }
            // A current declaration above version 1 is expected to name the manifest it
            // supersedes, while version 1 is exempt.
            if (manifest.manifestVersion() > 1L && manifest.supersedesManifestId() == null) {
                findings.add("MISSING_SUPERSEDES_REFERENCE:" + manifest.datasetId());
            }
            if (!manifest.appendOnly()) {
                findings.add("APPEND_ONLY_DISABLED:" + manifest.datasetId());
            }
        }
        // With nothing to report, the list gets a marker that is neither degraded nor warning, so
        // statusOf yields READY.
        if (findings.isEmpty()) {
            findings.add("CURRENT_MANIFESTS_IDENTIFIED");
        }
        return List.copyOf(findings);
    }

    /**
     * Walks one dataset's declarations in append order, checking each one against the declarations
     * before it.
     */
    private void inspectDeclarationSequence(
            String datasetId,
            List<DatasetManifestArtifact> declarations,
            List<String> findings
    ) {
        DatasetManifestArtifact previous = null;
        long highestVersion = 0L;
        Map<String, DatasetManifestArtifact> knownById = new LinkedHashMap<>();
        for (DatasetManifestArtifact declaration : declarations) {
            // Regression is measured against the highest version seen so far, not just the
            // previous one: versions 1, 3, 2 flag the 2, and equal versions are not flagged.
            if (declaration.manifestVersion() < highestVersion) {
                findings.add("MANIFEST_VERSION_REGRESSION:" + datasetId);
            }
            highestVersion = Math.max(highestVersion, declaration.manifestVersion());
            // Lifecycle is compared only with the immediately preceding declaration, ranked ACTIVE
            // < SEALED < ARCHIVED, so SEALED followed by ACTIVE is flagged.
            if (previous != null
                    && lifecycleRank(declaration.lifecycleState()) < lifecycleRank(previous.lifecycleState())) {
                findings.add("LIFECYCLE_REGRESSION:" + datasetId);
            }
            // A supersedes reference must name a manifestId already seen earlier in this dataset's
            // sequence, so forward references and ids from another dataset count as unknown.
            if (declaration.supersedesManifestId() != null
                    && !knownById.containsKey(declaration.supersedesManifestId())) {
                findings.add("UNKNOWN_SUPERSEDES_REFERENCE:" + datasetId);
            }
            // The id is registered after the check, so a declaration cannot satisfy its own
            // reference.
            knownById.put(declaration.manifestId(), declaration);
            previous = declaration;
        }
    }

    /**
     * Precedence is schema mismatch, then degraded findings, then warnings, otherwise READY. One
     * degraded finding outweighs any number of warnings.
     */
    private DatasetInventoryStatus statusOf(
            List<DatasetManifestArtifact> declarations,
            List<String> findings
    ) {
        if (declarations.stream().anyMatch(
                manifest -> !SUPPORTED_MANIFEST_SCHEMA.equals(manifest.schemaVersion()))) {
            return DatasetInventoryStatus.UNKNOWN;
        }
        if (findings.stream().anyMatch(this::isDegradedFinding)) {
            return DatasetInventoryStatus.DEGRADED;
        }
        if (findings.stream().anyMatch(this::isWarningFinding)) {
            return DatasetInventoryStatus.WARNING;
        }
        return DatasetInventoryStatus.READY;
    }

    private boolean isDegradedFinding(String finding) {
        return finding.startsWith("MANIFEST_VERSION_REGRESSION:")
                || finding.startsWith("LIFECYCLE_REGRESSION:")
                || finding.startsWith("UNKNOWN_SUPERSEDES_REFERENCE:")
                || finding.startsWith("APPEND_ONLY_DISABLED:");
    }

    private boolean isWarningFinding(String finding) {
        return finding.startsWith("TRACE_UNKNOWN_COMPATIBLE:")
                || finding.startsWith("TRACE_OPTIONAL:")
                || finding.startsWith("MISSING_SUPERSEDES_REFERENCE:");
    }

    private int lifecycleRank(DatasetLifecycleState state) {
        return switch (state) {
            case ACTIVE -> 0;
            case SEALED -> 1;
            case ARCHIVED -> 2;
        };
    }

    /**
     * Tallies manifests per classifier value. The LinkedHashMap keeps keys in order of first
     * appearance, which follows the dataset-id order of current.
     */
    private <K> Map<K, Long> count(
            List<DatasetManifestArtifact> manifests,
            Function<DatasetManifestArtifact, K> classifier
    ) {
        Map<K, Long> counts = new LinkedHashMap<>();
        for (DatasetManifestArtifact manifest : manifests) {
            counts.merge(classifier.apply(manifest), 1L, Long::sum);
        }
        return counts;
    }

    /**
     * Strips every non-alphanumeric character from the instant's ISO-8601 text, so separators such
     * as '-', ':' and '.' vanish. Two artifacts generated at the same instant share an id.
     */
    private String artifactId(Instant generatedAt) {
        return "dataset-inventory-"
                + generatedAt.toString().replaceAll("[^0-9A-Za-z]", "");
    }
}
