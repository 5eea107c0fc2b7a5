/*
 * Turns a ResearchVersionRequest into a ResearchVersionArtifact by choosing the parent id, status
 * and lineage depth. create switches on the requested status to createRoot, createDerived or the
 * private createDraft. Every path ends in artifact, which copies the request fields and stamps the
 * time from the injected clock. The new id must not appear among the request's existingVersions,
 * and any parent must share the request's package. The artifact constructor then rechecks the
 * status rules.
 */
package com.quameno.smarttrade.research.version;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;

public class ResearchVersionEngine {

    /**
     * Source of createdAt; passing a fixed clock makes timestamps repeatable, while the
     * no-argument constructor uses system UTC.
     */
    private final Clock clock;

    public ResearchVersionEngine() {
        this(Clock.systemUTC());
    }

    public ResearchVersionEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public ResearchVersionArtifact create(ResearchVersionRequest request) {
        Objects.requireNonNull(request, "request");
        // createRoot and createDerived repeat this check because they are public and can be called
        // directly.
        validateUniqueVersionId(request);
        // A switch expression over all three constants with no default, so adding a status fails
        // compilation until it is handled here.
        return switch (request.requestedStatus()) {
            case ROOT -> createRoot(request);
            case DERIVED -> createDerived(request);
            case DRAFT -> createDraft(request);
        };
    }

    public ResearchVersionArtifact createRoot(ResearchVersionRequest request) {
        Objects.requireNonNull(request, "request");
        validateUniqueVersionId(request);
        if (request.parentVersion() != null) {
            throw new IllegalArgumentException("ROOT research version must not have parentVersion");
        }
        return artifact(request, "", ResearchVersionStatus.ROOT, 0);
    }

    /**
     * Links to the parent's id and sets depth to one more than the parent's, so a parent at depth
     * 2 gives 3.
     */
    public ResearchVersionArtifact createDerived(ResearchVersionRequest request) {
        Objects.requireNonNull(request, "request");
        validateUniqueVersionId(request);
        ResearchVersionArtifact parent = requireParent(request);
        validateParentPackage(request, parent);
        return artifact(
                request,
                parent.researchVersionId(),
                ResearchVersionStatus.DERIVED,
                parent.lineageDepth() + 1
        );
    }

    /**
     * Without a parent, a draft has no parent id and depth 0. With a parent, it links like
     * DERIVED, including the package check. Uniqueness was already checked by create, its only
     * caller.
     */
    private ResearchVersionArtifact createDraft(ResearchVersionRequest request) {
        ResearchVersionArtifact parent = request.parentVersion();
        if (parent == null) {
            return artifact(request, "", ResearchVersionStatus.DRAFT, 0);
        }
        validateParentPackage(request, parent);
        return artifact(
                request,
                parent.researchVersionId(),
                ResearchVersionStatus.DRAFT,
                parent.lineageDepth() + 1
        );
    }

    private ResearchVersionArtifact artifact(
            ResearchVersionRequest request,
            String parentVersionId,
            ResearchVersionStatus status,
            int lineageDepth
    ) {
        // The request's requestedAt is not used; createdAt always comes from the engine clock.
        return new ResearchVersionArtifact(
                request.researchVersionId(),
                request.packageId(),
                request.versionLabel(),
                parentVersionId,
                request.hypothesis(),
                request.reason(),
                status,
                lineageDepth,
                Instant.now(clock)
        );
    }

    /**
     * Exact, case-sensitive match on ids, both already trimmed by the record constructors; an
     * empty existingVersions list never fails.
     */
    private void validateUniqueVersionId(ResearchVersionRequest request) {
        boolean duplicate = request.existingVersions().stream()
                .map(ResearchVersionArtifact::researchVersionId)
                .anyMatch(request.researchVersionId()::equals);
        if (duplicate) {
            throw new IllegalArgumentException("researchVersionId must be unique");
        }
    }

    private ResearchVersionArtifact requireParent(ResearchVersionRequest request) {
        if (request.parentVersion() == null) {
            throw new IllegalArgumentException("DERIVED research version requires parentVersion");
        }
        return request.parentVersion();
    }

    /**
     * Both ids were trimmed, so " pkg" and "pkg" compare equal here.
     */
    private void validateParentPackage(ResearchVersionRequest request, ResearchVersionArtifact parent) {
        if (!request.packageId().equals(parent.packageId())) {
            throw new IllegalArgumentException("parentVersion packageId must match request packageId");
        }
    }
}
