/*
 * Appends run events to a newline-delimited JSON log at runs/<runId>/events.ndjson under the
 * validation directory, one compact JSON object per line. Unlike the checkpoint files, the log is
 * never rewritten; each call adds a line to the end.
 */
package com.quameno.smarttrade.lab.run;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public class LabRunEventWriter {

    private final ObjectMapper objectMapper;

    public LabRunEventWriter() {
        this(new ObjectMapper().registerModule(new JavaTimeModule()).findAndRegisterModules());
    }

    public LabRunEventWriter(ObjectMapper objectMapper) {
        // Copies the given mapper and turns off timestamp dates, so Instants appear as ISO-8601
        // strings and the caller's mapper is left untouched.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    public Path append(LabRunContext context, LabRunEvent event) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(event, "event");

        Path eventPath = eventPath(context);
        try {
            Files.createDirectories(eventPath.getParent());
            // CREATE with APPEND creates the file on the first event and adds to its end
            // afterwards. Parent directories are created first because the run directory may not
            // exist yet.
            Files.writeString(
                    eventPath,
                    jsonLine(event),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            return eventPath;
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to append lab run event to " + eventPath, exception);
        }
    }

    public Path eventPath(LabRunContext context) {
        Objects.requireNonNull(context, "context");
        return context.validationDir()
                .resolve("runs")
                .resolve(context.runId())
                .resolve("events.ndjson");
    }

    private String jsonLine(LabRunEvent event) throws JsonProcessingException {
        // writeValueAsString uses no pretty printer, so each event stays on one line, and the
        // platform line separator ends it.
        return objectMapper.writeValueAsString(event) + System.lineSeparator();
    }
}
