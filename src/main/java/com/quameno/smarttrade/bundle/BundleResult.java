/*
 * Outcome of one run: an exit code plus the stdout and stderr text.
 */
package com.quameno.smarttrade.bundle;

public record BundleResult(int exitCode, String stdout, String stderr) {
}
