/*
 * Rates how strongly recent closed candles and indicator values trend, giving a 0–100 score with a
 * class, a vote-based directional consensus, and how many candles ago the trend structure was
 * confirmed, with a matching late-entry risk. analyze keeps only the last lookback candles, turns
 * seven signals into 0–1 components through cappedRatio, weights them into the score, and may
 * raise it for a confirmed breakout. It then builds the consensus from that window and measures
 * the entry window age on the full candle list. No state is kept between calls, and every
 * threshold comes from the ExecutionMode or AgentConfig.
 */
package com.quameno.smarttrade.brain.context;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrendStrengthAnalyzer {

    /**
     * Scale 4 matches the four-decimal ratios the component methods compute, so early zero returns
     * look like computed values.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
    private static final BigDecimal ONE = BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * The spread, volume ratio and momentum values come from the caller as precomputed figures,
     * and a null one counts as zero.
     */
    public TrendStrengthResult analyze(
            List<MarketData> closedCandles,
            IndicatorResult indicators,
            AgentConfig config,
            ExecutionMode executionMode,
            BigDecimal emaSpreadPct,
            BigDecimal rangePct,
            BigDecimal volumeRatio,
            BigDecimal recentMomentumPct) {
        // With fewer than three candles there is no window to compare against, so the result is
        // unavailable: age -1, window NONE and late-entry risk 1.
        if (closedCandles == null || closedCandles.size() < 3 || indicators == null) {
            return TrendStrengthResult.unavailable("insufficient structural data");
        }
        AgentConfig effectiveConfig = config == null ? AgentConfig.defaultConfig() : config;
        ExecutionMode mode = executionMode == null ? ExecutionMode.NORMAL : executionMode;
        // The lookback is never below 3, and the window holds the newest lookback candles, or all
        // of them when there are fewer; with 20 candles and lookback 10 it covers indexes 10 to
        // 19.
        int lookback = Math.max(3, effectiveConfig.getAntiChopRangeLookback());
        List<MarketData> window = closedCandles.subList(Math.max(0, closedCandles.size() - lookback), closedCandles.size());

        BigDecimal emaComponent = cappedRatio(value(emaSpreadPct), strongTrendSpreadPct(mode));
        BigDecimal rsiSlopeComponent = rsiSlopeComponent(window, effectiveConfig.getRsiPeriod());
        BigDecimal momentumComponent = cappedRatio(value(recentMomentumPct).abs(), momentumThreshold(mode));
        BigDecimal rangeExpansionComponent = rangeExpansionComponent(window);
        // The volume threshold is the configured strong multiplier but never below 1; with
        // multiplier 2, a ratio of 1.5 gives 0.75.
        BigDecimal volumeComponent = cappedRatio(value(volumeRatio), BigDecimal.valueOf(effectiveConfig.getStrongVolumeMultiplier()).max(BigDecimal.ONE));
        BigDecimal consistencyComponent = directionalConsistency(window);
        BigDecimal bodyComponent = candleBodyDominance(window);

        // Each named component is exposed next to the score so callers can see which signal drove
        // it.
        Map<String, BigDecimal> components = new LinkedHashMap<>();
        components.put("emaSpread", emaComponent);
        components.put("rsiSlope", rsiSlopeComponent);
        components.put("momentum", momentumComponent);
        components.put("rangeExpansion", rangeExpansionComponent);
        components.put("volumeExpansion", volumeComponent);
        components.put("directionalConsistency", consistencyComponent);
        components.put("bodyDominance", bodyComponent);

        // The weights add up to exactly 1.00 and every component lies in 0..1, so the weighted sum
        // also lies in 0..1; seven components of 0.5 give 0.5.
        BigDecimal weighted = emaComponent.multiply(new BigDecimal("0.18"))
                .add(rsiSlopeComponent.multiply(new BigDecimal("0.12")))
                .add(momentumComponent.multiply(new BigDecimal("0.18")))
                .add(rangeExpansionComponent.multiply(new BigDecimal("0.16")))
                .add(volumeComponent.multiply(new BigDecimal("0.14")))
                .add(consistencyComponent.multiply(new BigDecimal("0.12")))
                .add(bodyComponent.multiply(new BigDecimal("0.10")));

        // The score is the weighted sum in percent, rounded half up, so 0.495 becomes 50 and rates
        // TRANSITIONAL.
        int score = clampScore(weighted.multiply(HUNDRED).setScale(0, RoundingMode.HALF_UP).intValue());
        String breakoutDirection = breakoutDirection(window);
        // A confirmed breakout with expanding range and volume is rated at least STRONG
        if (!"NEUTRAL".equals(breakoutDirection)
                && rangeExpansionComponent.compareTo(new BigDecimal("0.70")) >= 0
                && volumeComponent.compareTo(new BigDecimal("0.70")) >= 0
                && momentumComponent.compareTo(new BigDecimal("0.45")) >= 0
                && emaComponent.compareTo(new BigDecimal("0.50")) >= 0) {
            // This only raises the score, never lowers it, so a high weighted score is kept as it
            // is.
            score = Math.max(score, 70);
        }
        TrendStrengthClassification classification = classification(score);
        // Directional agreement is the plain average of close-to-close consistency and body
        // dominance, for example (0.8 + 0.6) / 2 = 0.7.
        BigDecimal agreement = consistencyComponent.add(bodyComponent).divide(new BigDecimal("2"), 4, RoundingMode.HALF_UP);

        // Expansion strength takes whichever of range or volume expansion is larger, and
        // confidence is the raw weighted sum held within 0..1.
        TrendStrength trendStrength = TrendStrength.builder()
                .score(score)
                .classification(classification)
                .momentumStrength(momentumComponent)
                .expansionStrength(rangeExpansionComponent.max(volumeComponent).setScale(4, RoundingMode.HALF_UP))
                .directionalAgreement(agreement)
                .confidence(weighted.min(BigDecimal.ONE).max(BigDecimal.ZERO).setScale(4, RoundingMode.HALF_UP))
                .components(Map.copyOf(components))
                .build();

        // The consensus uses the signed momentum, while the momentum component above used its
        // absolute value.
        DirectionalConsensus consensus = directionalConsensus(window, indicators, value(recentMomentumPct), rangeExpansionComponent, volumeComponent);
        // Entry age is measured on the full candle list, not on the trimmed window, so it can look
        // back past the lookback.
        int entryWindowAge = entryWindowAge(closedCandles, indicators, mode, effectiveConfig);
        EntryWindowState entryWindowState = entryWindowState(entryWindowAge);
        BigDecimal lateEntryRisk = lateEntryRisk(entryWindowState, entryWindowAge);
        return new TrendStrengthResult(trendStrength, consensus, entryWindowAge, entryWindowState, lateEntryRisk);
    }

    public record TrendStrengthResult(
            TrendStrength trendStrength,
            DirectionalConsensus directionalConsensus,
            int entryWindowAge,
            EntryWindowState entryWindowState,
            BigDecimal lateEntryRisk) {

        /**
         * This is the fallback for too little data: no confirmed structure, and full late-entry
         * risk.
         */
        static TrendStrengthResult unavailable(String reason) {
            return new TrendStrengthResult(
                    TrendStrength.unavailable(reason),
                    DirectionalConsensus.neutral(reason),
                    -1,
                    EntryWindowState.NONE,
                    BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP));
        }
    }

    /**
     * Six votes are cast; the range and volume votes only echo the momentum vote when their
     * strength is at least 0.65, and are otherwise NEUTRAL.
     */
    private DirectionalConsensus directionalConsensus(
            List<MarketData> window,
            IndicatorResult indicators,
            BigDecimal recentMomentumPct,
            BigDecimal expansionStrength,
            BigDecimal volumeStrength) {
        Map<String, String> votes = new LinkedHashMap<>();
        // Fast EMA above slow votes BUY, below votes SELL, and equal EMAs vote NEUTRAL.
        votes.put("ema", indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0 ? "BUY" : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0 ? "SELL" : "NEUTRAL");
        votes.put("momentum", recentMomentumPct.compareTo(BigDecimal.ZERO) > 0 ? "BUY" : recentMomentumPct.compareTo(BigDecimal.ZERO) < 0 ? "SELL" : "NEUTRAL");
        votes.put("candleBody", candleBodyDirection(window));
        votes.put("breakout", breakoutDirection(window));
        votes.put("rangeExpansion", expansionStrength.compareTo(new BigDecimal("0.65")) >= 0 ? votes.get("momentum") : "NEUTRAL");
        votes.put("volume", volumeStrength.compareTo(new BigDecimal("0.65")) >= 0 ? votes.get("momentum") : "NEUTRAL");

        long buy = votes.values().stream().filter("BUY"::equals).count();
        long sell = votes.values().stream().filter("SELL"::equals).count();
        ConsensusDirection direction;
        // CONFLICT needs both sides present and at most one vote apart: 3 BUY against 2 SELL is
        // CONFLICT, 4 against 1 is BUY, and 2 against 0 is BUY.
        if (buy == 0 && sell == 0) {
            direction = ConsensusDirection.NEUTRAL;
        } else if (buy > 0 && sell > 0 && Math.abs(buy - sell) <= 1) {
            direction = ConsensusDirection.CONFLICT;
        } else {
            direction = buy > sell ? ConsensusDirection.BUY : ConsensusDirection.SELL;
        }
        // The vote map always has six entries, so confidence is a multiple of one sixth; 4
        // majority votes give 0.6667, which rates MEDIUM.
        BigDecimal confidence = BigDecimal.valueOf(Math.max(buy, sell)).divide(BigDecimal.valueOf(votes.size()), 4, RoundingMode.HALF_UP);
        return DirectionalConsensus.builder()
                .direction(direction)
                .confidence(confidence)
                .agreementLevel(agreementLevel(confidence))
                .votes(Map.copyOf(votes))
                .build();
    }

    // Number of candles since the trend structure was last confirmed, or -1 if never within the lookback
    private int entryWindowAge(List<MarketData> candles, IndicatorResult indicators, ExecutionMode mode, AgentConfig config) {
        // A breakout on the latest candle that passes the stricter expansion test counts as a
        // fresh entry at age 0.
        if (expansionBreakoutConfirmed(candles, indicators, mode, config)) {
            return 0;
        }
        // The scan tries at most 12 offsets, and offset n drops the newest n candles. It returns
        // the last offset of the first unbroken run of confirmed slices, so confirmations at
        // offsets 1 and 2 followed by a failure at 3 give age 2. The indicator values stay the
        // same for every slice.
        int maxLookback = Math.min(12, candles.size());
        int age = -1;
        for (int offset = 0; offset < maxLookback; offset++) {
            int end = candles.size() - offset;
            // Fewer than three candles left means no slice can be judged, so the scan stops with
            // what it has.
            if (end < 3) {
                break;
            }
            List<MarketData> slice = candles.subList(Math.max(0, end - Math.max(3, config.getAntiChopRangeLookback())), end);
            if (structureConfirmed(slice, indicators, mode, config)) {
                age = offset;
            } else if (age >= 0) {
                return age;
            }
        }
        return age;
    }

    private boolean expansionBreakoutConfirmed(List<MarketData> candles, IndicatorResult indicators, ExecutionMode mode, AgentConfig config) {
        // At least eight candles are needed, so short histories never count as an expansion
        // breakout.
        if (candles == null || candles.size() < 8 || indicators == null) {
            return false;
        }
        MarketData latest = candles.get(candles.size() - 1);
        int microLookback = Math.max(2, config.getExpansionEdgeMicroRangeLookback());
        int medianLookback = Math.max(3, config.getExpansionEdgeRangeMedianLookback());
        int latestIndex = candles.size() - 1;
        // The micro range holds the candles just before the latest one, never the latest itself,
        // so the breakout is measured against prior highs and lows.
        List<MarketData> micro = candles.subList(Math.max(0, latestIndex - microLookback), latestIndex);
        if (micro.isEmpty()) {
            return false;
        }
        BigDecimal microHigh = micro.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(latest.getHigh());
        BigDecimal microLow = micro.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(latest.getLow());
        boolean bullishBreakout = latest.getClose().compareTo(microHigh) > 0;
        boolean bearishBreakout = latest.getClose().compareTo(microLow) < 0;
        if (!bullishBreakout && !bearishBreakout) {
            return false;
        }
        // Candle range is taken as a percent of the close; nonZero stops a zero close from
        // throwing.
        BigDecimal latestRangePct = latest.getHigh()
                .subtract(latest.getLow())
                .abs()
                .divide(nonZero(latest.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        BigDecimal medianRangePct = medianRangePct(candles, medianLookback);
        // The latest range must reach 99% of the median prior range and also be above the
        // anti-chop maximum range percent.
        boolean rangeExpanding = latestRangePct.compareTo(medianRangePct.multiply(new BigDecimal("0.99"))) >= 0
                && latestRangePct.compareTo(BigDecimal.valueOf(config.getAntiChopMaxRangePct())) > 0;
        BigDecimal emaSpreadPct = indicators.getEmaFast()
                .subtract(indicators.getEmaSlow())
                .abs()
                .divide(nonZero(indicators.getEmaSlow().abs()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        // The spread only needs 70% of the strong-trend spread here; in NORMAL mode that is 0.07 ×
        // 0.70 = 0.049 percent.
        boolean emaSpreadOk = emaSpreadPct.compareTo(strongTrendSpreadPct(mode).multiply(new BigDecimal("0.70"))) >= 0;
        // The EMA order must match the breakout side: fast above slow for a break up, fast below
        // slow for a break down.
        boolean directionOk = bullishBreakout
                ? indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0;
        // Volume must be at least the configured minimum ratio, and never less than average
        // volume, since the floor is at least 1.
        BigDecimal volumeRatio = indicators.getVolume().divide(nonZero(indicators.getAvgVolume()), 4, RoundingMode.HALF_UP);
        return rangeExpanding
                && emaSpreadOk
                && directionOk
                && volumeRatio.compareTo(BigDecimal.valueOf(config.getMinVolumeRatio()).max(BigDecimal.ONE)) >= 0;
    }

    private BigDecimal medianRangePct(List<MarketData> candles, int lookback) {
        // The latest candle is left out, so the median reflects only prior candles.
        int endExclusive = Math.max(0, candles.size() - 1);
        int start = Math.max(0, endExclusive - lookback);
        ArrayList<BigDecimal> ranges = new ArrayList<>();
        for (int index = start; index < endExclusive; index++) {
            MarketData candle = candles.get(index);
            ranges.add(candle.getHigh()
                    .subtract(candle.getLow())
                    .abs()
                    .divide(nonZero(candle.getClose()), 8, RoundingMode.HALF_UP)
                    .multiply(HUNDRED));
        }
        if (ranges.isEmpty()) {
            return BigDecimal.ZERO;
        }
        ranges.sort(BigDecimal::compareTo);
        int middle = ranges.size() / 2;
        // An even count averages the two middle values, for example ranges 1, 2, 3, 4 give 2.5.
        return ranges.size() % 2 == 0
                ? ranges.get(middle - 1).add(ranges.get(middle)).divide(new BigDecimal("2"), 8, RoundingMode.HALF_UP)
                : ranges.get(middle);
    }

    /**
     * Uses the slice's first and last closes for momentum and its full high-low span for range,
     * and compares both against the mode and config thresholds.
     */
    private boolean structureConfirmed(List<MarketData> window, IndicatorResult indicators, ExecutionMode mode, AgentConfig config) {
        MarketData first = window.get(0);
        MarketData latest = window.get(window.size() - 1);
        BigDecimal momentumPct = latest.getClose().subtract(first.getClose())
                .divide(nonZero(first.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        BigDecimal high = window.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(latest.getHigh());
        BigDecimal low = window.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(latest.getLow());
        BigDecimal rangePct = high.subtract(low)
                .abs()
                .divide(nonZero(latest.getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        BigDecimal emaSpreadPct = indicators.getEmaFast()
                .subtract(indicators.getEmaSlow())
                .abs()
                .divide(nonZero(indicators.getEmaSlow().abs()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        boolean emaOk = emaSpreadPct.compareTo(strongTrendSpreadPct(mode)) >= 0;
        // The slice's range must be at least 1.5 times the anti-chop maximum range percent.
        boolean rangeOk = rangePct.compareTo(BigDecimal.valueOf(config.getAntiChopMaxRangePct()).multiply(new BigDecimal("1.5"))) >= 0;
        boolean momentumOk = momentumPct.abs().compareTo(momentumThreshold(mode)) >= 0;
        // Momentum must follow the EMA order, and equal EMAs always fail this check.
        boolean directionOk = indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                ? momentumPct.compareTo(BigDecimal.ZERO) > 0
                : indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0 && momentumPct.compareTo(BigDecimal.ZERO) < 0;
        return emaOk && rangeOk && momentumOk && directionOk;
    }

    /**
     * Ages 0–3 are EARLY_VALID, 4–6 are DEGRADING, 7 and up are LATE, and -1 (never confirmed) is
     * NONE.
     */
    private EntryWindowState entryWindowState(int age) {
        if (age < 0) {
            return EntryWindowState.NONE;
        }
        if (age <= 3) {
            return EntryWindowState.EARLY_VALID;
        }
        if (age <= 6) {
            return EntryWindowState.DEGRADING;
        }
        return EntryWindowState.LATE;
    }

    private BigDecimal lateEntryRisk(EntryWindowState state, int age) {
        return switch (state) {
            case NONE -> BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP);
            case EARLY_VALID -> BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
            case DEGRADING -> new BigDecimal("0.5000");
            // LATE risk starts at 0.70 at age 7 and adds 0.05 per extra candle, up to 1; age 9
            // gives 0.8000.
            case LATE -> BigDecimal.valueOf(Math.min(1.0, 0.7 + Math.max(0, age - 7) * 0.05)).setScale(4, RoundingMode.HALF_UP);
        };
    }

    // Approximates RSI slope from the change in close-to-close moves across the window
    private BigDecimal rsiSlopeComponent(List<MarketData> window, int period) {
        // Fewer than three closes cannot give two overlapping moves.
        if (window.size() < 3) {
            return ZERO;
        }
        // Compares the move from the first close to the second-to-last with the move from the
        // second close to the last, two spans of equal length shifted by one candle.
        BigDecimal firstMove = window.get(window.size() - 2).getClose().subtract(window.get(0).getClose()).abs();
        BigDecimal lastMove = window.get(window.size() - 1).getClose().subtract(window.get(1).getClose()).abs();
        BigDecimal slopeProxy = lastMove
                .subtract(firstMove)
                .abs()
                .divide(nonZero(window.get(window.size() - 1).getClose()), 8, RoundingMode.HALF_UP)
                .multiply(HUNDRED);
        // The threshold is 10 divided by the period, in percent; a period of 14 gives about 0.714,
        // and periods below 2 are treated as 2.
        BigDecimal threshold = BigDecimal.ONE.divide(BigDecimal.valueOf(Math.max(2, period)), 8, RoundingMode.HALF_UP)
                .multiply(new BigDecimal("10"));
        return cappedRatio(slopeProxy, threshold);
    }

    private BigDecimal rangeExpansionComponent(List<MarketData> window) {
        // At least four candles are needed so that each half holds two or more.
        if (window.size() < 4) {
            return ZERO;
        }
        int midpoint = window.size() / 2;
        BigDecimal early = averageRange(window.subList(0, midpoint));
        BigDecimal recent = averageRange(window.subList(midpoint, window.size()));
        // The component reaches 1 once the recent half's average range is 1.25 times the early
        // half's; an early average of zero makes the threshold zero, so cappedRatio returns 1.
        return cappedRatio(recent, early.multiply(new BigDecimal("1.25")));
    }

    /**
     * Gives the share of non-flat close-to-close moves that go the majority way, so 6 up and 3
     * down give 0.6667; flat moves are ignored.
     */
    private BigDecimal directionalConsistency(List<MarketData> window) {
        if (window.size() < 2) {
            return ZERO;
        }
        int bullish = 0;
        int bearish = 0;
        for (int i = 1; i < window.size(); i++) {
            int sign = window.get(i).getClose().compareTo(window.get(i - 1).getClose());
            if (sign > 0) {
                bullish++;
            } else if (sign < 0) {
                bearish++;
            }
        }
        int totalDirectional = bullish + bearish;
        if (totalDirectional == 0) {
            return ZERO;
        }
        return BigDecimal.valueOf(Math.max(bullish, bearish))
                .divide(BigDecimal.valueOf(totalDirectional), 4, RoundingMode.HALF_UP);
    }

    /**
     * Averages each candle's body as a fraction of its high-low range, skipping zero-range candles
     * that would divide by zero.
     */
    private BigDecimal candleBodyDominance(List<MarketData> window) {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (MarketData candle : window) {
            BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
            if (range.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            total = total.add(candle.getClose().subtract(candle.getOpen()).abs().divide(range, 4, RoundingMode.HALF_UP));
            count++;
        }
        if (count == 0) {
            return ZERO;
        }
        return total.divide(BigDecimal.valueOf(count), 4, RoundingMode.HALF_UP).min(ONE);
    }

    /**
     * Counts bullish and bearish bodies, and a tie (doji candles count for neither) gives NEUTRAL.
     */
    private String candleBodyDirection(List<MarketData> window) {
        long bullish = window.stream().filter(c -> c.getClose().compareTo(c.getOpen()) > 0).count();
        long bearish = window.stream().filter(c -> c.getClose().compareTo(c.getOpen()) < 0).count();
        if (bullish == bearish) {
            return "NEUTRAL";
        }
        return bullish > bearish ? "BUY" : "SELL";
    }

    /**
     * The latest close is compared with the highest high and lowest low of the candles before it;
     * a window of one candle falls back to the latest candle's own high and low.
     */
    private String breakoutDirection(List<MarketData> window) {
        MarketData latest = window.get(window.size() - 1);
        BigDecimal high = window.subList(0, window.size() - 1).stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(latest.getHigh());
        BigDecimal low = window.subList(0, window.size() - 1).stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(latest.getLow());
        if (latest.getClose().compareTo(high) > 0) {
            return "BUY";
        }
        if (latest.getClose().compareTo(low) < 0) {
            return "SELL";
        }
        return "NEUTRAL";
    }

    /**
     * Averages absolute high-low spans; empty input gives zero.
     */
    private BigDecimal averageRange(List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = candles.stream()
                .map(c -> c.getHigh().subtract(c.getLow()).abs())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return total.divide(BigDecimal.valueOf(candles.size()), 8, RoundingMode.HALF_UP);
    }

    /**
     * Since consensus confidence comes in sixths, 5/6 = 0.8333 rates HIGH, and only a unanimous
     * 1.0 reaches EXTREME.
     */
    private AgreementLevel agreementLevel(BigDecimal confidence) {
        if (confidence.compareTo(new BigDecimal("0.85")) >= 0) {
            return AgreementLevel.EXTREME;
        }
        if (confidence.compareTo(new BigDecimal("0.70")) >= 0) {
            return AgreementLevel.HIGH;
        }
        if (confidence.compareTo(new BigDecimal("0.50")) >= 0) {
            return AgreementLevel.MEDIUM;
        }
        if (confidence.compareTo(BigDecimal.ZERO) > 0) {
            return AgreementLevel.LOW;
        }
        return AgreementLevel.NONE;
    }

    /**
     * Score bands: 90+ EXPLOSIVE, 70+ STRONG, 50+ TRANSITIONAL, 25+ WEAK, and below 25 DEAD.
     */
    private TrendStrengthClassification classification(int score) {
        if (score >= 90) {
            return TrendStrengthClassification.EXPLOSIVE;
        }
        if (score >= 70) {
            return TrendStrengthClassification.STRONG;
        }
        if (score >= 50) {
            return TrendStrengthClassification.TRANSITIONAL;
        }
        if (score >= 25) {
            return TrendStrengthClassification.WEAK;
        }
        return TrendStrengthClassification.DEAD;
    }

    /**
     * Maps value/threshold into 0..1, so 0.035 against 0.07 gives 0.5000; a missing or
     * non-positive threshold counts as fully met and returns 1.
     */
    private BigDecimal cappedRatio(BigDecimal value, BigDecimal threshold) {
        if (threshold == null || threshold.compareTo(BigDecimal.ZERO) <= 0) {
            return ONE;
        }
        return value
                .divide(threshold, 4, RoundingMode.HALF_UP)
                .min(ONE)
                .max(BigDecimal.ZERO)
                .setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * EMA spread thresholds in percent; stricter modes ask for a wider spread.
     */
    private BigDecimal strongTrendSpreadPct(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.10");
            case NORMAL -> new BigDecimal("0.07");
            case AGGRESSIVE -> new BigDecimal("0.045");
        };
    }

    /**
     * Momentum thresholds in percent, falling from SAFE to AGGRESSIVE.
     */
    private BigDecimal momentumThreshold(ExecutionMode mode) {
        return switch (mode) {
            case SAFE -> new BigDecimal("0.18");
            case NORMAL -> new BigDecimal("0.12");
            case AGGRESSIVE -> new BigDecimal("0.08");
        };
    }

    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal nonZero(BigDecimal value) {
        // A null or zero divisor becomes 1, so the division returns the numerator instead of
        // throwing.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : value;
    }

    /**
     * Holds the score within 0..100.
     */
    private int clampScore(int score) {
        return Math.max(0, Math.min(100, score));
    }
}
