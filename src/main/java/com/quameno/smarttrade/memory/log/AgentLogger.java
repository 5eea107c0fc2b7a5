/*
 * Logging contract with two styles: pattern messages filled from arguments, and structured events
 * tagged with a component, an event name, an optional trace id and a details object.
 */
package com.quameno.smarttrade.memory.log;

public interface AgentLogger {

    void info(String pattern, Object... arguments);

    void warn(String pattern, Object... arguments);

    void error(String pattern, Object... arguments);

    void infoEvent(String component, String event, String traceId, Object details);

    void warnEvent(String component, String event, String traceId, Object details);

    void errorEvent(String component, String event, String traceId, Object details, Throwable throwable);
}
