/*
 * Binds the evidence-health command name to its Platform Access path and reuses the operator
 * report's evidence filter mapping.
 */
package com.quameno.smarttrade.external.cli.commands;

import com.quameno.smarttrade.external.cli.CliCommand;
import com.quameno.smarttrade.external.cli.CliCommandRequest;

import java.util.Map;

public final class EvidenceHealthCliCommand implements CliCommand {

    public static final String NAME = "evidence-health";
    public static final String PATH = "/platform/v1/evidence-health";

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
        // Shares the mapping, so both commands accept exactly the same four filters.
        return OperatorReportCliCommand.evidenceParams(request.filters());
    }
}
