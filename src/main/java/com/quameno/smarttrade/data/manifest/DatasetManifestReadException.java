/*
 * Unchecked error for a manifest file that could not be opened, read or parsed; it carries the
 * file and the line that failed.
 */
package com.quameno.smarttrade.data.manifest;

import java.nio.file.Path;

public class DatasetManifestReadException extends RuntimeException {

    private final Path file;
    /**
     * Counts physical lines from 1; 0 means the failure was not tied to a line.
     */
    private final long lineNumber;

    public DatasetManifestReadException(Path file, long lineNumber, String reason, Throwable cause) {
        super("Failed to read dataset manifest file=%s line=%d reason=%s".formatted(file, lineNumber, reason), cause);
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
