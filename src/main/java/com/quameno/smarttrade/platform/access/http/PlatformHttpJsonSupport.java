/*
 * Shared Jackson setup for the platform HTTP adapter and its local readers: Java time support,
 * with Instant values written as ISO-8601 text.
 */
package com.quameno.smarttrade.platform.access.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

final class PlatformHttpJsonSupport {

    private PlatformHttpJsonSupport() {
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
