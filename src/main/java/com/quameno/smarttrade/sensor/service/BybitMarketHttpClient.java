/*
 * Unsigned GET calls to the public Bybit V5 market endpoints over OkHttp: /v5/market/kline and
 * /v5/market/tickers on the configured base URL. Each call returns the raw response body, which
 * BybitMarketDataService parses; a non-2xx status becomes an IOException whose message starts
 * "Bybit HTTP <code>".
 */
package com.quameno.smarttrade.sensor.service;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class BybitMarketHttpClient {
    private final OkHttpClient httpClient;
    private final String baseUrl;

    public BybitMarketHttpClient(OkHttpClient httpClient, String baseUrl) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
    }

    public String getKlines(String category, String symbol, String interval, int limit) throws IOException {
        HttpUrl url = endpoint("/v5/market/kline").newBuilder()
                .addQueryParameter("category", category)
                .addQueryParameter("symbol", symbol)
                .addQueryParameter("interval", interval)
                .addQueryParameter("limit", String.valueOf(limit))
                .build();
        return get(url);
    }

    public String getTicker(String category, String symbol) throws IOException {
        HttpUrl url = endpoint("/v5/market/tickers").newBuilder()
                .addQueryParameter("category", category)
                .addQueryParameter("symbol", symbol)
                .build();
        return get(url);
    }

    private HttpUrl endpoint(String path) throws IOException {
        HttpUrl url = HttpUrl.parse(baseUrl + path);
        if (url == null) {
            throw new IOException("Invalid Bybit base URL: " + baseUrl);
        }
        return url;
    }

    private String get(HttpUrl url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("Bybit HTTP " + response.code() + ": " + body);
            }
            return body;
        }
    }
}
