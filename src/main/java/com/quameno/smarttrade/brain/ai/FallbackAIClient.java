/*
 * Wraps two AIClient instances so that a decision request always gets one more attempt. The
 * primary is called first. If it throws any RuntimeException, the failure is optionally logged
 * with the exception details and the trace id, and the same request and prompt go to the fallback.
 * Exceptions from the fallback itself are not caught, so they reach the caller unlogged. Without a
 * logger the switch happens silently.
 */
package com.quameno.smarttrade.brain.ai;

import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.AIDecisionRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class FallbackAIClient implements AIClient {

    private final AIClient primary;
    private final AIClient fallback;
    private final AgentLogger logger;

    public FallbackAIClient(AIClient primary, AIClient fallback) {
        // Delegates with a null logger, which disables the failure event but not the fallback.
        this(primary, fallback, null);
    }

    public FallbackAIClient(AIClient primary, AIClient fallback, AgentLogger logger) {
        this.primary = primary;
        this.fallback = fallback;
        this.logger = logger;
    }

    @Override
    public String requestDecision(AIDecisionRequest request, String prompt) {
        try {
            return primary.requestDecision(request, prompt);
        } catch (RuntimeException exception) {
            if (logger != null) {
                logger.warnEvent("brain.ai",
                        "OPENAI_PRIMARY_FAILED_FALLBACK_USED",
                        traceId(request),
                        fallbackContext(exception));
            }
            return fallback.requestDecision(request, prompt);
        }
    }

    private String traceId(AIDecisionRequest request) {
        // Guards against a null request so that logging a failure cannot itself throw before the
        // fallback runs.
        return request == null ? null : request.getTraceId();
    }

    private Map<String, Object> fallbackContext(RuntimeException exception) {
        // LinkedHashMap keeps the keys in insertion order in the logged context.
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("exceptionClass", exception.getClass().getName());
        context.put("exceptionMessage", exception.getMessage());
        context.put("fallbackClient", fallback.getClass().getSimpleName());
        context.put("reason", "Primary OpenAI client failed; local fallback produced the decision.");
        return context;
    }
}
