/*
 * Routes one command line to the handler that owns it and returns a CliResult of exit code, stdout
 * and stderr. Pipeline subcommands and the operational dashboard are matched first by fixed
 * tokens, and a leading "stb" is dropped before they are delegated. The lab, paper, GUI and
 * readiness commands are then each asked whether they match. Any other input goes through the
 * parser: version and help are answered locally, and otherwise a named command is looked up and
 * its path and query are sent to Platform Access over HTTP, with the presenter formatting the
 * response. Failures become exit codes: 2 for usage, 3 for an unreachable server and 1 for an
 * interrupt.
 */
package com.quameno.smarttrade.external.cli;

import com.quameno.smarttrade.external.cli.commands.DatasetInventoryCliCommand;
import com.quameno.smarttrade.external.cli.commands.EvidenceHealthCliCommand;
import com.quameno.smarttrade.external.cli.commands.OperatorReportCliCommand;
import com.quameno.smarttrade.lab.authoring.ConsumerReadinessCommand;
import com.quameno.smarttrade.lab.authoring.LabAuthoringCommand;
import com.quameno.smarttrade.lab.authoring.LabCoreRuntimeCommand;
import com.quameno.smarttrade.lab.authoring.LabOperationalCommand;
import com.quameno.smarttrade.lab.authoring.LocalGuiCommand;
import com.quameno.smarttrade.lab.authoring.PaperOperatingSessionCommand;
import com.quameno.smarttrade.lab.authoring.PaperRuntimeCommand;
import com.quameno.smarttrade.lab.authoring.SystemReadinessCommand;
import com.quameno.smarttrade.operational.dashboard.OperationalDashboardCommand;
import com.quameno.smarttrade.operational.dashboard.OperationalDashboardResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineInspectResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineInspector;
import com.quameno.smarttrade.pipeline.OperationalPipelineListCommand;
import com.quameno.smarttrade.pipeline.OperationalPipelineListResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineRunner;
import com.quameno.smarttrade.pipeline.OperationalPipelineRunnerResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineStatusCommand;
import com.quameno.smarttrade.pipeline.OperationalPipelineStatusResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineValidationResult;
import com.quameno.smarttrade.pipeline.OperationalPipelineValidator;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds only collaborators assigned once in the constructor, so each run call depends only on its
 * arguments and on what those collaborators do.
 */
public final class CliMain {

    private final CliCommandParser parser;
    private final PlatformAccessHttpClient httpClient;
    private final CliPresenter presenter;
    /**
     * HTTP-backed commands keyed by CliCommand.name(); run looks them up with the parsed request's
     * command word, and a missing key is reported as an unknown command.
     */
    private final Map<String, CliCommand> commands;
    private final OperationalPipelineRunner operationalPipelineRunner;
    private final OperationalPipelineInspector operationalPipelineInspector;
    private final OperationalPipelineStatusCommand operationalPipelineStatusCommand;
    private final OperationalPipelineListCommand operationalPipelineListCommand;
    private final OperationalPipelineValidator operationalPipelineValidator;
    private final OperationalDashboardCommand operationalDashboardCommand;
    /**
     * The lab, paper, GUI and readiness handlers below are always built inside the constructor, so
     * no constructor can replace them.
     */
    private final LabAuthoringCommand labAuthoringCommand;
    private final LabOperationalCommand labOperationalCommand;
    private final LabCoreRuntimeCommand labCoreRuntimeCommand;
    private final PaperRuntimeCommand paperRuntimeCommand;
    private final PaperOperatingSessionCommand paperOperatingSessionCommand;
    private final LocalGuiCommand localGuiCommand;
    private final ConsumerReadinessCommand consumerReadinessCommand;
    private final SystemReadinessCommand systemReadinessCommand;

    /**
     * Wires the production collaborators, including the three HTTP commands from defaultCommands,
     * into the full constructor.
     */
    public CliMain() {
        this(
                new CliCommandParser(),
                new PlatformAccessHttpClient(),
                new CliPresenter(),
                defaultCommands(),
                new OperationalPipelineRunner(),
                new OperationalPipelineInspector(),
                new OperationalPipelineStatusCommand(),
                new OperationalPipelineListCommand(),
                new OperationalPipelineValidator(),
                new OperationalDashboardCommand()
        );
    }

    /**
     * The package-private constructors form a chain: each one takes one more collaborator and
     * fills the rest with new default instances, all ending at the ten-argument form.
     */
    CliMain(
            CliCommandParser parser,
            PlatformAccessHttpClient httpClient,
            CliPresenter presenter,
            Map<String, CliCommand> commands,
            OperationalPipelineRunner operationalPipelineRunner,
            OperationalPipelineInspector operationalPipelineInspector
    ) {
        this(parser, httpClient, presenter, commands, operationalPipelineRunner, operationalPipelineInspector, new OperationalPipelineStatusCommand());
    }

    CliMain(
            CliCommandParser parser,
            PlatformAccessHttpClient httpClient,
            CliPresenter presenter,
            Map<String, CliCommand> commands,
            OperationalPipelineRunner operationalPipelineRunner,
            OperationalPipelineInspector operationalPipelineInspector,
            OperationalPipelineStatusCommand operationalPipelineStatusCommand
    ) {
        this(parser, httpClient, presenter, commands, operationalPipelineRunner, operationalPipelineInspector, operationalPipelineStatusCommand, new OperationalPipelineListCommand());
    }

    CliMain(
            CliCommandParser parser,
            PlatformAccessHttpClient httpClient,
            CliPresenter presenter,
            Map<String, CliCommand> commands,
            OperationalPipelineRunner operationalPipelineRunner,
            OperationalPipelineInspector operationalPipelineInspector,
            OperationalPipelineStatusCommand operationalPipelineStatusCommand,
            OperationalPipelineListCommand operationalPipelineListCommand
    ) {
        this(parser, httpClient, presenter, commands, operationalPipelineRunner, operationalPipelineInspector, operationalPipelineStatusCommand, operationalPipelineListCommand, new OperationalPipelineValidator());
    }

    CliMain(
            CliCommandParser parser,
            PlatformAccessHttpClient httpClient,
            CliPresenter presenter,
            Map<String, CliCommand> commands,
            OperationalPipelineRunner operationalPipelineRunner,
            OperationalPipelineInspector operationalPipelineInspector,
            OperationalPipelineStatusCommand operationalPipelineStatusCommand,
            OperationalPipelineListCommand operationalPipelineListCommand,
            OperationalPipelineValidator operationalPipelineValidator
    ) {
        this(parser, httpClient, presenter, commands, operationalPipelineRunner, operationalPipelineInspector, operationalPipelineStatusCommand, operationalPipelineListCommand, operationalPipelineValidator, new OperationalDashboardCommand());
    }

    /**
     * Stores the injected collaborators as given and creates the eight lab-side handlers fresh for
     * every instance.
     */
    CliMain(
            CliCommandParser parser,
            PlatformAccessHttpClient httpClient,
            CliPresenter presenter,
            Map<String, CliCommand> commands,
            OperationalPipelineRunner operationalPipelineRunner,
            OperationalPipelineInspector operationalPipelineInspector,
            OperationalPipelineStatusCommand operationalPipelineStatusCommand,
            OperationalPipelineListCommand operationalPipelineListCommand,
            OperationalPipelineValidator operationalPipelineValidator,
            OperationalDashboardCommand operationalDashboardCommand
    ) {
        this.parser = parser;
        this.httpClient = httpClient;
        this.presenter = presenter;
        this.commands = commands;
        this.operationalPipelineRunner = operationalPipelineRunner;
        this.operationalPipelineInspector = operationalPipelineInspector;
        this.operationalPipelineStatusCommand = operationalPipelineStatusCommand;
        this.operationalPipelineListCommand = operationalPipelineListCommand;
        this.operationalPipelineValidator = operationalPipelineValidator;
        this.operationalDashboardCommand = operationalDashboardCommand;
        this.labAuthoringCommand = new LabAuthoringCommand();
        this.labOperationalCommand = new LabOperationalCommand();
        this.labCoreRuntimeCommand = new LabCoreRuntimeCommand();
        this.paperRuntimeCommand = new PaperRuntimeCommand();
        this.paperOperatingSessionCommand = new PaperOperatingSessionCommand();
        this.localGuiCommand = new LocalGuiCommand();
        this.consumerReadinessCommand = new ConsumerReadinessCommand();
        this.systemReadinessCommand = new SystemReadinessCommand();
    }

    /**
     * System.exit is called only for a nonzero code, so a successful run lets main return normally
     * and the JVM ends with status 0.
     */
    public static void main(String[] args) {
        int exitCode = run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Builds a new CliMain for every call. Blank or whitespace-only output is not printed, and
     * print adds no newline, so line endings must come from the result text itself, as
     * invalidUsage and unavailable do.
     */
    public static int run(String[] args, PrintStream out, PrintStream err) {
        CliResult result = new CliMain().run(args);
        if (!result.stdout().isBlank()) {
            out.print(result.stdout());
        }
        if (!result.stderr().isBlank()) {
            err.print(result.stderr());
        }
        return result.exitCode();
    }

    /**
     * The checks run in a fixed order and the first match wins. A lab command whose matches() also
     * accepted "pipeline run" or "operational dashboard" would never be reached, because those
     * token pairs are claimed earlier.
     */
    public CliResult run(String[] args) {
        try {
            if (isPipelineRun(args)) {
                // The argument normalizers do not check for null; they are only reached after
                // isPipelineCommand or isOperationalDashboard has returned true, which rules null
                // out. For example, ["stb","pipeline","run","x"] is passed on as
                // ["pipeline","run","x"].
                OperationalPipelineRunnerResult result = operationalPipelineRunner.run(normalizePipelineArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            if (isPipelineInspect(args)) {
                OperationalPipelineInspectResult result = operationalPipelineInspector.inspect(normalizePipelineArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            if (isPipelineStatus(args)) {
                OperationalPipelineStatusResult result = operationalPipelineStatusCommand.status(normalizePipelineArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            if (isPipelineList(args)) {
                OperationalPipelineListResult result = operationalPipelineListCommand.list(normalizePipelineArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            if (isPipelineValidate(args)) {
                OperationalPipelineValidationResult result = operationalPipelineValidator.validate(normalizePipelineArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            if (isOperationalDashboard(args)) {
                OperationalDashboardResult result = operationalDashboardCommand.dashboard(normalizeOperationalArgs(args));
                return new CliResult(result.exitCode(), result.stdout(), result.stderr());
            }
            // Unlike the pipeline and dashboard branches, these handlers receive the raw
            // arguments, including any leading "stb".
            if (labAuthoringCommand.matches(args)) {
                return labAuthoringCommand.run(args);
            }
            if (labOperationalCommand.matches(args)) {
                return labOperationalCommand.run(args);
            }
            if (labCoreRuntimeCommand.matches(args)) {
                return labCoreRuntimeCommand.run(args);
            }
            if (paperRuntimeCommand.matches(args)) {
                return paperRuntimeCommand.run(args);
            }
            if (paperOperatingSessionCommand.matches(args)) {
                return paperOperatingSessionCommand.run(args);
            }
            if (localGuiCommand.matches(args)) {
                return localGuiCommand.run(args);
            }
            if (consumerReadinessCommand.matches(args)) {
                return consumerReadinessCommand.run(args);
            }
            if (systemReadinessCommand.matches(args)) {
                return systemReadinessCommand.run(args);
            }
            // Everything not claimed above reaches the generic parser; a CliUsageException thrown
            // here ends in the usage branch with exit code 2.
            CliCommandRequest request = parser.parse(args);
            // Version is checked before help, so a request that asks for both gets the version
            // text.
            if (request.version()) {
                return new CliResult(0, presenter.version(), "");
            }
            if (request.help()) {
                return new CliResult(0, presenter.help(), "");
            }
            CliCommand command = commands.get(request.command());
            if (command == null) {
                return invalidUsage("Unknown command: " + request.command());
            }
            // The request's base URL, the command's fixed path and the query parameters the
            // command builds from the request make up the GET call, and a connection failure
            // surfaces as an IOException caught below.
            CliHttpResponse response = httpClient.get(
                    request.baseUrl(),
                    command.path(),
                    command.queryParams(request)
            );
            return presenter.present(request, response);
        } catch (CliUsageException | IllegalArgumentException exception) {
            return invalidUsage(exception.getMessage());
        } catch (ConnectException exception) {
            return unavailable(args);
        } catch (IOException exception) {
            return unavailable(args);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so code further up the stack can still see it; the run ends with exit code 1.
            Thread.currentThread().interrupt();
            return new CliResult(1, "", "CLI interrupted while calling Platform Access.");
        }
    }

    private boolean isPipelineRun(String[] args) {
        return isPipelineCommand(args, "run");
    }

    private boolean isPipelineInspect(String[] args) {
        return isPipelineCommand(args, "inspect");
    }

    private boolean isPipelineStatus(String[] args) {
        return isPipelineCommand(args, "status");
    }

    private boolean isPipelineList(String[] args) {
        return isPipelineCommand(args, "list");
    }

    private boolean isPipelineValidate(String[] args) {
        return isPipelineCommand(args, "validate");
    }

    /**
     * At least two tokens must follow the optional "stb". For example, ["operational","dashboard"]
     * has length 2 > 1 and matches, while ["stb","operational"] has length 2, which is not > 2, so
     * it does not.
     */
    private boolean isOperationalDashboard(String[] args) {
        if (args == null) {
            return false;
        }
        // An optional leading "stb" token is skipped.
        int index = args.length > 0 && "stb".equals(args[0]) ? 1 : 0;
        if (args.length > index + 1
                && "operational".equals(args[index])
                && "dashboard".equals(args[index + 1])) {
            return true;
        }
        return false;
    }

    /**
     * Shared test for the five pipeline subcommands: the word "pipeline" must be followed directly
     * by the given subcommand. Extra tokens after them are allowed and are passed on to the
     * handler.
     */
    private boolean isPipelineCommand(String[] args, String subcommand) {
        if (args == null) {
            return false;
        }
        // An optional leading "stb" token is skipped.
        int index = args.length > 0 && "stb".equals(args[0]) ? 1 : 0;
        if (args.length > index + 1
                && "pipeline".equals(args[index])
                && subcommand.equals(args[index + 1])) {
            return true;
        }
        return false;
    }

    /**
     * Only one "stb" at position 0 is removed, giving a copy without it. Otherwise the same array
     * object is returned, so callers must not assume they received a copy.
     */
    private String[] normalizePipelineArgs(String[] args) {
        if (args.length > 0 && "stb".equals(args[0])) {
            return Arrays.copyOfRange(args, 1, args.length);
        }
        return args;
    }

    /**
     * Same stripping rule as normalizePipelineArgs, used only for the dashboard branch.
     */
    private String[] normalizeOperationalArgs(String[] args) {
        if (args.length > 0 && "stb".equals(args[0])) {
            return Arrays.copyOfRange(args, 1, args.length);
        }
        return args;
    }

    /**
     * Usage errors always use exit code 2 and put the message on stderr, ending with the platform
     * line separator.
     */
    private CliResult invalidUsage(String message) {
        return new CliResult(2, "", message + System.lineSeparator());
    }

    /**
     * Parses the arguments again only to name the base URL in the message. If they cannot be
     * parsed, for example because a pipeline or lab argument list does not fit the generic parser,
     * the fixed local address is reported instead. The exit code is always 3.
     */
    private CliResult unavailable(String[] args) {
        String baseUrl;
        try {
            baseUrl = parser.parse(args).baseUrl().toString();
        } catch (RuntimeException exception) {
            baseUrl = "http://127.0.0.1:8080";
        }
        return new CliResult(3, "", "Unable to connect to Platform Access at " + baseUrl + System.lineSeparator());
    }

    /**
     * toUnmodifiableMap throws IllegalStateException when two commands report the same name, so a
     * duplicate would make the no-argument constructor fail.
     */
    private static Map<String, CliCommand> defaultCommands() {
        return List.of(
                        new OperatorReportCliCommand(),
                        new EvidenceHealthCliCommand(),
                        new DatasetInventoryCliCommand()
                ).stream()
                .collect(Collectors.toUnmodifiableMap(CliCommand::name, Function.identity()));
    }
}
