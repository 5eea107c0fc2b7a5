/*
 * Switches live execution on or off and carries a trimmed explanation; a null or blank reason
 * becomes empty.
 */
package com.quameno.smarttrade.executor.live;

public record LiveExecutionFeatureFlag(
        boolean enabled,
        String reason
) {

    public LiveExecutionFeatureFlag {
        reason = normalize(reason);
    }

    /**
     * Off state with a ready-made reason, which the orchestrator reports verbatim when the flag is
     * disabled.
     */
    public static LiveExecutionFeatureFlag disabledByDefault() {
        return new LiveExecutionFeatureFlag(false, "Live execution is disabled by default.");
    }

    public static LiveExecutionFeatureFlag enabledForMicroLive(String reason) {
        return new LiveExecutionFeatureFlag(true, reason);
    }

    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim();
    }

}
