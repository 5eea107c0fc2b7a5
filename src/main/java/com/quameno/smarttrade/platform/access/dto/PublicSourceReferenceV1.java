/*
 * Points to one source behind a public resource. Its id, type and schema version are required
 * text, and it also holds the instant the source was generated. None of the four may be missing,
 * and they are checked in declaration order.
 */
package com.quameno.smarttrade.platform.access.dto;

import java.time.Instant;
import java.util.Objects;

public record PublicSourceReferenceV1(
    String sourceId,
    String sourceType,
    String sourceSchemaVersion,
    Instant sourceGeneratedAt
) {

    public PublicSourceReferenceV1 {
        sourceId = PublicDtoSupport.requireText(sourceId, "sourceId");
        sourceType = PublicDtoSupport.requireText(sourceType, "sourceType");
        sourceSchemaVersion = PublicDtoSupport.requireText(sourceSchemaVersion, "sourceSchemaVersion");
        // sourceGeneratedAt gets only a null check, so any instant, past or future, is accepted.
        sourceGeneratedAt = Objects.requireNonNull(sourceGeneratedAt, "sourceGeneratedAt must not be null");
    }
}
