/*
 * Starts the interactive trading agent on the console. A leading clean_data argument runs the data
 * cleanup command instead. Otherwise the configuration is loaded or created through the shared
 * Scanner and must pass a pre-live review before the engine, runtime, event logger and account
 * service are wired into the CLI controller. The review runs only when either simulation flag is
 * off; it stops startup on blocking items and may demand a typed confirmation.
 */
package com.quameno.smarttrade.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ConfigLoader;
import com.quameno.smarttrade.readiness.StrategyPreLiveReview;
import com.quameno.smarttrade.readiness.StrategyPreLiveReviewRenderer;
import com.quameno.smarttrade.readiness.StrategyPreLiveReviewService;
import com.quameno.smarttrade.readiness.TradingRiskAcknowledgementService;
import com.quameno.smarttrade.storage.CleanDataCommand;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Scanner;

public class SmartTradeApplication {
    public static void main(String[] args) {
        ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();
        ConfigLoader configLoader = new ConfigLoader(objectMapper);
        ConsoleView consoleView = new ConsoleView();

        // One Scanner on System.in serves cleanup, config loading, the risk confirmation and the
        // CLI loop. Closing it at the end of the try closes standard input.
        try (Scanner scanner = new Scanner(System.in)) {
            if (args.length > 0 && "clean_data".equals(args[0])) {
                int exitCode = CleanDataCommand.run(args, scanner);
                if (exitCode != 0) {
                    System.exit(exitCode);
                }
                return;
            }

            AgentConfig config = configLoader.loadOrCreate(scanner);
            // A false result means the review blocked startup or the user declined, so main
            // returns before the engine is built.
            if (!runPreLiveStrategyReviewIfNeeded(config, scanner, System.out)) {
                return;
            }
            Engine engine = Engine.createDefault(config);

            AgentRuntime runtime = new AgentRuntime(engine);
            EventLogger eventLogger = new EventLogger(200);
            engine.attachEventLogger(eventLogger);
            AccountService accountService = new AccountService(runtime);

            CLIController controller = new CLIController(runtime, consoleView, eventLogger, accountService);
            controller.run(scanner);
        } catch (Exception exception) {
            consoleView.printError(exception.getMessage());
        }
    }

    static boolean runPreLiveStrategyReviewIfNeeded(AgentConfig config, Scanner scanner, PrintStream out) {
        return runPreLiveStrategyReviewIfNeeded(
                config,
                scanner,
                out,
                new StrategyPreLiveReviewService(),
                new StrategyPreLiveReviewRenderer(),
                new TradingRiskAcknowledgementService()
        );
    }

    /**
     * Returns true when startup may continue. The services are parameters so callers can pass
     * their own instances; the three-argument overload passes fresh defaults.
     */
    static boolean runPreLiveStrategyReviewIfNeeded(
            AgentConfig config,
            Scanner scanner,
            PrintStream out,
            StrategyPreLiveReviewService reviewService,
            StrategyPreLiveReviewRenderer renderer,
            TradingRiskAcknowledgementService acknowledgementService
    ) {
        if (!requiresLivePreflight(config)) {
            return true;
        }
        StrategyPreLiveReview review = reviewService.review(config);
        out.print(renderer.render(review));
        if (review.hasBlockingItems()) {
            out.println("Startup live cancelado: revisão pré-live possui bloqueios obrigatórios.");
            return false;
        }
        // Blocking items are checked first, so confirmation is never asked for when startup is
        // already refused.
        if (review.requiresAcknowledgement()) {
            TradingRiskAcknowledgementService.Result acknowledgement = acknowledgementService.requestAcknowledgement(
                    review,
                    message -> confirmInTerminal(message, scanner, out)
            );
            if (!acknowledgement.allowed()) {
                out.println("Startup live cancelado: usuário não confirmou o risco conscientemente.");
                return false;
            }
            out.println("Risco confirmado conscientemente; seguindo para readiness live legado.");
        }
        return true;
    }

    private static boolean requiresLivePreflight(AgentConfig config) {
        // A null config skips the review. Otherwise either flag being false triggers it, so
        // simulation mode on with execution simulation off still counts as live.
        return config != null && (!config.isSimulationMode() || !config.isExecutionSimulationMode());
    }

    /**
     * End of input counts as a refusal. The answer is trimmed and lowercased, so " SIM " is
     * accepted while "yes" or "n" is refused.
     */
    private static boolean confirmInTerminal(String message, Scanner scanner, PrintStream out) {
        out.println(message);
        out.print(" ");
        if (!scanner.hasNextLine()) {
            out.println();
            return false;
        }
        String answer = scanner.nextLine().trim().toLowerCase(Locale.ROOT);
        return "s".equals(answer) || "sim".equals(answer);
    }
}
