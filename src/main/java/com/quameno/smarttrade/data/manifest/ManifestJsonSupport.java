/*
 * Shared Jackson setup for the dataset manifest NDJSON file: Java time support, with Instant
 * values written as ISO-8601 text on a single line.
 */
package com.quameno.smarttrade.data.manifest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

final class ManifestJsonSupport {

    private ManifestJsonSupport() {
    }

    /**
     * Returns a new mapper on each call, so a caller that changes its copy does not reach others.
     */
    static ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
