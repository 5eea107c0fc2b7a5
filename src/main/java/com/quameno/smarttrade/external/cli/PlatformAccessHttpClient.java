/*
 * Sends one GET to a Platform Access route: the base URL, the command's fixed path and its query
 * parameters, percent-encoded. Returns the status, body and URI as a CliHttpResponse; a refused
 * connection surfaces as ConnectException and other failures as IOException.
 */
package com.quameno.smarttrade.external.cli;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public final class PlatformAccessHttpClient {

    private final HttpClient httpClient;

    public PlatformAccessHttpClient() {
        this.httpClient = HttpClient.newHttpClient();
    }

    public CliHttpResponse get(URI baseUrl, String path, Map<String, String> queryParams)
            throws IOException, InterruptedException {
        URI uri = uri(baseUrl, path, queryParams);
        HttpResponse<String> response = httpClient.send(
                HttpRequest.newBuilder(uri).GET().build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
        );
        return new CliHttpResponse(response.statusCode(), response.body(), uri);
    }

    /**
     * A trailing slash on the base URL is dropped so that the path is appended once.
     */
    private static URI uri(URI baseUrl, String path, Map<String, String> queryParams) {
        String base = baseUrl.toString();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String query = queryParams == null ? "" : queryParams.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
        return URI.create(base + path + (query.isEmpty() ? "" : "?" + query));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
