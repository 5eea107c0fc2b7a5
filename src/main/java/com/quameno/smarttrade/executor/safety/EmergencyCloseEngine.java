/*
 * Tracks repeated emergency-close failures per contract and escalates an emergency state as they
 * pile up. recordFailure adds one to the contract's count, maps the count to a state and an action
 * label, stores both and returns them as a decision. recordSuccess clears the count and action and
 * sets the state to NONE. All three concurrent maps use the normalized contract id as key.
 * shouldPauseNewEntries scans every contract, so one escalated contract pauses new entries for all
 * of them.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.model.EmergencyState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmergencyCloseEngine {

    /**
     * Failures since the last recordSuccess for each contract; a missing key reads as zero.
     */
    private final Map<String, Integer> failuresByContract = new ConcurrentHashMap<>();
    /**
     * A successful contract keeps a NONE entry here rather than being removed, so this map holds
     * every contract ever seen.
     */
    private final Map<String, EmergencyState> stateByContract = new ConcurrentHashMap<>();
    private final Map<String, String> lastActionByContract = new ConcurrentHashMap<>();

    public EmergencyDecision recordFailure(String contractId,
                                           String reason,
                                           boolean crossBorrowEnabled) {
        String safeContract = normalize(contractId);

        // merge adds one atomically per key, so the first failure yields 1. The three map writes
        // that follow are separate, so readers may briefly see the new count next to the old
        // state.
        int failureCount = failuresByContract.merge(safeContract, 1, Integer::sum);
        EmergencyState state = stateFor(failureCount, crossBorrowEnabled);

        stateByContract.put(safeContract, state);
        String action = actionFor(state);
        lastActionByContract.put(safeContract, action);

        // The pause flag uses the same two states that shouldPauseNewEntries checks.
        return new EmergencyDecision(
                safeContract,
                failureCount,
                state,
                reason,
                action,
                state == EmergencyState.PAUSE_NEW_ENTRIES
                        || state == EmergencyState.CRITICAL_UNCLOSABLE_POSITION
        );
    }

    public void recordSuccess(String contractId) {
        String safeContract = normalize(contractId);
        failuresByContract.remove(safeContract);
        stateByContract.put(safeContract, EmergencyState.NONE);
        lastActionByContract.remove(safeContract);
    }

    /**
     * Stays true until each contract in PAUSE_NEW_ENTRIES or CRITICAL_UNCLOSABLE_POSITION gets a
     * recordSuccess.
     */
    public boolean shouldPauseNewEntries() {
        return stateByContract.values().stream()
                .anyMatch(state -> state == EmergencyState.PAUSE_NEW_ENTRIES
                        || state == EmergencyState.CRITICAL_UNCLOSABLE_POSITION);
    }

    public EmergencyState state(String contractId) {
        return stateByContract.getOrDefault(normalize(contractId), EmergencyState.NONE);
    }

    public int failureCount(String contractId) {
        return failuresByContract.getOrDefault(normalize(contractId), 0);
    }

    /**
     * Returns null when no failure has been recorded or after recordSuccess.
     */
    public String lastAction(String contractId) {
        return lastActionByContract.get(normalize(contractId));
    }

    /**
     * With cross-borrow the counts map as 1 retry, 2 sync, 3 partial, 4 borrow, 5 to 7 pause and 8
     * or more critical. Without cross-borrow the first check returns critical from the third
     * failure on, so only 1 retry and 2 sync come before it.
     */
    private EmergencyState stateFor(int failures, boolean crossBorrowEnabled) {
        if (!crossBorrowEnabled && failures >= 3) {
            return EmergencyState.CRITICAL_UNCLOSABLE_POSITION;
        }
        if (failures >= 8) {
            return EmergencyState.CRITICAL_UNCLOSABLE_POSITION;
        }
        if (failures >= 5) {
            return EmergencyState.PAUSE_NEW_ENTRIES;
        }
        if (failures >= 4) {
            return crossBorrowEnabled ? EmergencyState.BORROW_EMERGENCY : EmergencyState.PARTIAL_MAX;
        }
        if (failures >= 3) {
            return EmergencyState.PARTIAL_MAX;
        }
        if (failures >= 2) {
            return EmergencyState.SYNC_STATE;
        }
        return EmergencyState.RETRY_WITHOUT_BUFFER;
    }

    /**
     * The switch covers every constant, but stateFor never returns the last three.
     */
    private String actionFor(EmergencyState state) {
        return switch (state) {
            case RETRY_WITHOUT_BUFFER -> "EMERGENCY_CLOSE_RETRY_WITHOUT_BUFFER";
            case SYNC_STATE -> "EMERGENCY_CLOSE_SYNC_STATE";
            case PARTIAL_MAX -> "EMERGENCY_CLOSE_PARTIAL_MAX";
            case BORROW_EMERGENCY -> "EMERGENCY_CLOSE_BORROW_QUOTE";
            case PAUSE_NEW_ENTRIES -> "EMERGENCY_CLOSE_PAUSE_NEW_ENTRIES";
            case CRITICAL_UNCLOSABLE_POSITION -> "CRITICAL_UNCLOSABLE_POSITION";
            case DUST_OR_RESIDUAL_RECOVERY -> "DUST_OR_RESIDUAL_RECOVERY";
            case EMERGENCY_CLOSE_STARTED -> "EMERGENCY_CLOSE_STARTED";
            case NONE -> "NONE";
        };
    }

    /**
     * Null or blank ids share one bucket. Other ids are not trimmed, so " A" and "A" are different
     * contracts.
     */
    private String normalize(String contractId) {
        if (contractId == null || contractId.isBlank()) {
            return "UNKNOWN_CONTRACT";
        }
        return contractId;
    }

    public record EmergencyDecision(
            String positionContractId,
            int failureCount,
            EmergencyState state,
            String reason,
            String action,
            boolean pauseNewEntries
    ) {
    }
}
