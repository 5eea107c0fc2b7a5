/*
 * Command-line entry that sends export or import to the matching class and prints the result text
 * to standard output. It maps the result to an exit code: 0 when READY, 2 for bad arguments or
 * paths, and 3 for any other result.
 */
package com.quameno.smarttrade.datapack;

import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

public final class DataPackMain {

    private static final int SUCCESS = 0;
    private static final int INVALID_USAGE = 2;
    private static final int FAILED = 3;

    private final DataPackExporter exporter;
    private final DataPackImporter importer;

    public DataPackMain() {
        this(new DataPackExporter(), new DataPackImporter());
    }

    /**
     * Package-private, so code in the same package can supply its own exporter and importer. run
     * always uses the defaults.
     */
    DataPackMain(DataPackExporter exporter, DataPackImporter importer) {
        this.exporter = exporter;
        this.importer = importer;
    }

    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);
        // On success main returns normally instead of calling System.exit.
        if (exitCode != SUCCESS) {
            System.exit(exitCode);
        }
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        return new DataPackMain().execute(args, out, err);
    }

    int execute(String[] args, PrintStream out, PrintStream err) {
        if (args.length < 2) {
            err.print(usage());
            return INVALID_USAGE;
        }

        try {
            DataPackResult result;
            // Argument counts are exact: export with an extra argument, or import with two paths,
            // falls through to the usage message.
            if ("export".equals(args[0]) && args.length == 3) {
                result = exporter.export(Path.of(args[1]), Path.of(args[2]));
            } else if ("import".equals(args[0]) && args.length == 2) {
                result = importer.importDataPack(Path.of(args[1]));
            } else {
                err.print(usage());
                return INVALID_USAGE;
            }
            out.print(result.toText());
            return result.ready() ? SUCCESS : FAILED;
        } catch (InvalidPathException exception) {
            err.println("Invalid Data Pack path.");
            return INVALID_USAGE;
        }
    }

    private String usage() {
        return "Usage: DataPackMain export <knowledgeManifestPath> <outputRoot>" + System.lineSeparator()
                + "   or: DataPackMain import <dataPackRoot>" + System.lineSeparator();
    }
}
