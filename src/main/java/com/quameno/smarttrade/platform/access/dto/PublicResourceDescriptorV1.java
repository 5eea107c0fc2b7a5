/*
 * Describes one entry in a PublicResourceCatalogV1. The id, path, type, version and description
 * are all required, and metadata is the only part without a check of its own.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.util.Map;
import java.util.Objects;

public record PublicResourceDescriptorV1(
    String resourceId,
    String resourcePath,
    PublicResourceType resourceType,
    String resourceVersion,
    String description,
    Map<String, String> publicMetadata
) {

    /**
     * Checks follow component order, so a bad resourceId is reported before a null resourceType.
     */
    public PublicResourceDescriptorV1 {
        resourceId = PublicDtoSupport.requireText(resourceId, "resourceId");
        resourcePath = PublicDtoSupport.requireText(resourcePath, "resourcePath");
        resourceType = Objects.requireNonNull(resourceType, "resourceType must not be null");
        resourceVersion = PublicDtoSupport.requireText(resourceVersion, "resourceVersion");
        description = PublicDtoSupport.requireText(description, "description");
        publicMetadata = PublicDtoSupport.immutableMap(publicMetadata);
    }
}
