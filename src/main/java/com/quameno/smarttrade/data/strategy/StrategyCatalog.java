/*
 * Finds strategy descriptor files in one directory and loads each one through a
 * StrategyDescriptorLoader, which parses the file, checks it against the schema and binds it. list
 * does the disk scan. listByStatus and findById filter its result, so every query rescans and
 * reloads the whole directory and sees files added or edited since the last call. A single
 * descriptor that fails to load makes the whole query fail.
 */
package com.quameno.smarttrade.data.strategy;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class StrategyCatalog {

    private final Path strategiesDirectory;
    private final StrategyDescriptorLoader loader;

    public StrategyCatalog(Path strategiesDirectory) {
        this(strategiesDirectory, new StrategyDescriptorLoader());
    }

    /**
     * Builds a loader with a fresh ObjectMapper, so the caller only has to name the schema file.
     */
    public StrategyCatalog(Path strategiesDirectory, Path schemaPath) {
        this(strategiesDirectory, new StrategyDescriptorLoader(new ObjectMapper(), schemaPath));
    }

    public StrategyCatalog(Path strategiesDirectory, StrategyDescriptorLoader loader) {
        this.strategiesDirectory = Objects.requireNonNull(strategiesDirectory, "strategiesDirectory must not be null");
        this.loader = Objects.requireNonNull(loader, "loader must not be null");
    }

    public List<StrategyDescriptor> list() throws IOException {
        // An absent directory, or a path that is a plain file, gives an empty list rather than an
        // error.
        if (!Files.isDirectory(strategiesDirectory)) {
            return List.of();
        }

        List<Path> descriptorPaths = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(strategiesDirectory, "*.strategy.json")) {
            for (Path path : stream) {
                // Skips directories whose names happen to match the glob.
                if (Files.isRegularFile(path)) {
                    descriptorPaths.add(path);
                }
            }
        }

        // A directory stream gives no defined order, so sorting by file name makes results
        // repeatable: a.strategy.json always comes before b.strategy.json.
        descriptorPaths.sort(Comparator.comparing(path -> path.getFileName().toString()));

        List<StrategyDescriptor> descriptors = new ArrayList<>();
        for (Path descriptorPath : descriptorPaths) {
            // A load failure stops the loop and propagates, whether it is an IOException or the
            // validator's IllegalArgumentException, so no partial list is ever returned.
            descriptors.add(loader.load(descriptorPath));
        }
        return List.copyOf(descriptors);
    }

    public List<StrategyDescriptor> listByStatus(StrategyStatus status) throws IOException {
        Objects.requireNonNull(status, "status must not be null");
        return list().stream()
                .filter(descriptor -> descriptor.status() == status)
                .toList();
    }

    /**
     * A null or blank id returns empty without reading the directory. If two files share an id,
     * the one whose file name sorts first wins.
     */
    public Optional<StrategyDescriptor> findById(String id) throws IOException {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        return list().stream()
                .filter(descriptor -> id.equals(descriptor.id()))
                .findFirst();
    }
}
