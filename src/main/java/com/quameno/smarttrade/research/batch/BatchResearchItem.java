/*
 * One research version inside a batch, as BatchResearchEngine copies it: the id, label, parent id,
 * lineage depth and version status. The id is trimmed and must not be blank; the label and parent
 * id become empty text when null or blank.
 */
package com.quameno.smarttrade.research.batch;

import com.quameno.smarttrade.research.version.ResearchVersionStatus;

import java.util.Objects;

public record BatchResearchItem(
        String researchVersionId,
        String versionLabel,
        String parentVersionId,
        int lineageDepth,
        ResearchVersionStatus status
) {

    public BatchResearchItem {
        if (researchVersionId == null || researchVersionId.isBlank()) {
            throw new IllegalArgumentException("researchVersionId must not be blank");
        }
        researchVersionId = researchVersionId.trim();
        versionLabel = defaultText(versionLabel);
        parentVersionId = defaultText(parentVersionId);
        status = Objects.requireNonNull(status, "status");
    }

    private static String defaultText(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }
}
