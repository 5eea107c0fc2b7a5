/*
 * Outcome of one CLI call: exit code with stdout and stderr text.
 */
package com.quameno.smarttrade.external.cli;

public record CliResult(int exitCode, String stdout, String stderr) {
}
