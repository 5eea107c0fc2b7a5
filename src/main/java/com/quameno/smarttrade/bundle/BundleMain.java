/*
 * Entry point of stb-bundle. It parses the arguments and dispatches to version, help, status or
 * doctor. The output text and an exit code go into a BundleResult. The static run writes that
 * result to the given streams and returns the code, so callers can capture output without exiting.
 * Usage errors give exit code 2 with the message on stderr. Failing doctor checks give exit code
 * 3, with the full report still on stdout.
 */
package com.quameno.smarttrade.bundle;

import java.io.PrintStream;
import java.util.List;

public final class BundleMain {

    private final BundleCommandParser parser;
    private final BundleEnvironment environment;
    private final BundlePresenter presenter;

    public BundleMain() {
        this(new BundleCommandParser(), new BundleEnvironment(), new BundlePresenter());
    }

    /**
     * Lets the collaborators be replaced; none are null-checked here.
     */
    BundleMain(BundleCommandParser parser, BundleEnvironment environment, BundlePresenter presenter) {
        this.parser = parser;
        this.environment = environment;
        this.presenter = presenter;
    }

    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);
        // System.exit is called only for non-zero codes, so success returns normally.
        if (exitCode != BundleExitCodes.SUCCESS) {
            System.exit(exitCode);
        }
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        // Each call builds a new BundleMain with the default collaborators, so this path always
        // probes the real environment.
        BundleResult result = new BundleMain().run(args);
        // Blank output is skipped, so an empty stream gets no write at all.
        if (!result.stdout().isBlank()) {
            out.print(result.stdout());
        }
        if (!result.stderr().isBlank()) {
            err.print(result.stderr());
        }
        return result.exitCode();
    }

    public BundleResult run(String[] args) {
        try {
            BundleCommandRequest request = parser.parse(args);
            // Version takes precedence over help, so "--help --version" prints the version.
            if (request.version()) {
                return new BundleResult(BundleExitCodes.SUCCESS, presenter.version(), "");
            }
            if (request.help()) {
                return new BundleResult(BundleExitCodes.SUCCESS, presenter.help(), "");
            }
            if ("status".equals(request.command())) {
                return new BundleResult(BundleExitCodes.SUCCESS, presenter.status(), "");
            }
            if ("doctor".equals(request.command())) {
                List<BundleCheck> checks = environment.doctor(request.baseUrl());
                boolean passed = checks.stream().allMatch(BundleCheck::passed);
                int exitCode = passed ? BundleExitCodes.SUCCESS : BundleExitCodes.RESOURCE_UNAVAILABLE;
                return new BundleResult(exitCode, presenter.doctor(checks), "");
            }
            return invalidUsage("Unknown command: " + request.command());
        } catch (BundleUsageException | IllegalArgumentException exception) {
            return invalidUsage(exception.getMessage());
        }
    }

    private BundleResult invalidUsage(String message) {
        // The message goes to stderr followed by the platform line separator; stdout stays empty.
        return new BundleResult(BundleExitCodes.INVALID_USAGE, "", message + System.lineSeparator());
    }
}
