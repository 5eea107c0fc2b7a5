/*
 * Decides, without sending anything, whether a live execution request may proceed to micro-live
 * trading. orchestrate walks a fixed chain of gates: feature flag, then emergency stop, then order
 * preflight. It returns at the first gate that is missing or negative, so a later gate is read
 * only when every earlier one passed. Every outcome, including missing inputs, becomes a
 * LiveExecutionOrchestratorResult built by result, which fills identifiers from the request and
 * stamps the time from the injected clock.
 */
package com.quameno.smarttrade.executor.live;

import com.quameno.smarttrade.executor.preflight.OrderPreflightArtifact;
import com.quameno.smarttrade.executor.preflight.OrderPreflightStatus;

import java.time.Clock;
import java.util.Objects;
import java.util.StringJoiner;

public final class LiveExecutionOrchestrator {

    /**
     * Source of the timestamp on every result; passing a fixed Clock makes those timestamps
     * predictable.
     */
    private final Clock clock;

    public LiveExecutionOrchestrator() {
        this(Clock.systemUTC());
    }

    public LiveExecutionOrchestrator(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    public LiveExecutionOrchestratorResult orchestrate(LiveExecutionOrchestratorRequest request) {
        Objects.requireNonNull(request, "request must not be null");

        LiveExecutionFeatureFlag featureFlag = request.featureFlag();
        // A missing flag is treated as inconclusive rather than disabled, and the result reports
        // the flag as not enabled.
        if (featureFlag == null) {
            return result(
                    request,
                    null,
                    false,
                    LiveExecutionOrchestratorStatus.INCONCLUSIVE,
                    "Feature flag state is missing."
            );
        }

        // A disabled flag stops here with its own reason; a blank reason falls back to the generic
        // message.
        if (!featureFlag.enabled()) {
            return result(
                    request,
                    null,
                    false,
                    LiveExecutionOrchestratorStatus.DISABLED,
                    reasonOrDefault(featureFlag.reason(), "Live execution is disabled by feature flag.")
            );
        }

        // From here on the flag is known to be enabled, so every remaining result passes true for
        // featureFlagEnabled.
        EmergencyStopResult emergencyStop = request.emergencyStopResult();
        if (emergencyStop == null) {
            return result(
                    request,
                    null,
                    true,
                    LiveExecutionOrchestratorStatus.INCONCLUSIVE,
                    "Emergency Stop state is missing."
            );
        }

        // Both UNAVAILABLE and TRIGGERED block. The record never holds a null reason and its
        // detail is already trimmed. With state TRIGGERED, a blank detail and reason
        // OPERATOR_TRIGGERED, the message reads "Emergency Stop is TRIGGERED. Reason:
        // OPERATOR_TRIGGERED".
        if (!emergencyStop.available()) {
            return result(
                    request,
                    null,
                    true,
                    LiveExecutionOrchestratorStatus.BLOCKED,
                    "Emergency Stop is "
                            + emergencyStop.state()
                            + ". Reason: "
                            + reasonOrDefault(emergencyStop.detail(), emergencyStop.reason().name())
            );
        }

        // Preflight is consulted last, and a null artifact is inconclusive.
        OrderPreflightArtifact preflight = request.preflightArtifact();
        if (preflight == null) {
            return result(
                    request,
                    null,
                    true,
                    LiveExecutionOrchestratorStatus.INCONCLUSIVE,
                    "Order Preflight artifact is missing."
            );
        }

        // Only from here is the preflight status copied into the result; every earlier exit passes
        // null for it. READY is the only path to READY_FOR_MICRO_LIVE.
        return switch (preflight.status()) {
            case BLOCKED -> result(
                    request,
                    preflight.status(),
                    true,
                    LiveExecutionOrchestratorStatus.BLOCKED,
                    "Order Preflight blocked execution request. Failed checks: " + join(preflight.failedChecks())
            );
            case INCONCLUSIVE -> result(
                    request,
                    preflight.status(),
                    true,
                    LiveExecutionOrchestratorStatus.INCONCLUSIVE,
                    "Order Preflight is inconclusive. Pending checks: " + join(preflight.pendingChecks())
            );
            case READY -> result(
                    request,
                    preflight.status(),
                    true,
                    LiveExecutionOrchestratorStatus.READY_FOR_MICRO_LIVE,
                    "Order Preflight is READY and Live feature flag is enabled. No order was sent."
            );
        };
    }

    /**
     * Builds every result. Identifiers come from the request and the strategy id is resolved with
     * fallbacks. The flag right after the reason is true only for READY_FOR_MICRO_LIVE, and the
     * three flags after it are always false. The time is read from the clock at the moment of the
     * call.
     */
    private LiveExecutionOrchestratorResult result(
            LiveExecutionOrchestratorRequest request,
            OrderPreflightStatus preflightStatus,
            boolean featureFlagEnabled,
            LiveExecutionOrchestratorStatus status,
            String reason
    ) {
        return new LiveExecutionOrchestratorResult(
                request.orchestrationId(),
                request.executionId(),
                resolveStrategyId(request),
                preflightStatus,
                featureFlagEnabled,
                status,
                reason,
                status == LiveExecutionOrchestratorStatus.READY_FOR_MICRO_LIVE,
                false,
                false,
                false,
                clock.instant()
        );
    }

    /**
     * Prefers the request's own strategy id, then the preflight artifact's. It returns an empty
     * string when neither is there, for example a blank request strategy with a null preflight.
     */
    private static String resolveStrategyId(LiveExecutionOrchestratorRequest request) {
        if (!request.strategyId().isBlank()) {
            return request.strategyId();
        }

        OrderPreflightArtifact preflight = request.preflightArtifact();
        if (preflight != null) {
            return preflight.strategyId();
        }

        return "";
    }

    /**
     * Joins check names with a comma and a space, so [a, b] gives "a, b". An empty list, or items
     * that join to only whitespace, gives "none", so the message never ends on nothing.
     */
    private static String join(Iterable<String> values) {
        StringJoiner joiner = new StringJoiner(", ");
        values.forEach(joiner::add);
        String joined = joiner.toString();
        return joined.isBlank() ? "none" : joined;
    }

    /**
     * Trims a usable reason and otherwise returns the fallback, so null, empty and whitespace-only
     * input all yield the fallback.
     */
    private static String reasonOrDefault(String reason, String fallback) {
        if (reason == null || reason.isBlank()) {
            return fallback;
        }
        return reason.trim();
    }

}
