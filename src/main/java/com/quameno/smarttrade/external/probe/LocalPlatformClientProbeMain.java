/*
 * Command-line entry that runs LocalPlatformClientProbe once and prints key=value lines. The exit
 * code is 0 only for PASS, and 1 for PARTIAL, FAILED or any runtime error.
 */
package com.quameno.smarttrade.external.probe;

import java.net.URI;

public final class LocalPlatformClientProbeMain {

  public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

  private LocalPlatformClientProbeMain() {
  }

  /**
   * System.exit is called only for a failure, so a passing run ends by returning from main.
   */
  public static void main(String[] args) {
    int exitCode = run(args);
    if (exitCode != 0) {
      System.exit(exitCode);
    }
  }

  /**
   * Kept apart from main so it can be called without exiting the JVM. Bad arguments, bad URI
   * syntax and record validation errors all arrive as RuntimeException and are printed as a FAILED
   * status with the message.
   */
  static int run(String[] args) {
    try {
      URI baseUri = parseBaseUri(args);
      ExternalProbeResult result = new LocalPlatformClientProbe(baseUri).run();
      print(result);
      return result.passed() ? 0 : 1;
    } catch (RuntimeException exception) {
      System.out.println("externalProbe.status=FAILED");
      System.out.println("externalProbe.message=" + exception.getMessage());
      return 1;
    }
  }

  /**
   * Zero arguments use the default, and one non-blank argument is trimmed and used. Two arguments
   * or a blank one throw.
   */
  private static URI parseBaseUri(String[] args) {
    if (args == null || args.length == 0) {
      return URI.create(DEFAULT_BASE_URL);
    }
    if (args.length == 1 && args[0] != null && !args[0].isBlank()) {
      return URI.create(args[0].trim());
    }
    throw new IllegalArgumentException("Expected optional <baseUrl>");
  }

  private static void print(ExternalProbeResult result) {
    System.out.println("externalProbe.status=" + result.status());
    System.out.println("externalProbe.baseUrl=" + result.baseUrl());
    for (ExternalResourceCheck check : result.checks()) {
      System.out.println("externalProbe.check="
          + check.resourceId()
          + " http=" + check.httpStatus()
          + " publicStatus=" + check.publicStatus()
          + " accessVersion=" + check.accessVersion()
          + " resourceVersion=" + check.resourceVersion()
          + " passed=" + check.passed()
          + " message=" + check.message());
    }
  }
}
