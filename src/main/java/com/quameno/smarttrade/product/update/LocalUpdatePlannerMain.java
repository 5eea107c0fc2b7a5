/*
 * Command-line entry that takes two manifest paths, asks LocalUpdatePlanner for a plan and prints
 * its text to standard output. execute maps outcomes to exit codes: 0 on success, 2 for a wrong
 * argument count or a malformed path, and 3 when a manifest can't be read. run lets a caller pass
 * its own streams and get the code back without the process exiting.
 */
package com.quameno.smarttrade.product.update;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Small CLI for local, read-only update compatibility checks. It does not use
 * network access, credentials or installation actions.
 */
public final class LocalUpdatePlannerMain {
    private static final int SUCCESS = 0;
    private static final int INVALID_USAGE = 2;
    private static final int READ_FAILURE = 3;

    private final LocalUpdatePlanner planner;

    public LocalUpdatePlannerMain() {
        this(new LocalUpdatePlanner());
    }

    LocalUpdatePlannerMain(LocalUpdatePlanner planner) {
        this.planner = planner;
    }

    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);
        // System.exit is called only on failure, so a successful run returns normally from main.
        if (exitCode != SUCCESS) {
            System.exit(exitCode);
        }
    }

    public static int run(String[] args, PrintStream out, PrintStream err) {
        return new LocalUpdatePlannerMain().execute(args, out, err);
    }

    int execute(String[] args, PrintStream out, PrintStream err) {
        if (args.length != 2) {
            err.print(usage());
            return INVALID_USAGE;
        }

        try {
            LocalUpdatePlan plan = planner.plan(Path.of(args[0]), Path.of(args[1]));
            out.print(plan.toText());
            return SUCCESS;
        } catch (InvalidPathException exception) {
            err.println("Invalid manifest path.");
            return INVALID_USAGE;
        } catch (IOException exception) {
            err.println("Unable to read Product Manifest: " + exception.getMessage());
            return READ_FAILURE;
        }
    }

    private String usage() {
        return "Usage: LocalUpdatePlannerMain <currentManifestPath> <targetManifestPath>" + System.lineSeparator();
    }
}
