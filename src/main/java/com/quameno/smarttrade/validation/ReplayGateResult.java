/*
 * Pairs an allow-or-block decision with its reason and the replay metadata it rests on; the two
 * factories differ only in the flag.
 */
package com.quameno.smarttrade.validation;

public record ReplayGateResult(
        boolean allowed,
        String reason,
        ReplayReportMetadata metadata
) {
    public static ReplayGateResult allow(String reason, ReplayReportMetadata metadata) {
        return new ReplayGateResult(true, reason, metadata);
    }

    public static ReplayGateResult block(String reason, ReplayReportMetadata metadata) {
        return new ReplayGateResult(false, reason, metadata);
    }
}
