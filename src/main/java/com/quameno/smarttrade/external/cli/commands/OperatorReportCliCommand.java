/*
 * Binds the operator-report command name to its Platform Access path and turns the evidence
 * filters into query parameters. That mapping also serves the evidence-health command.
 */
package com.quameno.smarttrade.external.cli.commands;

import com.quameno.smarttrade.external.cli.CliCommand;
import com.quameno.smarttrade.external.cli.CliCommandRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OperatorReportCliCommand implements CliCommand {

    public static final String NAME = "operator-report";
    public static final String PATH = "/platform/v1/operator-report";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public Map<String, String> queryParams(CliCommandRequest request) {
        return evidenceParams(request.filters());
    }

    /**
     * Package-visible and static so EvidenceHealthCliCommand can share it. For example,
     * {"run-id":"r1","origin":""} yields {runId=r1}. Blank values and unknown keys are dropped,
     * and the returned map is unmodifiable with unspecified iteration order.
     */
    static Map<String, String> evidenceParams(Map<String, String> filters) {
        Map<String, String> params = new LinkedHashMap<>();
        put(params, filters, "run-id", "runId");
        put(params, filters, "source-type", "sourceType");
        put(params, filters, "origin", "origin");
        put(params, filters, "strategy-id", "strategyId");
        return Map.copyOf(params);
    }

    /**
     * Adds a filter under its query name only when it is present and non-blank, so the query never
     * carries empty values.
     */
    private static void put(
            Map<String, String> params,
            Map<String, String> filters,
            String cliKey,
            String queryKey
    ) {
        String value = filters.get(cliKey);
        if (value != null && !value.isBlank()) {
            params.put(queryKey, value);
        }
    }
}
