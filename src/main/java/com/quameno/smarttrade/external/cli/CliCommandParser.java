/*
 * Parses command-line arguments into a CliCommandRequest. It skips an optional leading "stb",
 * takes an optional known command, then reads options in "--key value" or "--key=value" form and
 * checks each against what that command allows. Global options set the base URL, format and flags,
 * and every other option becomes a filter. Every usage problem raises CliUsageException, except a
 * malformed base URL, which URI.create rejects with IllegalArgumentException.
 */
package com.quameno.smarttrade.external.cli;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CliCommandParser {

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    private static final Set<String> COMMANDS = Set.of(
            "operator-report",
            "evidence-health",
            "dataset-inventory"
    );

    /**
     * These are accepted without a command and never become filters.
     */
    private static final Set<String> GLOBAL_OPTIONS = Set.of(
            "base-url",
            "format",
            "help",
            "version"
    );

    /**
     * Shared by operator-report and evidence-health.
     */
    private static final Set<String> EVIDENCE_FILTERS = Set.of(
            "run-id",
            "source-type",
            "origin",
            "strategy-id"
    );

    private static final Set<String> DATASET_FILTERS = Set.of(
            "dataset-id",
            "dataset-type",
            "dataset-role",
            "owner-layer",
            "artifact-type",
            "lifecycle-state",
            "trace-policy"
    );

    public CliCommandRequest parse(String[] args) {
        // Null arguments are treated as empty, which ends up as a help request.
        String[] values = args == null ? new String[0] : args;
        int index = 0;
        if (index < values.length && "stb".equals(values[index])) {
            index++;
        }

        String command = null;
        // Only a first token that does not start with "--" can be the command. If the first token
        // is an option, command stays null.
        if (index < values.length && !isOption(values[index])) {
            command = values[index++];
            if (!COMMANDS.contains(command)) {
                throw new CliUsageException("Unknown command: " + command);
            }
        }

        Map<String, String> options = new LinkedHashMap<>();
        while (index < values.length) {
            String token = values[index++];
            if (!isOption(token)) {
                throw new CliUsageException("Unexpected argument: " + token);
            }
            ParsedOption option = parseOption(token, values, index);
            index = option.nextIndex();
            validateOption(command, option.key());
            // A repeated option overwrites the earlier one, so "--run-id a --run-id b" keeps b.
            options.put(option.key(), option.value());
        }

        // With no command and no options, for example "stb" alone, help is shown. A command is
        // also not required when --help or --version is present.
        boolean help = options.containsKey("help") || (command == null && options.isEmpty());
        boolean version = options.containsKey("version");
        if (command == null && !help && !version) {
            throw new CliUsageException("Expected command: operator-report, evidence-health or dataset-inventory");
        }

        URI baseUrl = URI.create(options.getOrDefault("base-url", DEFAULT_BASE_URL));
        CliFormat format = CliFormat.parse(options.getOrDefault("format", "summary"));
        Map<String, String> filters = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            if (!GLOBAL_OPTIONS.contains(entry.getKey())) {
                filters.put(entry.getKey(), entry.getValue());
            }
        }
        // Map.copyOf gives an unmodifiable map whose iteration order is unspecified, so the order
        // the filters were typed in is not kept.
        return new CliCommandRequest(command, baseUrl, format, Map.copyOf(filters), help, version);
    }

    private ParsedOption parseOption(String token, String[] args, int nextIndex) {
        // The caller has already confirmed the token starts with "--", so this strips that prefix.
        String raw = token.substring(2);
        if (raw.isBlank()) {
            throw new CliUsageException("Invalid option: " + token);
        }

        int equals = raw.indexOf('=');
        // "--run-id=r1" gives key run-id and value r1. "--format=" and "--=x" are rejected by
        // option because the value or key is blank.
        if (equals >= 0) {
            String key = raw.substring(0, equals);
            String value = raw.substring(equals + 1);
            return option(key, value, nextIndex);
        }

        // help and version are flags that take no following value, and they are stored as "true".
        if ("help".equals(raw) || "version".equals(raw)) {
            return option(raw, "true", nextIndex);
        }

        // The next token is the value unless it starts with "--", so a value that begins with "--"
        // must use the "=" form.
        if (nextIndex < args.length && !isOption(args[nextIndex])) {
            return option(raw, args[nextIndex], nextIndex + 1);
        }
        throw new CliUsageException("Missing value for option: --" + raw);
    }

    private ParsedOption option(String key, String value, int nextIndex) {
        if (key == null || key.isBlank()) {
            throw new CliUsageException("Invalid option name");
        }
        if (value == null || value.isBlank()) {
            throw new CliUsageException("Missing value for option: --" + key);
        }
        return new ParsedOption(key, value, nextIndex);
    }

    private void validateOption(String command, String option) {
        if (GLOBAL_OPTIONS.contains(option)) {
            return;
        }
        if (command == null) {
            throw new CliUsageException("Option requires a command: --" + option);
        }
        // The default case cannot be reached from parse, which has already rejected unknown
        // commands.
        boolean allowed = switch (command) {
            case "operator-report", "evidence-health" -> EVIDENCE_FILTERS.contains(option);
            case "dataset-inventory" -> DATASET_FILTERS.contains(option);
            default -> false;
        };
        if (!allowed) {
            throw new CliUsageException("Unsupported option for " + command + ": --" + option);
        }
    }

    private boolean isOption(String value) {
        return value != null && value.startsWith("--");
    }

    private record ParsedOption(String key, String value, int nextIndex) {
    }
}
