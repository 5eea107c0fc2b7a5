/*
 * Asks the execution engine to recover pending margin operations and sums this up as a count and a
 * status label.
 */
package com.quameno.smarttrade.executor.safety;

import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;

import java.util.List;

public class LiabilityRecoveryEngine {

    private final ExecutionEngine executionEngine;

    public LiabilityRecoveryEngine(ExecutionEngine executionEngine) {
        this.executionEngine = executionEngine;
    }

    public LiabilityRecoveryResult recover(String traceId) {
        // Without an engine, returns zero and NO_EXECUTION_ENGINE.
        if (executionEngine == null) {
            return new LiabilityRecoveryResult(0, "NO_EXECUTION_ENGINE");
        }

        List<MarginOperationRecord> records = executionEngine.recoverPendingMarginOperations(traceId);
        int count = records == null ? 0 : records.size();
        // The count is the number of records returned, and a null list counts as zero.
        // RECOVERY_ATTEMPTED does not say whether those operations succeeded.
        return new LiabilityRecoveryResult(count, count > 0 ? "RECOVERY_ATTEMPTED" : "NO_PENDING_RECOVERY");
    }

    public record LiabilityRecoveryResult(int recoveredOperations, String status) {
    }
}
