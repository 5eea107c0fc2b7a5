/*
 * AIClient backed by an OpenAI-compatible chat-completions API. The decision prompt is sent as the
 * user message, after a system message asking for the decision as one JSON object, with the key
 * and model from AgentConfig. The reply content must read as a JSON object; like StubAIClient's
 * reply it carries the request's traceId, which the model cannot know, and goes on to
 * AIResponseParser. Transport failures and unreadable replies surface as IllegalStateException, so
 * a FallbackAIClient around this client switches to its fallback.
 */
package com.quameno.smarttrade.brain.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.integration.OpenAiDecisionClient;
import com.quameno.smarttrade.model.AIDecisionRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class OpenAiChatCompletionClient implements AIClient {
    private static final String SYSTEM_MESSAGE =
            "You are a trading decision assistant. Answer with a single JSON object and nothing else.";

    private final OpenAiDecisionClient decisionClient;
    private final ObjectMapper objectMapper;
    private final AgentConfig config;

    public OpenAiChatCompletionClient(OpenAiDecisionClient decisionClient, ObjectMapper objectMapper, AgentConfig config) {
        this.decisionClient = decisionClient;
        this.objectMapper = objectMapper;
        this.config = config;
    }

    @Override
    public String requestDecision(AIDecisionRequest request, String prompt) {
        String content;
        try {
            content = decisionClient.complete(config.getOpenAiApiKey(), config.getOpenAiModel(), List.of(
                    Map.of("role", "system", "content", SYSTEM_MESSAGE),
                    Map.of("role", "user", "content", prompt)
            ));
        } catch (IOException exception) {
            throw new IllegalStateException("OpenAI chat completion failed: " + exception.getMessage(), exception);
        }
        try {
            JsonNode decision = objectMapper.readTree(content);
            if (!decision.isObject()) {
                throw new IllegalStateException("OpenAI reply content is not a JSON object");
            }
            if (request != null && request.getTraceId() != null) {
                ((ObjectNode) decision).put("traceId", request.getTraceId());
            }
            return objectMapper.writeValueAsString(decision);
        } catch (IOException exception) {
            throw new IllegalStateException("OpenAI reply content is not JSON: " + exception.getMessage(), exception);
        }
    }
}
