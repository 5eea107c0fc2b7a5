/*
 * Knowledge distribution of one product to one operator: its status and the download reference the
 * commercial dashboard shows. Text is trimmed (null or blank becomes empty); the status is required
 * and has no default.
 */
package com.quameno.smarttrade.commercial.distribution;

import java.util.Objects;

public record KnowledgeDistributionArtifact(
    String productId,
    String operatorRef,
    KnowledgeDistributionStatus status,
    String downloadReference) {

  public KnowledgeDistributionArtifact {
    productId = defaultText(productId);
    operatorRef = defaultText(operatorRef);
    status = Objects.requireNonNull(status, "status");
    downloadReference = defaultText(downloadReference);
  }

  private static String defaultText(String value) {
    return value == null || value.isBlank() ? "" : value.trim();
  }
}
