/*
 * Tests of the rules behind stb strategy score and compare: the four score contributions and the
 * band, the small-sample cap, the insufficient-data short cut, the refusal of live metrics, and
 * the comparison ranking by score then net PnL.
 */
package com.quameno.smarttrade.lab.paper;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The score engine has no per-call state, so one instance scores every metrics artifact in both
 * tests.
 */
class StrategyScoreAndComparisonTest {

    private final StrategyScoreEngine scoreEngine = new StrategyScoreEngine();

    @Test
    void scoreAddsContributionsCapsSmallSamplesAndRefusesLiveMetrics() {
        // Five runs, twenty trades, positive net PnL, a 0.7 win rate and consistent metrics reach
        // 91, inside the STRONG band.
        StrategyScoreArtifact strong = score(metrics("strong", 5, 20, "12.5", "0.7", StrategyMetricsConsistencyStatus.CONSISTENT, false));
        assertEquals(91, strong.score());
        assertEquals(StrategyScoreBand.STRONG, strong.scoreBand());

        // Two runs and four trades with a perfect win rate still stop at 60, in the MODERATE band,
        // because the small-sample cap applies.
        StrategyScoreArtifact capped = score(metrics("small", 2, 4, "3", "1.0", StrategyMetricsConsistencyStatus.CONSISTENT, false));
        assertEquals(60, capped.score());
        assertEquals(StrategyScoreBand.MODERATE, capped.scoreBand());

        // With zero trades the score is 0 and the band is INSUFFICIENT_DATA, even though one run
        // exists.
        StrategyScoreArtifact empty = score(metrics("empty", 1, 0, "0", "0", StrategyMetricsConsistencyStatus.WEAK, false));
        assertEquals(0, empty.score());
        assertEquals(StrategyScoreBand.INSUFFICIENT_DATA, empty.scoreBand());

        // The same shape as a valid input, with only the last flag set to live, is refused.
        assertThrows(IllegalArgumentException.class,
                () -> score(metrics("live", 5, 20, "1", "0.5", StrategyMetricsConsistencyStatus.MIXED, true)));
    }

    @Test
    void comparisonRanksByScoreThenNetPnl() {
        StrategyMetricsArtifact low = metrics("low", 5, 10, "-4", "0.3", StrategyMetricsConsistencyStatus.WEAK, false);
        // The two CONSISTENT artifacts, richer and poorer, differ only in net PnL, 30 against 10,
        // so richer must rank above poorer.
        StrategyMetricsArtifact richer = metrics("richer", 5, 20, "30", "0.7", StrategyMetricsConsistencyStatus.CONSISTENT, false);
        StrategyMetricsArtifact poorer = metrics("poorer", 5, 20, "10", "0.7", StrategyMetricsConsistencyStatus.CONSISTENT, false);
        // Poorer comes before richer in the input, so list order cannot decide the best; the
        // ranking must.
        RunComparisonArtifact comparison = new RunComparisonEngine().compare(RunComparisonRequest.of(
                List.of(low, poorer, richer), List.of(score(low), score(poorer), score(richer))));

        assertEquals(3, comparison.comparedItems());
        assertEquals("richer", comparison.bestStrategyId());
        assertEquals("low", comparison.weakestStrategyId());
        // One metrics artifact with no scores is refused, so the two lists must match.
        assertThrows(IllegalArgumentException.class,
                () -> new RunComparisonEngine().compare(RunComparisonRequest.of(List.of(low), List.of())));
    }

    private StrategyScoreArtifact score(StrategyMetricsArtifact metrics) {
        return scoreEngine.score(StrategyScoreRequest.of(metrics));
    }

    /**
     * Only id, runs, trades, net PnL, win rate, consistency and the last flag vary; every other
     * field is fixed so it cannot sway the score.
     */
    private static StrategyMetricsArtifact metrics(String id, int runs, int trades, String netPnl, String winRate,
                                                   StrategyMetricsConsistencyStatus status, boolean live) {
        // The id is used twice, prefixed as the artifact id and plain as the strategy id; the
        // comparison reports the plain one, such as "richer".
        return new StrategyMetricsArtifact("metrics-" + id, id, runs, trades, new BigDecimal(netPnl), BigDecimal.ZERO,
                BigDecimal.ZERO, new BigDecimal(winRate), null, null, null, 0, 0, status, Instant.EPOCH, true, live);
    }
}
