/*
 * Tests of the two Bybit sandbox entry points: AuthenticatedBybitClient.dryRun (environment and
 * credential gates, credential masking, the four-step audit trail) and BybitAdapterSandbox.execute
 * (boundary, then RiskGuard, then KillSwitch; no order is ever sent).
 */
package com.quameno.smarttrade.executor.bybit;

import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyStatus;
import com.quameno.smarttrade.executor.audit.SandboxAuditWriter;
import com.quameno.smarttrade.executor.boundary.BybitExecutorBoundary;
import com.quameno.smarttrade.executor.boundary.ExecutionConfiguration;
import com.quameno.smarttrade.executor.boundary.ExecutorBoundaryStatus;
import com.quameno.smarttrade.executor.boundary.ExecutorRequest;
import com.quameno.smarttrade.executor.safety.KillSwitch;
import com.quameno.smarttrade.executor.safety.KillSwitchResult;
import com.quameno.smarttrade.executor.safety.KillSwitchStatus;
import com.quameno.smarttrade.executor.safety.RiskGuard;
import com.quameno.smarttrade.executor.safety.RiskGuardResult;
import com.quameno.smarttrade.executor.safety.RiskGuardStatus;
import org.junit.jupiter.api.Test;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Every client, writer, guard and switch here takes the same fixed clock, so all timestamps in
 * results and audit entries are the same instant.
 */
class BybitSandboxTest {

    /**
     * The clock is fixed at midnight UTC, so all time-dependent output is repeatable.
     */
    private final Clock clock = Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC);

    @Test
    void dryRunChecksEnvironmentAndCredentialsAndMasksThem() {
        // These credential values reappear in a probe message below, which lets the test check
        // that they are masked.
        BybitCredentials credentials = new BybitCredentials("KEY123", "SECRET456");

        // Even with a passing probe, the LIVE environment is refused as unsafe, and the fourth
        // audit entry, at index 3, records execution as blocked.
        BybitDryRunResult live = dryRun(new BybitClientConfiguration(BybitEnvironment.LIVE, "http://127.0.0.1:1", credentials),
                AuthenticatedBybitClient.SafeConnectivityProbe.passing());
        assertEquals(BybitDryRunStatus.UNSAFE_ENVIRONMENT, live.status());
        assertEquals("EXECUTION_BLOCKED", live.auditTrail().entries().get(3).executionStatus());

        // An empty secret is enough to fail the credential gate, even with a sandbox configuration
        // and a passing probe.
        assertEquals(BybitDryRunStatus.MISSING_CREDENTIALS, dryRun(BybitClientConfiguration.sandbox(
                new BybitCredentials("KEY123", "")), AuthenticatedBybitClient.SafeConnectivityProbe.passing()).status());

        // The probe is a lambda that returns an AUTHENTICATION_FAILED diagnostic whose message
        // contains the key.
        BybitDryRunResult rejected = dryRun(BybitClientConfiguration.sandbox(credentials), configuration ->
                new AuthenticatedBybitClient.ConnectivityDiagnostic(false, true,
                        BybitDryRunStatus.AUTHENTICATION_FAILED, "key KEY123 refused"));
        assertEquals(BybitDryRunStatus.AUTHENTICATION_FAILED, rejected.status());
        // The six-character key is replaced by eight asterisks, so the mask length does not follow
        // the key length.
        assertEquals("key ******** refused", rejected.diagnosticMessage());

        BybitDryRunResult passed = dryRun(BybitClientConfiguration.sandbox(credentials),
                AuthenticatedBybitClient.SafeConnectivityProbe.passing());
        // A passed dry run has four audit entries and reports that no order was sent.
        assertEquals(BybitDryRunStatus.PASSED, passed.status());
        assertEquals(4, passed.auditTrail().entries().size());
        assertFalse(passed.orderSent());
    }

    @Test
    void adapterRunsBoundaryRiskGuardAndKillSwitchInOrder() {
        ExecutorRequest approved = request(StrategyStatus.APPROVED);

        // The clock-only constructor runs the approved request through to SIMULATED, and no order
        // is sent.
        BybitAdapterSandboxResult simulated = new BybitAdapterSandbox(clock).execute(approved);
        assertEquals(BybitAdapterSandboxStatus.SIMULATED, simulated.adapterStatus());
        assertFalse(simulated.orderSent());

        // A candidate descriptor is refused at the boundary stage.
        assertEquals(ExecutorBoundaryStatus.REJECTED,
                new BybitAdapterSandbox(clock).execute(request(StrategyStatus.CANDIDATE)).boundaryStatus());

        // RiskGuard is implemented by a lambda here, so a blocking guard needs no class of its
        // own.
        RiskGuard denying = request -> new RiskGuardResult(RiskGuardStatus.BLOCKED, "daily loss", clock.instant());
        BybitAdapterSandboxResult riskBlocked = adapter(denying, KillSwitch.enabled(clock)).execute(approved);
        // The guard's own reason is appended to a fixed prefix; the result reports the kill switch
        // as DISABLED even though an enabled switch was supplied.
        assertEquals("Risk Guard blocked sandbox adapter execution: daily loss", riskBlocked.reason());
        assertEquals(KillSwitchStatus.DISABLED, riskBlocked.killSwitchStatus());

        // A triggered kill switch blocks the adapter even when the risk guard allows the request.
        KillSwitch triggered = request -> new KillSwitchResult(KillSwitchStatus.TRIGGERED, "operator", clock.instant());
        assertEquals(BybitAdapterSandboxStatus.BLOCKED,
                adapter(RiskGuard.allowing(clock), triggered).execute(approved).adapterStatus());
    }

    private BybitDryRunResult dryRun(BybitClientConfiguration configuration,
                                     AuthenticatedBybitClient.SafeConnectivityProbe probe) {
        // Each dry run uses new ids exec-1, strategy-1 and run-1 and a fresh audit writer, so
        // audit entries never accumulate across calls.
        return new AuthenticatedBybitClient(configuration, new SandboxAuditWriter(clock), clock, probe)
                .dryRun("exec-1", "strategy-1", "run-1");
    }

    private BybitAdapterSandbox adapter(RiskGuard riskGuard, KillSwitch killSwitch) {
        // The adapter gets a real boundary and audit writer, so only the guard and the switch vary
        // between cases.
        return new BybitAdapterSandbox(new BybitExecutorBoundary(clock), riskGuard, killSwitch,
                new SandboxAuditWriter(clock), clock);
    }

    /**
     * All eight descriptor sections share one small map, and only the status varies, which is what
     * the boundary decides on in these tests.
     */
    private ExecutorRequest request(StrategyStatus status) {
        Map<String, Object> section = Map.of("key", "value");
        StrategyDescriptor descriptor = new StrategyDescriptor("strategy-1", "Strategy One", "1.0.0", status,
                section, section, section, section, section, section, section, section);
        TradeSignal signal = new TradeSignal("strategy-1", "BTCUSDT", "1m", TradeSignalAction.BUY,
                "ema cross", "EMA_CROSS", clock.instant(), Map.of());
        // The configuration names BYBIT and SANDBOX and passes false for both flags.
        return new ExecutorRequest("r1", descriptor, signal,
                new ExecutionConfiguration("cfg-1", "BYBIT", "SANDBOX", false, false, Map.of()), clock.instant());
    }
}
