/*
 * Describes a CLI command by its name, request path, and query parameters built from a parsed
 * request.
 */
package com.quameno.smarttrade.external.cli;

import java.util.Map;

public interface CliCommand {
    String name();

    String path();

    Map<String, String> queryParams(CliCommandRequest request);
}
