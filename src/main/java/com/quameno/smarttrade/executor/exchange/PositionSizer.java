/*
 * Declares a single sizing step that turns an account snapshot, risk and AI decisions, instrument
 * rules and an execution policy into a PositionSizingResult.
 */
package com.quameno.smarttrade.executor.exchange;

import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.RiskDecision;

public interface PositionSizer {

    PositionSizingResult size(
            AccountSnapshot accountSnapshot,
            RiskDecision riskDecision,
            AIDecision aiDecision,
            ExchangeInstrumentRules instrumentRules,
            ExecutionPolicy executionPolicy
    );
}
