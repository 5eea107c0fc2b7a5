/*
 * Supplies instrument rules as a current optional view, a required lookup that may throw
 * IOException, and a refresh.
 */
package com.quameno.smarttrade.executor.exchange;

import java.io.IOException;
import java.util.Optional;

public interface ExchangeRuleService {

    Optional<ExchangeInstrumentRules> currentRules();

    ExchangeInstrumentRules requireRules() throws IOException;

    Optional<ExchangeInstrumentRules> refreshRules();
}
