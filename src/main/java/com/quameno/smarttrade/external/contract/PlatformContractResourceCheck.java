/*
 * Immutable record of one contract check: the request sent, what the response reported and the
 * failures found. The constructor turns null text into "" and trims it, and stores null lists as
 * empty unmodifiable copies; httpStatus and passed are kept exactly as given.
 */
package com.quameno.smarttrade.external.contract;

import java.util.List;

public record PlatformContractResourceCheck(
    String checkName,
    String resourceId,
    String method,
    String url,
    int httpStatus,
    String publicStatus,
    String accessVersion,
    String resourceVersion,
    List<String> publicErrors,
    boolean passed,
    List<String> failures
) {

  public PlatformContractResourceCheck {
    checkName = text(checkName);
    resourceId = text(resourceId);
    method = text(method);
    url = text(url);
    publicStatus = text(publicStatus);
    accessVersion = text(accessVersion);
    resourceVersion = text(resourceVersion);
    publicErrors = publicErrors == null ? List.of() : List.copyOf(publicErrors);
    failures = failures == null ? List.of() : List.copyOf(failures);
  }

  private static String text(String value) {
    return value == null ? "" : value.trim();
  }
}
