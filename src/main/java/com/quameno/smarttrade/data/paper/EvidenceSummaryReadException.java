/*
 * Wraps the parse failure of a single evidence summary line, keeping the file and line number both
 * as fields and in the message so the bad line can be found.
 */
package com.quameno.smarttrade.data.paper;

import java.nio.file.Path;

/**
 * Raised when an evidence summary NDJSON line cannot be parsed as one summary artifact.
 */
public class EvidenceSummaryReadException extends RuntimeException {

    private final Path file;
    private final long lineNumber;

    public EvidenceSummaryReadException(Path file, long lineNumber, String reason, Throwable cause) {
        super("Failed to read evidence summary file=%s line=%d reason=%s".formatted(file, lineNumber, reason), cause);
        this.file = file;
        this.lineNumber = lineNumber;
    }

    public Path file() {
        return file;
    }

    public long lineNumber() {
        return lineNumber;
    }
}
