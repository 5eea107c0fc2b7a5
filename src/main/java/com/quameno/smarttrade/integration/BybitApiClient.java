/*
 * Holds an OkHttp client and a base URL, both fixed at construction, and hands them back unchanged
 * through plain accessor methods.
 */
package com.quameno.smarttrade.integration;

import okhttp3.OkHttpClient;

public class BybitApiClient {
    private final OkHttpClient httpClient;
    private final String baseUrl;

    public BybitApiClient(OkHttpClient httpClient, String baseUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
    }

    public OkHttpClient httpClient() {
        return httpClient;
    }

    public String baseUrl() {
        return baseUrl;
    }
}
