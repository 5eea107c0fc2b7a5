/*
 * The Jackson setup for the dataset manifest NDJSON file: the same one the paper stores use.
 */
package com.quameno.smarttrade.data.manifest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.data.paper.JsonSupport;

final class ManifestJsonSupport {

    private ManifestJsonSupport() {
    }

    static ObjectMapper objectMapper() {
        return JsonSupport.objectMapper();
    }
}
