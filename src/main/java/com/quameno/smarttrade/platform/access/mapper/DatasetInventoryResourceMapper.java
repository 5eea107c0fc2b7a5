/*
 * Projects a dataset inventory artifact into the versioned public DTO, or builds a fixed failure
 * envelope with internalFailure when no artifact is available. map fills the shared envelope
 * fields first: access version, resource id and type, resource version, status, echoed query,
 * source references and errors. It then fills the inventory body, using query for the echoed
 * request and identity and sourceReferences for each current manifest. Enum-keyed counts and
 * metadata go through PublicMappingSupport. Internal enums become public V1 enums by constant
 * name, so every internal constant needs a V1 constant with the same name; no state is kept
 * between calls.
 */
package com.quameno.smarttrade.platform.access.mapper;

import com.quameno.smarttrade.consumer.datasetinventory.DatasetInventoryArtifact;
import com.quameno.smarttrade.consumer.datasetinventory.DatasetInventoryStatus;
import com.quameno.smarttrade.data.manifest.DatasetManifestArtifact;
import com.quameno.smarttrade.data.manifest.DatasetManifestQuery;
import com.quameno.smarttrade.platform.access.PlatformDatasetInventoryRequestV1;
import com.quameno.smarttrade.platform.access.dto.DatasetIdentityResourceV1;
import com.quameno.smarttrade.platform.access.dto.DatasetInventoryResourceV1;
import com.quameno.smarttrade.platform.access.dto.DatasetInventoryStatusV1;
import com.quameno.smarttrade.platform.access.dto.DatasetLifecycleStateV1;
import com.quameno.smarttrade.platform.access.dto.DatasetRoleV1;
import com.quameno.smarttrade.platform.access.dto.DatasetTracePolicyV1;
import com.quameno.smarttrade.platform.access.dto.OwnerLayerV1;
import com.quameno.smarttrade.platform.access.dto.PublicAccessError;
import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;
import com.quameno.smarttrade.platform.access.dto.PublicResourceStatus;
import com.quameno.smarttrade.platform.access.dto.PublicResourceType;
import com.quameno.smarttrade.platform.access.dto.PublicSourceReferenceV1;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Converts a Dataset Inventory Artifact into the public platform-access DTO.
 *
 * <p>The mapper is a pure consumer projection. It passes reader-provided governance
 * findings through unchanged and never derives new compatibility
 * severities from mapped fields.</p>
 */
public class DatasetInventoryResourceMapper {
    /**
     * Envelope constants shared by map and internalFailure, so success and failure responses name
     * the same resource and version.
     */
    public static final String ACCESS_VERSION = "platform-access.v1";
    public static final String RESOURCE_ID = "dataset-inventory";
    public static final String RESOURCE_VERSION = "dataset-inventory.v1";

    /**
     * Only these metadata keys reach the public DTO; PublicMappingSupport.metadata drops every
     * other artifact metadata key.
     */
    private static final Set<String> METADATA_ALLOWLIST = Set.of("reason", "currentResolution");

    /**
     * Throws NullPointerException on a null artifact. The envelope status is EMPTY only for an
     * EMPTY inventory status and SUCCESS for every other status, and errors() adds an EMPTY error
     * in exactly that case, so status and errors agree. The public inventory status is looked up
     * by name and throws IllegalArgumentException if DatasetInventoryStatusV1 lacks the constant.
     */
    public DatasetInventoryResourceV1 map(DatasetInventoryArtifact artifact) {
        Objects.requireNonNull(artifact, "artifact must not be null");

        // Artifact-type counts pass through as they are, while the role, owner-layer, lifecycle
        // and trace-policy counts get string keys. currentManifests is walked twice, here and in
        // sourceReferences, so identities and source references share one order and length.
        return new DatasetInventoryResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.MONITORING,
                RESOURCE_VERSION,
                artifact.generatedAt(),
                artifact.status() == DatasetInventoryStatus.EMPTY
                        ? PublicResourceStatus.EMPTY
                        : PublicResourceStatus.SUCCESS,
                query(artifact),
                sourceReferences(artifact),
                errors(artifact.status()),
                artifact.artifactId(),
                artifact.schemaVersion(),
                DatasetInventoryStatusV1.valueOf(artifact.status().name()),
                artifact.totalManifests(),
                artifact.totalDatasets(),
                artifact.activeCount(),
                artifact.sealedCount(),
                artifact.archivedCount(),
                PublicMappingSupport.stringCounts(artifact.countByDatasetRole()),
                PublicMappingSupport.stringCounts(artifact.countByOwnerLayer()),
                artifact.countByArtifactType(),
                PublicMappingSupport.stringCounts(artifact.countByLifecycleState()),
                PublicMappingSupport.stringCounts(artifact.countByTracePolicy()),
                artifact.currentManifests().stream()
                        .map(this::identity)
                        .toList(),
                artifact.findings(),
                PublicMappingSupport.metadata(artifact.metadata(), METADATA_ALLOWLIST)
        );
    }

    /**
     * Builds the failure response without any artifact. A null request is echoed as the unfiltered
     * all() request, so the query field is never null. Ids are null, every count is zero, maps and
     * lists are empty, the inventory status is UNKNOWN and the only finding is INTERNAL_FAILURE.
     * generatedAt is passed through unchecked.
     */
    public DatasetInventoryResourceV1 internalFailure(PlatformDatasetInventoryRequestV1 request, Instant generatedAt) {
        PlatformDatasetInventoryRequestV1 query = request == null ? PlatformDatasetInventoryRequestV1.all() : request;
        return new DatasetInventoryResourceV1(
                ACCESS_VERSION,
                RESOURCE_ID,
                PublicResourceType.MONITORING,
                RESOURCE_VERSION,
                generatedAt,
                PublicResourceStatus.FAILED,
                query,
                List.of(),
                List.of(PublicAccessError.of(
                        PublicAccessErrorCode.INTERNAL_FAILURE,
                        "Dataset Inventory is unavailable.",
                        RESOURCE_ID
                )),
                null,
                null,
                DatasetInventoryStatusV1.UNKNOWN,
                0L,
                0L,
                0L,
                0L,
                0L,
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                Map.of(),
                List.of(),
                List.of("INTERNAL_FAILURE"),
                Map.of()
        );
    }

    /**
     * Rebuilds the applied manifest filter in public form, and a missing query becomes all(). Each
     * enum filter stays null when unset and is otherwise converted by name: an internal role
     * constant X becomes DatasetRoleV1.X. The id, dataset type and artifact type strings are
     * copied.
     */
    private PlatformDatasetInventoryRequestV1 query(DatasetInventoryArtifact artifact) {
        DatasetManifestQuery query = artifact.query();
        if (query == null) {
            return PlatformDatasetInventoryRequestV1.all();
        }

        return new PlatformDatasetInventoryRequestV1(
                query.datasetId(),
                query.datasetRole() == null ? null : DatasetRoleV1.valueOf(query.datasetRole().name()),
                query.ownerLayer() == null ? null : OwnerLayerV1.valueOf(query.ownerLayer().name()),
                query.lifecycleState() == null ? null : DatasetLifecycleStateV1.valueOf(query.lifecycleState().name()),
                query.datasetType(),
                query.artifactType(),
                query.tracePolicy() == null ? null : DatasetTracePolicyV1.valueOf(query.tracePolicy().name())
        );
    }

    /**
     * Unlike query, this method converts role, owner layer, lifecycle state and trace policy
     * without null checks, so each one must be set on every current manifest. The last argument is
     * always an empty map here.
     */
    private DatasetIdentityResourceV1 identity(DatasetManifestArtifact manifest) {
        return new DatasetIdentityResourceV1(
                manifest.datasetId(),
                manifest.datasetType(),
                DatasetRoleV1.valueOf(manifest.datasetRole().name()),
                OwnerLayerV1.valueOf(manifest.ownerLayer().name()),
                manifest.artifactType(),
                manifest.schemaVersion(),
                manifest.manifestId(),
                manifest.manifestVersion(),
                DatasetLifecycleStateV1.valueOf(manifest.lifecycleState().name()),
                manifest.declaredAt(),
                manifest.createdAt(),
                manifest.createdBy(),
                manifest.canonicalPath(),
                DatasetTracePolicyV1.valueOf(manifest.tracePolicy().name()),
                manifest.appendOnly(),
                manifest.compatibility(),
                manifest.description(),
                manifest.supersedesManifestId(),
                manifest.relatedDatasets(),
                Map.of()
        );
    }

    /**
     * Adds one reference per current manifest, keyed by manifest id and labelled with a fixed
     * source type. An inventory with no current manifests yields an empty list.
     */
    private List<PublicSourceReferenceV1> sourceReferences(DatasetInventoryArtifact artifact) {
        return artifact.currentManifests().stream()
                .map(manifest -> new PublicSourceReferenceV1(
                        manifest.manifestId(),
                        "DatasetManifestArtifact",
                        manifest.schemaVersion(),
                        manifest.declaredAt()
                ))
                .toList();
    }

    /**
     * Returns at most one error, and only for EMPTY, tied to this resource id so callers can tell
     * which resource had no data.
     */
    private List<PublicAccessError> errors(DatasetInventoryStatus status) {
        if (status != DatasetInventoryStatus.EMPTY) {
            return List.of();
        }
        return List.of(PublicAccessError.of(
                PublicAccessErrorCode.EMPTY,
                "No Dataset Inventory data is available for the applied query.",
                RESOURCE_ID
        ));
    }
}
