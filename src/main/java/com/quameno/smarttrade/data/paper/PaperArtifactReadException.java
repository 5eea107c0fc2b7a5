/*
 * Unchecked exception for a failure while reading one line of a paper artifact file; the file path
 * and line number appear in the message and are also exposed as accessors.
 */
package com.quameno.smarttrade.data.paper;

import java.nio.file.Path;

public class PaperArtifactReadException extends RuntimeException {
    private final Path file;
    private final long lineNumber;

    public PaperArtifactReadException(Path file, long lineNumber, String reason, Throwable cause) {
        super("Failed to read paper artifact file=%s line=%d reason=%s".formatted(file, lineNumber, reason), cause);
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
