/*
 * AgentLogger that writes through an SLF4J logger named after the owning class. Pattern messages
 * pass straight to SLF4J; structured events are written as one
 * "module=<component> action=<event> data={traceId=...,details=...}" line.
 */
package com.quameno.smarttrade.memory.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jAgentLogger implements AgentLogger {

    private final Logger logger;

    public Slf4jAgentLogger(Class<?> owner) {
        this.logger = LoggerFactory.getLogger(owner);
    }

    @Override
    public void info(String pattern, Object... arguments) {
        logger.info(pattern, arguments);
    }

    @Override
    public void warn(String pattern, Object... arguments) {
        logger.warn(pattern, arguments);
    }

    @Override
    public void error(String pattern, Object... arguments) {
        logger.error(pattern, arguments);
    }

    @Override
    public void infoEvent(String component, String event, String traceId, Object details) {
        logger.info("module={} action={} data={traceId={},details={}}", component, event, traceId, details);
    }

    @Override
    public void warnEvent(String component, String event, String traceId, Object details) {
        logger.warn("module={} action={} data={traceId={},details={}}", component, event, traceId, details);
    }

    @Override
    public void errorEvent(String component, String event, String traceId, Object details, Throwable throwable) {
        // A trailing Throwable is taken by SLF4J as the exception and printed with its stack trace.
        logger.error("module={} action={} data={traceId={},details={}}", component, event, traceId, details, throwable);
    }
}
