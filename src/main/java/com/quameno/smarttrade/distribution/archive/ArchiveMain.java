/*
 * Command-line entry point that sends build or extract to ArchiveBuilder or ArchiveExtractor and
 * turns the ArchiveResult into printed text and an exit code.
 */
package com.quameno.smarttrade.distribution.archive;

import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Small CLI wrapper for distribution archive builds and extractions.
 */
public final class ArchiveMain {

    /**
     * Exit codes: 0 when the operation succeeded, 1 when it ran but failed, 2 for bad arguments or
     * an unparsable path.
     */
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int INVALID_USAGE = 2;

    private final ArchiveBuilder builder;
    private final ArchiveExtractor extractor;

    public ArchiveMain() {
        this(new ArchiveBuilder(), new ArchiveExtractor());
    }

    ArchiveMain(ArchiveBuilder builder, ArchiveExtractor extractor) {
        this.builder = builder;
        this.extractor = extractor;
    }

    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);

        // System.exit is called only on failure, so a successful run ends normally.
        if (exitCode != SUCCESS) {
            System.exit(exitCode);
        }
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        return new ArchiveMain().execute(args, out, err);
    }

    int execute(String[] args, PrintStream out, PrintStream err) {
        // The length test runs first, so args[0] is only read when exactly three arguments were
        // given; --help likewise needs three arguments to be seen here.
        if (args.length != 3 || "--help".equals(args[0])) {
            err.print(help());
            return INVALID_USAGE;
        }

        try {
            ArchiveResult result;

            if ("build".equals(args[0])) {
                result = builder.buildZip(Path.of(args[1]), Path.of(args[2]));
            } else if ("extract".equals(args[0])) {
                result = extractor.extractZip(Path.of(args[1]), Path.of(args[2]));
            } else {
                err.print(help());
                return INVALID_USAGE;
            }

            // Successful results go to out, failed ones to err, in the same text format.
            PrintStream stream = result.success() ? out : err;
            stream.print(result.toText());
            return result.success() ? SUCCESS : FAILED;

        } catch (InvalidPathException exception) {
            // Path.of throws InvalidPathException for a string the file system cannot parse; that
            // counts as a usage error.
            err.println("Invalid archive path.");
            return INVALID_USAGE;
        }
    }

    private String help() {
        return "Usage: ArchiveMain build <distributionRoot> <archivePath>"
                + System.lineSeparator()
                + "   or: ArchiveMain extract <archivePath> <outputDirectory>"
                + System.lineSeparator();
    }
}
