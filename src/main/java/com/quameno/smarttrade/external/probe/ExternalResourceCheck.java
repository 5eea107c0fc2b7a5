/*
 * Immutable result of one probe request. resourceId and url are trimmed and must not be blank, or
 * the constructor throws IllegalArgumentException. The other text fields turn null into "" and are
 * trimmed, and observedErrors is stored as an unmodifiable copy, empty when null.
 */
package com.quameno.smarttrade.external.probe;

import java.util.List;
import java.util.Objects;

public record ExternalResourceCheck(
    String resourceId,
    String url,
    int httpStatus,
    String publicStatus,
    String accessVersion,
    String resourceVersion,
    List<String> observedErrors,
    boolean passed,
    String message
) {

  public ExternalResourceCheck {
    resourceId = requireText(resourceId, "resourceId");
    url = requireText(url, "url");
    publicStatus = optionalText(publicStatus);
    accessVersion = optionalText(accessVersion);
    resourceVersion = optionalText(resourceVersion);
    observedErrors = List.copyOf(Objects.requireNonNullElse(observedErrors, List.of()));
    message = optionalText(message);
  }

  /**
   * A value that is only whitespace, such as "  ", trims to empty and is rejected.
   */
  private static String requireText(String value, String field) {
    String text = optionalText(value);
    if (text.isBlank()) {
      throw new IllegalArgumentException(field + " must not be blank");
    }
    return text;
  }

  private static String optionalText(String value) {
    return value == null ? "" : value.trim();
  }
}
