/*
 * Holds one parsed CLI invocation: the command (null when only help or version is asked for), the
 * server URI, the output format, filters and flags.
 */
package com.quameno.smarttrade.external.cli;

import java.net.URI;
import java.util.Map;

public record CliCommandRequest(String command,
                                URI baseUrl,
                                CliFormat format,
                                Map<String, String> filters,
                                boolean help,
                                boolean version) {
}
