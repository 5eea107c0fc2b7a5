/*
 * Lists the available public resources as an immutable record. It holds the shared envelope
 * without a query or source references, then PublicResourceDescriptorV1 entries, errors and
 * metadata. Each descriptor validates its own fields, so the catalog checks only its envelope and
 * hands the collections to the immutable helpers.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record PublicResourceCatalogV1(
    String accessVersion,
    String resourceId,
    PublicResourceType resourceType,
    String resourceVersion,
    Instant generatedAt,
    PublicResourceStatus status,
    List<PublicResourceDescriptorV1> resources,
    List<PublicAccessError> errors,
    Map<String, String> publicMetadata
) {

    public PublicResourceCatalogV1 {
        accessVersion = PublicDtoSupport.requireText(accessVersion, "accessVersion");
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        generatedAt = Objects.requireNonNull(generatedAt, "generatedAt must not be null");
        status = Objects.requireNonNull(status, "status must not be null");
        // Nothing here checks for a duplicate resourceId or resourcePath among the descriptors.
        resources = PublicDtoSupport.immutableList(resources);
        errors = PublicDtoSupport.immutableList(errors);
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
