/*
 * IOException for a non-2xx Bybit response, carrying the request method and endpoint path, the
 * HTTP status, the retCode and retMsg parsed from the body (null when absent) and a summarised
 * body snippet. The message starts "Bybit HTTP <status>" like the client's other HTTP failures.
 */
package com.quameno.smarttrade.executor.client;

import java.io.IOException;

import lombok.Getter;

@Getter
public class BybitEndpointFailureException extends IOException {

    private final String method;
    private final String endpoint;
    private final Integer statusCode;
    private final Integer retCode;
    private final String retMsg;
    private final String rawBodySnippet;

    public BybitEndpointFailureException(String method,
                                         String endpoint,
                                         Integer statusCode,
                                         Integer retCode,
                                         String retMsg,
                                         String rawBodySnippet) {
        super("Bybit HTTP " + statusCode + ": " + method + " " + endpoint
                + " retCode=" + retCode + " retMsg=" + retMsg);
        this.method = method;
        this.endpoint = endpoint;
        this.statusCode = statusCode;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.rawBodySnippet = rawBodySnippet;
    }
}
