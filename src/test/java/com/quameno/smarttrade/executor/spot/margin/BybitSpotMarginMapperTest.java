/*
 * Tests of BybitSpotMarginMapper: the borrow maximum when the max-borrowable endpoint reports a
 * zero loan limit.
 */
package com.quameno.smarttrade.executor.spot.margin;

import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.TruthLevel;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BybitSpotMarginMapperTest {

    @Test
    void zeroMaxLoanIsNotReplacedByTheCurrencyMaximum() {
        // The currency-level data allows up to 500 BTC. It is set high so that a fallback to it
        // would show up clearly in the result.
        BybitSpotMarginCurrencyDataDto currencyData = BybitSpotMarginCurrencyDataDto.builder()
                .currency("BTC")
                .maxBorrowAmount(new BigDecimal("500"))
                .build();
        BybitSpotMarginMaxBorrowableDto maxBorrowable = BybitSpotMarginMaxBorrowableDto.builder()
                .currency("BTC")
                .maxLoan(BigDecimal.ZERO)
                .build();

        // The account's max loan reported by the max-borrowable endpoint is 0, and the truth level
        // is exchange-confirmed. The last argument is null.
        BorrowRules rules = new BybitSpotMarginMapper().toBorrowRules("BTC", currencyData, maxBorrowable, TruthLevel.EXCHANGE_CONFIRMED, null);

        // The result must stay 0 rather than 500. compareTo is used so that a zero of any scale
        // passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(rules.getMaxBorrow()));
    }
}
