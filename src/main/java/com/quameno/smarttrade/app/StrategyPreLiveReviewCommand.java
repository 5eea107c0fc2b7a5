/*
 * Prints a strategy pre-live review from the command line and reports the outcome through the exit
 * code: 0 when nothing blocks, 2 when the review has blocking items, and 1 when any step throws. A
 * strategy catalog is built from the strategies directory and descriptor schema, then combined
 * with the replay approval file into a runtime readiness service. That service goes, with a
 * selection resolver, into the review service, and the rendered review is written to standard
 * output.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.core.strategy.StrategyRuntimeReadinessService;
import com.quameno.smarttrade.core.strategy.StrategySelectionResolver;
import com.quameno.smarttrade.data.strategy.StrategyCatalog;
import com.quameno.smarttrade.lab.gate.ReplayApprovalStatusLoader;
import com.quameno.smarttrade.readiness.StrategyPreLiveReview;
import com.quameno.smarttrade.readiness.StrategyPreLiveReviewRenderer;
import com.quameno.smarttrade.readiness.StrategyPreLiveReviewService;

import java.io.PrintStream;
import java.nio.file.Path;

public class StrategyPreLiveReviewCommand {
    /**
     * These are relative defaults, resolved against the working directory; each can be replaced by
     * a --key=value argument.
     */
    private static final Path DEFAULT_STRATEGIES_DIR = Path.of("data/strategies");
    private static final Path DEFAULT_SCHEMA = Path.of("data/schemas/strategy-descriptor.schema.json");
    private static final Path DEFAULT_REPLAY_APPROVAL = Path.of("data/reports/replay-approval-latest.json");

    public static void main(String[] args) {
        int exitCode = new StrategyPreLiveReviewCommand().run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    int run(String[] args, PrintStream out, PrintStream err) {
        try {
            CommandOptions options = CommandOptions.parse(args);
            StrategyRuntimeReadinessService runtimeReadinessService = new StrategyRuntimeReadinessService(
                    new StrategyCatalog(options.strategiesDir(), options.schemaPath()),
                    new ReplayApprovalStatusLoader(),
                    options.replayApprovalPath()
            );
            StrategyPreLiveReviewService reviewService = new StrategyPreLiveReviewService(
                    new StrategySelectionResolver(),
                    runtimeReadinessService
            );
            // The no-argument review is used here, unlike the interactive startup, which reviews a
            // loaded AgentConfig.
            StrategyPreLiveReview review = reviewService.review();
            out.print(new StrategyPreLiveReviewRenderer().render(review));
            // Code 2 lets scripts tell a blocked review apart from a failure, which returns 1.
            return review.hasBlockingItems() ? 2 : 0;
        } catch (Exception exception) {
            err.println("Strategy pre-live review failed: " + exception.getMessage());
            return 1;
        }
    }

    private record CommandOptions(Path strategiesDir, Path schemaPath, Path replayApprovalPath) {
        /**
         * Options are matched by prefix and applied in order, so a repeated option keeps its last
         * value. Null and blank entries are skipped, and any other argument throws, which run
         * turns into exit code 1.
         */
        static CommandOptions parse(String[] args) {
            Path strategiesDir = DEFAULT_STRATEGIES_DIR;
            Path schemaPath = DEFAULT_SCHEMA;
            Path replayApprovalPath = DEFAULT_REPLAY_APPROVAL;
            if (args != null) {
                for (String arg : args) {
                    if (arg == null || arg.isBlank()) {
                        continue;
                    }
                    if (arg.startsWith("--strategiesDir=")) {
                        strategiesDir = Path.of(arg.substring("--strategiesDir=".length()));
                    } else if (arg.startsWith("--schema=")) {
                        schemaPath = Path.of(arg.substring("--schema=".length()));
                    } else if (arg.startsWith("--replayApproval=")) {
                        replayApprovalPath = Path.of(arg.substring("--replayApproval=".length()));
                    } else {
                        throw new IllegalArgumentException("Unknown argument: " + arg);
                    }
                }
            }
            return new CommandOptions(strategiesDir, schemaPath, replayApprovalPath);
        }
    }
}
