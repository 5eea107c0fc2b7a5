/*
 * Persists paper-trading signal and runtime artifacts as newline-delimited JSON, one file per
 * artifact kind, and reads them back. Each save first rebuilds the artifact with sanitized
 * metadata, then appends one JSON line. Sanitizing drops execution-related keys at any nesting
 * depth and sorts the remaining keys. Each load parses every non-blank line of its file in order.
 * Both directions share one ObjectMapper configured in the constructor, so dates are written and
 * parsed in the same ISO-8601 string form.
 */
package com.quameno.smarttrade.data.paper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.quameno.smarttrade.core.signal.PaperArtifactStore;
import com.quameno.smarttrade.core.signal.PaperRuntimeArtifact;
import com.quameno.smarttrade.core.signal.PaperSignalArtifact;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class LocalPaperArtifactStore implements PaperArtifactStore {

    /**
     * Keys are compared after lowercasing with Locale.ROOT, so orderId, ORDERID and OrderId are
     * all dropped; apart from case the match is exact, so a key such as order_id does not match.
     */
    private static final Set<String> EXECUTION_FIELD_NAMES = Set.of(
            "orderid",
            "exchangeorderid",
            "fill",
            "fillprice",
            "slippage",
            "fee",
            "tradeexecutionid",
            "executionid"
    );

    private final Path signalFile;
    private final Path runtimeFile;
    private final ObjectMapper objectMapper;

    /**
     * Derives both paths from dataRoot: with dataRoot data, signals go to
     * data/paper/signals/paper-signals.ndjson and runtime entries go to
     * data/paper/runtime/paper-runtime.ndjson. No directory is created here; that happens on the
     * first append.
     */
    public LocalPaperArtifactStore(Path dataRoot) {
        this(
                Objects.requireNonNull(dataRoot, "dataRoot must not be null")
                        .resolve("paper")
                        .resolve("signals")
                        .resolve("paper-signals.ndjson"),
                dataRoot
                        .resolve("paper")
                        .resolve("runtime")
                        .resolve("paper-runtime.ndjson"),
                new ObjectMapper()
                        .registerModule(new JavaTimeModule())
                        .findAndRegisterModules()
        );
    }

    public LocalPaperArtifactStore(Path signalFile, Path runtimeFile, ObjectMapper objectMapper) {
        this.signalFile = Objects.requireNonNull(signalFile, "signalFile must not be null");
        this.runtimeFile = Objects.requireNonNull(runtimeFile, "runtimeFile must not be null");
        // copy() gives this store its own mapper, so registering modules and disabling
        // WRITE_DATES_AS_TIMESTAMPS never changes the caller's instance. With that feature off,
        // Instant values are written as ISO-8601 strings instead of numeric timestamps.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null")
                .copy()
                .registerModule(new JavaTimeModule())
                .findAndRegisterModules()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    @Override
    public void saveSignalArtifact(PaperSignalArtifact artifact) {
        // Sanitizing a rebuilt copy before appending keeps stripped keys out of the file while the
        // caller's artifact object is left as it was.
        append(signalFile, sanitized(Objects.requireNonNull(artifact, "artifact must not be null")));
    }

    @Override
    public void saveRuntimeArtifact(PaperRuntimeArtifact artifact) {
        append(runtimeFile, sanitized(Objects.requireNonNull(artifact, "artifact must not be null")));
    }

    @Override
    public List<PaperSignalArtifact> loadSignalArtifacts() {
        return load(signalFile, PaperSignalArtifact.class);
    }

    @Override
    public List<PaperRuntimeArtifact> loadRuntimeArtifacts() {
        return load(runtimeFile, PaperRuntimeArtifact.class);
    }

    public Path signalFile() {
        return signalFile;
    }

    public Path runtimeFile() {
        return runtimeFile;
    }

    /**
     * Copies every field unchanged except metadata, which is replaced by its sanitized form; the
     * runtime overload below does the same.
     */
    private PaperSignalArtifact sanitized(PaperSignalArtifact artifact) {
        return new PaperSignalArtifact(
                artifact.signalId(),
                artifact.strategyId(),
                artifact.symbol(),
                artifact.timeframe(),
                artifact.action(),
                artifact.reason(),
                artifact.reasonCode(),
                artifact.timestamp(),
                artifact.mode(),
                sanitizedMetadata(artifact.metadata()),
                artifact.trace()
        );
    }

    private PaperRuntimeArtifact sanitized(PaperRuntimeArtifact artifact) {
        return new PaperRuntimeArtifact(
                artifact.signalId(),
                artifact.strategyId(),
                artifact.symbol(),
                artifact.action(),
                artifact.mode(),
                artifact.receivedAt(),
                artifact.runtimeStatus(),
                artifact.rejectionReason(),
                sanitizedMetadata(artifact.metadata()),
                artifact.trace()
        );
    }

    /**
     * Null or empty metadata becomes an empty immutable map. Otherwise entries with a null key or
     * an execution field name are dropped and the rest are sorted by key. For example,
     * {"z":1,"fillPrice":2,"a":{"fee":3,"b":4}} becomes {"a":{"b":4},"z":1}.
     */
    private Map<String, Object> sanitizedMetadata(Map<String, Object> metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return Map.of();
        }
        Map<String, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if (entry.getKey() == null || isExecutionField(entry.getKey())) {
                continue;
            }
            sorted.put(entry.getKey(), sanitizedValue(entry.getValue()));
        }
        // The TreeMap fixes the sorted key order, and copying into a LinkedHashMap keeps that
        // order in a plain mutable map.
        return new LinkedHashMap<>(sorted);
    }

    /**
     * Recurses into maps and lists only; any other value is returned as is. Nested map entries are
     * dropped when their key is not a String or is an execution field. Lists keep their length and
     * order, with each element sanitized.
     */
    private Object sanitizedValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> nested = new TreeMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String key) || isExecutionField(key)) {
                    continue;
                }
                nested.put(key, sanitizedValue(entry.getValue()));
            }
            return new LinkedHashMap<>(nested);
        }
        if (value instanceof List<?> list) {
            return list.stream()
                    .map(this::sanitizedValue)
                    .toList();
        }
        return value;
    }

    private boolean isExecutionField(String fieldName) {
        return EXECUTION_FIELD_NAMES.contains(fieldName.toLowerCase(Locale.ROOT));
    }

    /**
     * CREATE with APPEND keeps earlier lines and makes the file on first use. Any IOException,
     * including a failed directory creation, becomes an IllegalStateException that names the file.
     */
    private void append(Path file, Object artifact) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(
                    file,
                    jsonLine(artifact),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to append paper artifact to " + file, exception);
        }
    }

    /**
     * Ends with the platform line separator; the loader's readLine accepts both \n and \r\n, so a
     * file written on either kind of system reads back.
     */
    private String jsonLine(Object artifact) throws JsonProcessingException {
        return objectMapper.writeValueAsString(artifact) + System.lineSeparator();
    }

    /**
     * A missing file means nothing has been saved yet, so it yields an empty list rather than an
     * error. Blank lines are skipped, but one malformed line fails the whole load. Jackson's parse
     * exception is an IOException and is rethrown as IllegalStateException. The result is an
     * unmodifiable list in file order.
     */
    private <T> List<T> load(Path file, Class<T> artifactType) {
        if (!Files.exists(file)) {
            return List.of();
        }
        List<T> artifacts = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                artifacts.add(objectMapper.readValue(line, artifactType));
            }
            return List.copyOf(artifacts);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to load paper artifacts from " + file, exception);
        }
    }
}
