/*
 * Shared Jackson setup for the paper NDJSON stores, also behind the manifest and platform HTTP
 * mappers: Java time support, with Instant values written as ISO-8601 text on a single line.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public final class JsonSupport {

    private JsonSupport() {
    }

    /**
     * Returns a new mapper on each call, so a caller that changes its copy does not reach others.
     */
    public static ObjectMapper objectMapper() {
        return new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
