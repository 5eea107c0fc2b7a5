/*
 * Unchecked exception that passes only a message to RuntimeException.
 */
package com.quameno.smarttrade.external.cli;

final class CliUsageException extends RuntimeException {

    CliUsageException(String message) {
        super(message);
    }
}
