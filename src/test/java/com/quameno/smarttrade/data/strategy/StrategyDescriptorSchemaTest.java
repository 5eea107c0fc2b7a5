/*
 * Tests of descriptor validation against the schema that ships in data/schemas: the descriptor the
 * authoring commands compile loads, while a missing section, an unknown status or a section of
 * the wrong type is refused with its message.
 */
package com.quameno.smarttrade.data.strategy;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The loader reads the schema from a path relative to the working directory, so these tests only
 * find it when run from the project root.
 */
class StrategyDescriptorSchemaTest {

    /**
     * The refusal cases below cut exact substrings out of this text, so any edit here must keep
     * those substrings verbatim; otherwise the replacement does nothing and the broken descriptor
     * would load.
     */
    private static final String DESCRIPTOR = """
            {"id":"alpha","name":"Alpha","version":"0.1.0","status":"candidate",
             "market":{"symbol":"ETHUSDT","timeframe":"15m","side":"SELL","tradingMode":"PAPER"},
             "entry":{"setup":"RSI","indicators":[{"indicatorId":"rsi","params":{"period":14}}]},
             "risk":{"sizing":"DESCRIPTIVE_ONLY","maxRiskPerTrade":null},"exit":{"stop":{}},
             "cost":{"feeModel":"CURRENT_CONFIG"},"promotion":{"minTrades":100,"approvedEvidencePath":null},
             "runtime":{"enabled":false,"liveEnabled":false},"metadata":{"humanReviewRequired":true}}
            """;

    @TempDir
    Path root;

    private final StrategyDescriptorLoader loader = new StrategyDescriptorLoader(new ObjectMapper(),
            Path.of("data/schemas/strategy-descriptor.schema.json"));

    @Test
    void shippedSchemaAcceptsCompiledDescriptorsAndRefusesBrokenOnes() throws Exception {
        // The lowercase status candidate in the JSON maps to StrategyStatus.CANDIDATE.
        StrategyDescriptor descriptor = loader.load(write("ok", DESCRIPTOR));
        assertEquals(StrategyStatus.CANDIDATE, descriptor.status());

        // The runtime entry is removed together with its trailing comma, so the JSON stays well
        // formed and only the schema rule can reject it.
        assertRefused("missing required field: runtime", DESCRIPTOR.replace("\"runtime\":{\"enabled\":false,\"liveEnabled\":false},", ""));
        // Replacing the quoted "candidate" only touches the status value, since no other field
        // holds that exact string.
        assertRefused("status has unsupported value: active", DESCRIPTOR.replace("\"candidate\"", "\"active\""));
        // The regex matches from "market":{ up to the first closing brace; market has no nested
        // object, so the whole section becomes a string.
        assertRefused("market must be an object", DESCRIPTOR.replaceFirst("\"market\":\\{[^}]*}", "\"market\":\"ETHUSDT\""));
    }

    private void assertRefused(String message, String json) throws Exception {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> loader.load(write("bad", json)));
        // Only the end of the message is compared, so any prefix the loader adds may vary; the
        // full message is reported if the check fails.
        assertTrue(refused.getMessage().endsWith(message), refused.getMessage());
    }

    private Path write(String name, String json) throws Exception {
        // Each refusal case writes to bad.strategy.json and overwrites the previous one.
        return Files.writeString(root.resolve(name + ".strategy.json"), json);
    }
}
