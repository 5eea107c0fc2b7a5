/*
 * Handles the local-only "gui shell" and "gui export" command-line commands, which both do the
 * same thing. The arguments may start with an optional "stb" token, and options are given as --key
 * value or --key=value. The service generates files under a data root and an output directory. The
 * command then prints key=value lines read from the returned state. Exit codes are 0 on success, 2
 * for usage mistakes and 1 for I/O or argument failures, and all text goes into the returned
 * CliResult rather than to a stream.
 */
package com.quameno.smarttrade.lab.authoring;

import com.quameno.smarttrade.external.cli.CliResult;
import com.quameno.smarttrade.gui.LocalGuiShellService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small local-only GUI shell command surface.
 */
public final class LocalGuiCommand {
    /**
     * Every run shares this one service instance; the package-private constructor lets
     * same-package code supply its own.
     */
    private final LocalGuiShellService shellService;

    public LocalGuiCommand() {
        this(new LocalGuiShellService());
    }

    LocalGuiCommand(LocalGuiShellService shellService) {
        this.shellService = shellService;
    }

    /**
     * Normalizing first means both "gui ..." and "stb gui ..." are claimed, while null or empty
     * arguments are not.
     */
    public boolean matches(String[] args) {
        String[] values = normalize(args);
        return values.length > 0 && "gui".equals(values[0]);
    }

    public CliResult run(String[] args) {
        try {
            String[] values = normalize(args);
            // A bare "gui" with no subcommand is a usage error with exit code 2, not an exception.
            if (values.length < 2) {
                return invalid("Expected gui subcommand: shell or export");
            }
            return switch (values[1]) {
                case "shell", "export" -> shell(values);
                default -> invalid("Unknown gui subcommand: " + values[1]);
            };
        } catch (UsageProblem exception) {
            return invalid(exception.getMessage());
        } catch (IOException | IllegalArgumentException exception) {
            return new CliResult(1, "", exception.getMessage() + System.lineSeparator());
        }
    }

    private CliResult shell(String[] args) throws IOException {
        Options options = Options.parse(args, 2);
        // Defaults are resolved against the working directory: no options gives root "data" and
        // output "data/gui/local", while --root /tmp/x alone gives output /tmp/x/gui/local.
        Path root = options.has("root") ? options.path("root") : Path.of("data");
        Path output = options.has("output") ? options.path("output") : root.resolve("gui/local");
        LocalGuiShellService.LocalGuiShellResult result = shellService.generate(root, output);
        StringBuilder stdout = new StringBuilder();
        stdout.append("gui.shell.status=READY").append(System.lineSeparator());
        // Jackson's path() never returns null, so a missing field prints as an empty string, and
        // each asBoolean default is what appears when a flag is absent or not convertible.
        stdout.append("guiShellVersion=").append(result.state().path("guiShellVersion").asText()).append(System.lineSeparator());
        stdout.append("localMode=").append(result.state().path("localMode").asBoolean(true)).append(System.lineSeparator());
        stdout.append("indexPath=").append(result.indexPath()).append(System.lineSeparator());
        stdout.append("statePath=").append(result.statePath()).append(System.lineSeparator());
        stdout.append("readmePath=").append(result.readmePath()).append(System.lineSeparator());
        stdout.append("sessionPresent=").append(result.state().path("session").path("present").asBoolean(false)).append(System.lineSeparator());
        stdout.append("paper=").append(result.state().path("safety").path("paper").asBoolean(true)).append(System.lineSeparator());
        stdout.append("simulated=").append(result.state().path("safety").path("simulated").asBoolean(true)).append(System.lineSeparator());
        stdout.append("live=").append(result.state().path("safety").path("live").asBoolean(false)).append(System.lineSeparator());
        stdout.append("orderSent=").append(result.state().path("safety").path("orderSent").asBoolean(false)).append(System.lineSeparator());
        stdout.append("exchangeAdapterInvoked=").append(result.state().path("safety").path("exchangeAdapterInvoked").asBoolean(false)).append(System.lineSeparator());
        stdout.append("humanReviewRequired=").append(result.state().path("safety").path("humanReviewRequired").asBoolean(true)).append(System.lineSeparator());
        return new CliResult(0, stdout.toString(), "");
    }

    /**
     * A null array becomes an empty one, and only a single leading "stb" is removed, so "stb stb
     * gui" would not match.
     */
    private String[] normalize(String[] args) {
        String[] values = args == null ? new String[0] : args;
        if (values.length > 0 && "stb".equals(values[0])) {
            return Arrays.copyOfRange(values, 1, values.length);
        }
        return values;
    }

    /**
     * Exit code 2 marks usage errors, and the message always ends with a line separator.
     */
    private CliResult invalid(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Unchecked, so Options can abort parsing from deep inside and run turns it into exit code 2.
     */
    private static final class UsageProblem extends RuntimeException {
        private UsageProblem(String message) {
            super(message);
        }
    }

    private static final class Options {
        private final Map<String, List<String>> values;

        private Options(Map<String, List<String>> values) {
            this.values = values;
        }

        /**
         * startIndex 2 skips the command and subcommand. For example, ["--root", "d"] and
         * ["--root=d"] both store root to [d]. A bare token such as "d" is rejected, since
         * positional arguments are never accepted.
         */
        static Options parse(String[] args, int startIndex) {
            Map<String, List<String>> values = new LinkedHashMap<>();
            for (int index = startIndex; index < args.length; index++) {
                String arg = args[index];
                if (!arg.startsWith("--")) {
                    throw new UsageProblem("Unexpected positional argument: " + arg);
                }
                int equals = arg.indexOf('=');
                String key;
                String value;
                // Requiring the '=' after index 2 keeps "--=x" out of this branch, so it is
                // treated as key "=x" expecting a separate value.
                if (equals > 2) {
                    key = arg.substring(2, equals);
                    value = arg.substring(equals + 1);
                } else {
                    key = arg.substring(2);
                    // A following token starting with "--" is never consumed as a value, so
                    // "--root --output o" fails on root.
                    if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                        throw new UsageProblem("Missing value for --" + key);
                    }
                    index++;
                    value = args[index];
                }
                // Repeats are collected rather than overwritten, so single() can reject a key
                // given twice.
                values.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
            }
            return new Options(values);
        }

        boolean has(String key) {
            return values.containsKey(key);
        }

        /**
         * Returns the only value for the key, throwing a usage error when it is absent or
         * repeated.
         */
        String single(String key) {
            List<String> all = values.get(key);
            if (all == null || all.isEmpty()) {
                throw new UsageProblem("Missing required option: --" + key);
            }
            if (all.size() > 1) {
                throw new UsageProblem("Option --" + key + " can be provided only once");
            }
            return all.get(0);
        }

        Path path(String key) {
            return Path.of(single(key));
        }
    }
}
