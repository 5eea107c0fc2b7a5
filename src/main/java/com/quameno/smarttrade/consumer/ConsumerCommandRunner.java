/*
 * Runs a command after rejecting null, returning exactly what the command reports.
 */
package com.quameno.smarttrade.consumer;

import java.util.Objects;

public class ConsumerCommandRunner {

    public ConsumerCommandResult run(ConsumerCommand command) {
        Objects.requireNonNull(command, "command must not be null");
        return command.run();
    }
}
