/*
 * Reads one replay approval file (data/reports/replay-approval-latest.json by default) into a
 * ReplayApprovalStatus. The file holds the record's own fields as JSON, with ISO-8601 instants;
 * fields it does not know are ignored. A missing or malformed file surfaces as IOException.
 */
package com.quameno.smarttrade.lab.gate;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

public class ReplayApprovalStatusLoader {

    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public ReplayApprovalStatus load(Path path) throws IOException {
        Objects.requireNonNull(path, "path must not be null");
        return objectMapper.readValue(path.toFile(), ReplayApprovalStatus.class);
    }
}
