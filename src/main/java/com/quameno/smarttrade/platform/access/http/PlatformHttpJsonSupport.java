/*
 * The shared Jackson setup for the platform HTTP adapter and its local readers: the same one the
 * paper stores use, so Instant values are written as ISO-8601 text.
 */
package com.quameno.smarttrade.platform.access.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.data.paper.JsonSupport;

final class PlatformHttpJsonSupport {

    private PlatformHttpJsonSupport() {
    }

    static ObjectMapper objectMapper() {
        return JsonSupport.objectMapper();
    }
}
