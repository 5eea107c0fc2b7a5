/*
 * Tests of the API's query rules: the evidence and dataset query parsing (whitelist, decoding,
 * trimming, case-insensitive enums, repeated, blank and unknown names) and the error-code to HTTP
 * status mapping.
 */
package com.quameno.smarttrade.platform.access.http;

import com.quameno.smarttrade.platform.access.PlatformDatasetInventoryRequestV1;
import com.quameno.smarttrade.platform.access.PlatformEvidenceScopeRequestV1;
import com.quameno.smarttrade.platform.access.dto.DatasetRoleV1;
import com.quameno.smarttrade.platform.access.dto.EvidenceSourceTypeV1;
import com.quameno.smarttrade.platform.access.dto.PublicAccessErrorCode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The parser and the status mapper are exercised without a server; the parser is called with raw
 * query strings.
 */
class PlatformHttpQueryParserTest {

    private final PlatformHttpQueryParser parser = new PlatformHttpQueryParser();

    @Test
    void parsesEvidenceAndDatasetQueries() {
        // The plus signs decode to spaces that are then trimmed to r1, %3D decodes to '=', and the
        // lowercase enum name is accepted.
        PlatformEvidenceScopeRequestV1 evidence = parser.evidence("runId=+r1+&sourceType=strategy_derived&origin=a%3Db");
        assertEquals("r1", evidence.runId());
        assertEquals(EvidenceSourceTypeV1.STRATEGY_DERIVED, evidence.sourceType());
        assertEquals("a=b", evidence.origin());
        // A name missing from the query stays null rather than empty.
        assertNull(evidence.strategyId());
        // A null query parses to the same value as all().
        assertEquals(PlatformEvidenceScopeRequestV1.all(), parser.evidence(null));

        // The dataset type passes through as free text, while the role is matched to the enum.
        PlatformDatasetInventoryRequestV1 dataset = parser.datasetInventory("datasetRole=canonical&datasetType=x");
        assertEquals(DatasetRoleV1.CANONICAL, dataset.datasetRole());
        assertEquals("x", dataset.datasetType());
    }

    @Test
    void rejectsBadQueriesWithTheirField() {
        // The unknown name "strategy" is reported as the field; only whitelisted names pass.
        assertEquals("strategy", field(() -> parser.evidence("strategy=s1")));
        // %20 decodes to a blank value, which is rejected after trimming.
        assertEquals("runId", field(() -> parser.evidence("runId=%20")));
        // A repeated name is rejected even when each value alone is valid.
        assertEquals("runId", field(() -> parser.evidence("runId=a&runId=b")));
        assertEquals("sourceType", field(() -> parser.evidence("sourceType=LIVE")));
        // The empty pair between the two ampersands is blamed on the query as a whole, not on a
        // field.
        assertEquals("query", field(() -> parser.evidence("runId=a&&origin=b")));
        // runId is valid for evidence but not for the dataset inventory, because each endpoint has
        // its own whitelist.
        assertEquals("runId", field(() -> parser.datasetInventory("runId=a")));
    }

    @Test
    void mapsErrorCodesToHttpStatus() {
        assertEquals(400, PlatformHttpStatusMapper.statusCode(PublicAccessErrorCode.INVALID_QUERY));
        assertEquals(503, PlatformHttpStatusMapper.statusCode(PublicAccessErrorCode.SOURCE_UNAVAILABLE));
        assertEquals(500, PlatformHttpStatusMapper.statusCode(PublicAccessErrorCode.INTERNAL_FAILURE));
        // EMPTY maps to 200, so an empty result is answered as a success, not an error.
        assertEquals(200, PlatformHttpStatusMapper.statusCode(PublicAccessErrorCode.EMPTY));
    }

    private String field(Runnable call) {
        // assertThrows fails when the call returns or throws another type, so this helper yields
        // only the field of a query rejection.
        return assertThrows(PlatformHttpQueryParser.InvalidQueryException.class, call::run).field();
    }
}
