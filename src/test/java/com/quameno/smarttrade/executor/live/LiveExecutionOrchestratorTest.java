/*
 * Tests of LiveExecutionOrchestrator's gate chain (feature flag, emergency stop, order preflight)
 * and of recording its outcome in a live audit trail, which refuses an entry claiming a sent order.
 */
package com.quameno.smarttrade.executor.live;

import com.quameno.smarttrade.executor.live.audit.LiveAuditRequest;
import com.quameno.smarttrade.executor.live.audit.LiveAuditTrailArtifact;
import com.quameno.smarttrade.executor.live.audit.LiveAuditWriter;
import com.quameno.smarttrade.executor.preflight.OrderPreflightArtifact;
import com.quameno.smarttrade.executor.preflight.OrderPreflightStatus;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LiveExecutionOrchestratorTest {

    /**
     * A fixed clock makes the emergency stop's timestamp and the orchestrator's evaluation time
     * the same instant on every run.
     */
    private final Clock clock = Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC);
    private final LiveExecutionOrchestrator orchestrator = new LiveExecutionOrchestrator(clock);
    private final LiveExecutionFeatureFlag enabled = LiveExecutionFeatureFlag.enabledForMicroLive("micro-live window");
    /**
     * The lambda is called once per orchestrate() call. It reports AVAILABLE with an empty detail
     * text, so only the flag and the preflight can change the outcome.
     */
    private final EmergencyStop available = () ->
            new EmergencyStopResult(EmergencyStopState.AVAILABLE, EmergencyStopReason.OPERATOR_AVAILABLE, "", clock.instant());
    /**
     * READY with both lists empty is the passing preflight. The blocked case below fills the first
     * list with failed check names.
     */
    private final OrderPreflightArtifact ready = new OrderPreflightArtifact("s1", OrderPreflightStatus.READY, List.of(), List.of());

    @Test
    void gatesStopAtTheFirstNegativeOne() {
        assertEquals(LiveExecutionOrchestratorStatus.DISABLED,
                orchestrate(LiveExecutionFeatureFlag.disabledByDefault(), available, ready).status());

        EmergencyStop triggered = () ->
                new EmergencyStopResult(EmergencyStopState.TRIGGERED, EmergencyStopReason.OPERATOR_TRIGGERED, "", clock.instant());
        LiveExecutionOrchestratorResult stopped = orchestrate(enabled, triggered, ready);
        assertEquals(LiveExecutionOrchestratorStatus.BLOCKED, stopped.status());
        // The reason is built as "Emergency Stop is " + state + ". Reason: " + reason code. The
        // empty detail text from the lambda adds nothing to it.
        assertEquals("Emergency Stop is TRIGGERED. Reason: OPERATOR_TRIGGERED", stopped.reason());

        LiveExecutionOrchestratorResult blocked = orchestrate(enabled, available,
                new OrderPreflightArtifact("s1", OrderPreflightStatus.BLOCKED, List.of("balance", "minQty"), List.of()));
        // Failed checks are joined with ", " in list order, so ["balance", "minQty"] becomes
        // "balance, minQty".
        assertEquals("Order Preflight blocked execution request. Failed checks: balance, minQty", blocked.reason());
        // A missing preflight yields INCONCLUSIVE, not BLOCKED. It is kept apart from a preflight
        // that ran and failed.
        assertEquals(LiveExecutionOrchestratorStatus.INCONCLUSIVE, orchestrate(enabled, available, null).status());

        LiveExecutionOrchestratorResult result = orchestrate(enabled, available, ready);
        assertEquals(LiveExecutionOrchestratorStatus.READY_FOR_MICRO_LIVE, result.status());
        assertTrue(result.readyForMicroLive());
        // Even a fully ready result reports no order sent. Orchestration only marks readiness for
        // micro-live.
        assertFalse(result.orderSent());
    }

    @Test
    void outcomeIsRecordedInTheLiveAuditTrail() {
        LiveExecutionOrchestratorResult result = orchestrate(enabled, available, ready);
        LiveAuditWriter writer = new LiveAuditWriter(clock);
        // appendEntry returns the trail with the entry added. Later checks use that returned
        // trail, not the one createTrail made.
        LiveAuditTrailArtifact trail = writer.appendEntry(writer.createTrail("t1", "e1", "s1"),
                audit("a1", result, false));

        assertEquals(LiveExecutionOrchestratorStatus.READY_FOR_MICRO_LIVE, trail.entries().get(0).orchestratorStatus());
        // The request differs from the accepted one only in its audit id and orderSent=true. The
        // refusal therefore comes from the order-sent claim, not from the trail's state.
        assertThrows(IllegalArgumentException.class, () -> writer.appendEntry(trail, audit("a2", result, true)));
    }

    /**
     * Every field is copied from the orchestrator result except the fixed "ORCHESTRATED" label,
     * the AVAILABLE stop state, the constant true and the orderSent flag that the caller picks.
     */
    private LiveAuditRequest audit(String auditId, LiveExecutionOrchestratorResult result, boolean orderSent) {
        return new LiveAuditRequest(auditId, result.executionId(), result.strategyId(), "ORCHESTRATED",
                result.preflightStatus(), result.status(), EmergencyStopState.AVAILABLE, result.featureFlagEnabled(),
                true, result.live(), orderSent, result.exchangeAdapterInvoked(), result.evaluatedAt(), result.reason());
    }

    private LiveExecutionOrchestratorResult orchestrate(LiveExecutionFeatureFlag flag, EmergencyStop stop,
                                                        OrderPreflightArtifact preflight) {
        // The stop is evaluated before the request is built. The request carries an
        // EmergencyStopResult snapshot, not the EmergencyStop itself.
        return orchestrator.orchestrate(
                new LiveExecutionOrchestratorRequest("o1", "e1", "", flag, stop.evaluate(), preflight));
    }
}
