/*
 * Unchecked error for a failed manifest append; it keeps the target file and puts the file and
 * reason into its message.
 */
package com.quameno.smarttrade.data.manifest;

import java.nio.file.Path;

public class DatasetManifestWriteException extends RuntimeException {

    private final Path file;

    public DatasetManifestWriteException(Path file, String message, Throwable cause) {
        super("Failed to append dataset manifest file=%s reason=%s".formatted(file, message), cause);
        this.file = file;
    }

    public Path file() {
        return file;
    }
}
