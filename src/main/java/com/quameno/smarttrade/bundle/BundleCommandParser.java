/*
 * Turns stb-bundle arguments into a BundleCommandRequest and rejects bad input with
 * BundleUsageException. A leading "stb-bundle" token is optional. It may be followed by one
 * command (status or doctor), and then only "--" options. An option is written as --key=value, as
 * --key value, or as the bare flags --help and --version. With neither a command nor any option,
 * the request becomes help.
 */
package com.quameno.smarttrade.bundle;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BundleCommandParser {

    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080";

    private static final Set<String> COMMANDS = Set.of("status", "doctor");
    private static final Set<String> OPTIONS = Set.of("base-url", "help", "version");

    public BundleCommandRequest parse(String[] args) {
        // A null array is treated like no arguments, which ends up as a help request.
        String[] tokens = args == null ? new String[0] : args;
        int index = 0;
        if (index < tokens.length && "stb-bundle".equals(tokens[index])) {
            index++;
        }

        String command = null;
        // The command can only be the first remaining token; a non-option token found later is
        // rejected as unexpected.
        if (index < tokens.length && !isOption(tokens[index])) {
            command = tokens[index++];
            if (!COMMANDS.contains(command)) {
                throw new BundleUsageException("Unknown command: " + command);
            }
        }

        Map<String, String> options = new LinkedHashMap<>();
        while (index < tokens.length) {
            String token = tokens[index++];
            if (!isOption(token)) {
                throw new BundleUsageException("Unexpected argument: " + token);
            }
            ParsedOption parsedOption = parseOption(token, tokens, index);
            index = parsedOption.nextIndex();
            if (!OPTIONS.contains(parsedOption.key())) {
                throw new BundleUsageException("Unsupported option: --" + parsedOption.key());
            }
            // A repeated option keeps its last value, e.g. --base-url=a --base-url=b yields b.
            options.put(parsedOption.key(), parsedOption.value());
        }

        // The && binds tighter than ||, so help comes from --help or from an empty command line;
        // "--base-url=x" alone is not help and fails below.
        boolean help = options.containsKey("help") || command == null && options.isEmpty();
        boolean version = options.containsKey("version");
        if (command == null && !help && !version) {
            throw new BundleUsageException("Expected command: status or doctor");
        }

        // URI.create throws IllegalArgumentException for a malformed URL, which BundleMain reports
        // as invalid usage.
        URI baseUrl = URI.create(options.getOrDefault("base-url", DEFAULT_BASE_URL));
        return new BundleCommandRequest(command, baseUrl, help, version);
    }

    private ParsedOption parseOption(String token, String[] tokens, int nextIndex) {
        // Only tokens starting with "--" reach here, so this strips the prefix; a bare "--" leaves
        // a blank name and is rejected.
        String raw = token.substring(2);
        if (raw.isBlank()) {
            throw new BundleUsageException("Invalid option: " + token);
        }
        int separator = raw.indexOf('=');
        if (separator >= 0) {
            return option(raw.substring(0, separator), raw.substring(separator + 1), nextIndex);
        }
        // Only help and version may omit a value; every other option needs one.
        if ("help".equals(raw) || "version".equals(raw)) {
            return option(raw, "true", nextIndex);
        }
        if (nextIndex < tokens.length && !isOption(tokens[nextIndex])) {
            return option(raw, tokens[nextIndex], nextIndex + 1);
        }
        throw new BundleUsageException("Missing value for option: --" + raw);
    }

    private ParsedOption option(String key, String value, int nextIndex) {
        if (key == null || key.isBlank()) {
            throw new BundleUsageException("Invalid option name");
        }
        if (value == null || value.isBlank()) {
            throw new BundleUsageException("Missing value for option: --" + key);
        }
        return new ParsedOption(key, value, nextIndex);
    }

    private boolean isOption(String token) {
        return token != null && token.startsWith("--");
    }

    private record ParsedOption(String key, String value, int nextIndex) {
    }
}
