/*
 * Lists the output formats and their option spellings. parse matches a trimmed value
 * case-insensitively, treats null or blank as SUMMARY, and rejects anything else with
 * CliUsageException.
 */
package com.quameno.smarttrade.external.cli;

public enum CliFormat {
    SUMMARY("summary"),
    JSON("json");

    private final String value;

    CliFormat(String value) {
        this.value = value;
    }

    static CliFormat parse(String value) {
        if (value == null || value.isBlank()) {
            return SUMMARY;
        }
        for (CliFormat format : values()) {
            if (format.value.equalsIgnoreCase(value.trim())) {
                return format;
            }
        }
        throw new CliUsageException("Unsupported format: " + value + ". Supported formats: summary,json");
    }

    String value() {
        return value;
    }
}
