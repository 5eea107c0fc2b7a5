/*
 * Holds a Bybit kline reply that Jackson maps from JSON, ignoring unknown fields. The reply
 * carries a return code and message, and a result with category, symbol and candle rows.
 */
package com.quameno.smarttrade.sensor.bybit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BybitKlineResponse {

    private int retCode;
    private String retMsg;
    private Result result;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private String category;
        private String symbol;
        /**
         * Each inner list is one candle row, kept as raw strings.
         */
        private List<List<String>> list;
    }
}
