/*
 * Contract for a named consumer command that runs and reports a result.
 */
package com.quameno.smarttrade.consumer;

public interface ConsumerCommand {

    String name();

    ConsumerCommandResult run();
}
