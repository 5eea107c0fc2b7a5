/*
 * Holds an immutable snapshot of entry-timing measurements: window state, ages of breakout,
 * compression and expansion, risk and acceleration figures, detection flags and a reason string.
 * Instances are made through the Lombok builder, whether by code, by toBuilder copies, or by
 * Jackson reading JSON through the nested builder class, and noSetup supplies a fixed default when
 * no setup exists.
 */
package com.quameno.smarttrade.brain.context;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.math.BigDecimal;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * toBuilder lets callers copy an instance and change a few fields, since every field is final.
 */
@Builder(toBuilder = true)
@Getter
@EqualsAndHashCode
@ToString
@JsonDeserialize(builder = EntryTimingDiagnostics.EntryTimingDiagnosticsBuilder.class)
public final class EntryTimingDiagnostics {
    private final EntryWindowState entryWindowState;
    /**
     * In noSetup the ages are -1, marking that no window or breakout exists, while compressionAge
     * is 0 there instead.
     */
    private final int entryWindowAge;
    private final int breakoutAge;
    private final int compressionAge;
    private final int expansionAge;
    /**
     * BigDecimal equality is scale-sensitive, so the generated equals treats 0 and 0.0000 as
     * different, and noSetup always sets scale 4 on its decimals.
     */
    private final BigDecimal lateEntryRisk;
    private final EntryTimingPhase entryTimingPhase;
    private final EntryTimingMode entryTimingMode;
    private final String timingReason;
    private final int microRangeBreakAge;
    private final int candlesSinceBreakout;
    private final BigDecimal breakoutCandleBodyPct;
    private final BigDecimal breakoutClosePositionPct;
    private final boolean pullbackOccurredAfterBreakout;
    private final BigDecimal emaAcceleration;
    private final BigDecimal volumeAcceleration;
    private final boolean compressionDetected;
    private final boolean breakoutDetected;
    private final boolean pullbackDetected;
    private final boolean continuationDetected;
    private final EntryWindowDiagnostic entryWindowDiagnostic;

    /**
     * A null or blank reason becomes "NO_SETUP", so timingReason is never blank here; for example
     * noSetup(" ") yields timingReason "NO_SETUP", phase NO_SETUP and lateEntryRisk 1.0000.
     */
    public static EntryTimingDiagnostics noSetup(String reason) {
        return EntryTimingDiagnostics.builder()
                .entryWindowState(EntryWindowState.NONE)
                .entryWindowAge(-1)
                .breakoutAge(-1)
                .compressionAge(0)
                .expansionAge(-1)
                .lateEntryRisk(BigDecimal.ONE.setScale(4))
                .entryTimingPhase(EntryTimingPhase.NO_SETUP)
                .entryTimingMode(EntryTimingMode.BREAKOUT_CLOSE_CONFIRMATION)
                .timingReason(reason == null || reason.isBlank() ? "NO_SETUP" : reason)
                .microRangeBreakAge(-1)
                .candlesSinceBreakout(-1)
                .breakoutCandleBodyPct(BigDecimal.ZERO.setScale(4))
                .breakoutClosePositionPct(BigDecimal.ZERO.setScale(4))
                .pullbackOccurredAfterBreakout(false)
                .emaAcceleration(BigDecimal.ZERO.setScale(4))
                .volumeAcceleration(BigDecimal.ZERO.setScale(4))
                .compressionDetected(false)
                .breakoutDetected(false)
                .pullbackDetected(false)
                .continuationDetected(false)
                .entryWindowDiagnostic(EntryWindowDiagnostic.NO_SETUP_TRUE)
                .build();
    }

    // Lets Jackson bind JSON properties to the Lombok-generated builder methods.
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class EntryTimingDiagnosticsBuilder {
    }
}
