/*
 * Applies a leverage value against instrument rules, possibly failing with IOException, and
 * reports the current leverage settings.
 */
package com.quameno.smarttrade.executor.exchange;

import java.io.IOException;
import java.math.BigDecimal;

public interface LeverageService {

    LeverageSettings configure(BigDecimal leverage, ExchangeInstrumentRules rules) throws IOException;

    LeverageSettings status();
}
