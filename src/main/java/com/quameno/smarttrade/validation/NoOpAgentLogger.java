/*
 * AgentLogger that discards everything, for replay and simulation runs that keep their own
 * reports instead of log output.
 */
package com.quameno.smarttrade.validation;

import com.quameno.smarttrade.memory.log.AgentLogger;

public class NoOpAgentLogger implements AgentLogger {

    @Override
    public void info(String pattern, Object... arguments) {
    }

    @Override
    public void warn(String pattern, Object... arguments) {
    }

    @Override
    public void error(String pattern, Object... arguments) {
    }

    @Override
    public void infoEvent(String component, String event, String traceId, Object details) {
    }

    @Override
    public void warnEvent(String component, String event, String traceId, Object details) {
    }

    @Override
    public void errorEvent(String component, String event, String traceId, Object details, Throwable throwable) {
    }
}
