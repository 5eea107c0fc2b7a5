/*
 * Binds the dataset-inventory command name to its Platform Access path and turns the command's
 * dataset filters into query parameters. Each of the seven kebab-case CLI filter keys is renamed
 * to a camelCase query key, and empty or blank filters are dropped.
 */
package com.quameno.smarttrade.external.cli.commands;

import com.quameno.smarttrade.external.cli.CliCommand;
import com.quameno.smarttrade.external.cli.CliCommandRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatasetInventoryCliCommand implements CliCommand {

    public static final String NAME = "dataset-inventory";
    public static final String PATH = "/platform/v1/dataset-inventory";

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
        // Filters under any other key, such as run-id, are ignored. The request's filters map must
        // be non-null, since get is called on it directly.
        Map<String, String> params = new LinkedHashMap<>();
        put(params, request.filters(), "dataset-id", "datasetId");
        put(params, request.filters(), "dataset-type", "datasetType");
        put(params, request.filters(), "dataset-role", "datasetRole");
        put(params, request.filters(), "owner-layer", "ownerLayer");
        put(params, request.filters(), "artifact-type", "artifactType");
        put(params, request.filters(), "lifecycle-state", "lifecycleState");
        put(params, request.filters(), "trace-policy", "tracePolicy");
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // insertion order built above is not carried into the result.
        return Map.copyOf(params);
    }

    /**
     * Copies one filter under its query name only when it is non-blank. For example,
     * {"dataset-id":"d1","owner-layer":" "} contributes only datasetId=d1.
     */
    private void put(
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
