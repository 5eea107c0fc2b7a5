/*
 * Sends one chat-completions request to an OpenAI-compatible API over OkHttp and returns the text
 * of the first choice. The request goes to {baseUrl}/chat/completions with a Bearer key, the model
 * name and the messages in order; the call timeout is whatever the given OkHttp client carries. A
 * non-2xx status or a reply without choices[0].message.content becomes an IOException.
 */
package com.quameno.smarttrade.integration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OpenAiDecisionClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final String baseUrl;

    public OpenAiDecisionClient(OkHttpClient httpClient, ObjectMapper objectMapper, String baseUrl) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.baseUrl = baseUrl;
    }

    /**
     * Each message is a map with role and content, e.g. {role=user, content=prompt}.
     */
    public String complete(String apiKey, String model, List<Map<String, String>> messages) throws IOException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("model", model);
        payload.put("messages", messages);
        Request request = new Request.Builder()
                .url(baseUrl + "/chat/completions")
                .header("Authorization", "Bearer " + apiKey)
                .post(RequestBody.create(objectMapper.writeValueAsString(payload), JSON))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("OpenAI HTTP " + response.code() + ": " + body);
            }
            JsonNode content = objectMapper.readTree(body).path("choices").path(0).path("message").path("content");
            if (!content.isTextual() || content.asText().isBlank()) {
                throw new IOException("OpenAI reply has no choices[0].message.content");
            }
            return content.asText();
        }
    }
}
