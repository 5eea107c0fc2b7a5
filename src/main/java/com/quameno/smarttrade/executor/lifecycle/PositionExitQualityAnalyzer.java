/*
 * Decides whether an open position may be exited now by turning entry price, current price, best
 * favorable price, estimated trading cost and recent candles into point measures and flags.
 * analyze computes the favorable move and maximum favorable excursion, derives giveback from them
 * and compares these to multiples of the cost. It then asks adversePriceAction for a verdict on
 * candle structure and folds everything into exitAllowed. The class holds no state, so calls are
 * independent.
 */
package com.quameno.smarttrade.executor.lifecycle;

import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Bloquea salidas prematuras de posiciones que todavía no han pagado coste ni han dejado
 * deterioro estructural suficiente.
 */
public class PositionExitQualityAnalyzer {

    /**
     * Zero at scale 8, used as the default for null or unusable inputs so outputs keep one scale.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    /**
     * The favorable move must reach twice the estimated cost before the cost counts as paid.
     */
    private static final BigDecimal DEFAULT_COST_MULTIPLIER = new BigDecimal("2.00");
    private static final BigDecimal HEALTHY_MFE_COST_MULTIPLIER = new BigDecimal("3.00");
    /**
     * A position that has given back 35% or more of its best excursion counts as giving back
     * materially.
     */
    private static final BigDecimal GIVEBACK_RATIO_LIMIT = new BigDecimal("0.35");

    public PositionExitQuality analyze(Position position,
                           BigDecimal currentPrice,
                           List<MarketData> recentCandles,
                           BigDecimal estimatedTradingCost,
                           boolean hardInvalidation) {
        // A null cost becomes zero, which makes requiredCostPaid zero and lets any positive
        // favorable move count as cost paid.
        BigDecimal cost = value(estimatedTradingCost);
        BigDecimal requiredCostPaid = cost.multiply(DEFAULT_COST_MULTIPLIER).setScale(8, RoundingMode.HALF_UP);
        BigDecimal favorable = favorableMovePoints(position, currentPrice);
        BigDecimal mfe = maxFavorableExcursionPoints(position, favorable);
        // Giveback is how far price has retreated from the best excursion; mfe is never below
        // favorable, so this is never negative.
        BigDecimal giveback = mfe.subtract(favorable).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        // Guards the division when there was never any favorable excursion.
        BigDecimal givebackRatio = mfe.compareTo(BigDecimal.ZERO) > 0
                ? giveback.divide(mfe, 8, RoundingMode.HALF_UP)
                : ZERO;

        // Example: cost 1.5 gives requiredCostPaid 3.00, so a favorable move of 3.2 means the cost
        // is paid and 2.9 means it is not.
        boolean costPaid = requiredCostPaid.compareTo(BigDecimal.ZERO) <= 0
                ? favorable.compareTo(BigDecimal.ZERO) > 0
                : favorable.compareTo(requiredCostPaid) >= 0;
        boolean healthyMfe = mfe.compareTo(cost.multiply(HEALTHY_MFE_COST_MULTIPLIER)) >= 0
                && favorable.compareTo(requiredCostPaid) >= 0;
        // Both a relative and an absolute test must pass. For cost 1, required 2, mfe 10 and favor
        // 6, giveback is 4 and the ratio is 0.40, so giveback is material; with mfe 1 the absolute
        // test fails.
        boolean materialGiveback = givebackRatio.compareTo(GIVEBACK_RATIO_LIMIT) >= 0
                && giveback.compareTo(requiredCostPaid.max(cost)) >= 0;
        boolean adversePriceAction = adversePriceAction(position, recentCandles);
        // Catches a trade that reached the required profit, fell back below it and now shows
        // adverse structure.
        boolean failedAfterOpportunity = requiredCostPaid.compareTo(BigDecimal.ZERO) > 0
                && mfe.compareTo(requiredCostPaid) >= 0
                && favorable.compareTo(requiredCostPaid) < 0
                && adversePriceAction;
        // A flat or losing position may leave once structure turns against it, whether or not
        // costs were covered.
        boolean losingWithAdverseStructure = favorable.compareTo(BigDecimal.ZERO) <= 0
                && adversePriceAction;

        // A hard invalidation always allows exit; otherwise a paid-up trade needs material
        // giveback or adverse action, unless one of the two failure patterns applies.
        boolean exitAllowed = hardInvalidation
                || (costPaid && (materialGiveback || adversePriceAction))
                || failedAfterOpportunity
                || losingWithAdverseStructure;
        // Lists every flag and measure in a fixed order so a decision can be traced from logs.
        String reason = "exitQuality="
                + "allowed=" + exitAllowed
                + ",hardInvalidation=" + hardInvalidation
                + ",costPaid=" + costPaid
                + ",healthyMfe=" + healthyMfe
                + ",materialGiveback=" + materialGiveback
                + ",adversePriceAction=" + adversePriceAction
                + ",failedAfterOpportunity=" + failedAfterOpportunity
                + ",losingWithAdverseStructure=" + losingWithAdverseStructure
                + ",favor=" + favorable
                + ",mfe=" + mfe
                + ",giveback=" + giveback
                + ",givebackRatio=" + givebackRatio
                + ",requiredCostPaid=" + requiredCostPaid;

        return PositionExitQuality.builder()
                .exitAllowed(exitAllowed)
                .hardInvalidation(hardInvalidation)
                .costPaid(costPaid)
                .healthyMfe(healthyMfe)
                .materialGiveback(materialGiveback)
                .adversePriceAction(adversePriceAction)
                .favorableMovePoints(favorable)
                .maxFavorableExcursionPoints(mfe)
                .givebackPoints(giveback)
                .givebackRatio(givebackRatio)
                .requiredCostPaidPoints(requiredCostPaid)
                .reason(reason)
                .build();
    }

    /**
     * Judges only the last candle, against the one before it and a swing of up to four prior
     * candles; fewer than three candles or an invalid last or previous candle yields false.
     */
    private boolean adversePriceAction(Position position, List<MarketData> candles) {
        if (position == null || position.getSide() == null || candles == null || candles.size() < 3) {
            return false;
        }
        MarketData last = candles.get(candles.size() - 1);
        MarketData previous = candles.get(candles.size() - 2);
        if (!valid(last) || !valid(previous)) {
            return false;
        }

        boolean adverseBody = adverseBody(position.getSide(), last);
        boolean weakCloseLocation = weakCloseLocation(position.getSide(), last);
        boolean twoAdverseCloses = adverseClose(position.getSide(), last, previous) && adverseBody(position.getSide(), previous);
        boolean swingBroken = breaksRecentSwing(position.getSide(), candles);
        // Adverse action means an adverse body with a weak close, two adverse closes with a weak
        // close, or a broken swing with an adverse body.
        return (adverseBody && weakCloseLocation)
                || (twoAdverseCloses && weakCloseLocation)
                || (swingBroken && adverseBody);
    }

    /**
     * BUY is hurt by a close below the open; any other side by a close above it.
     */
    private boolean adverseBody(com.quameno.smarttrade.model.SignalType side, MarketData candle) {
        int closeVsOpen = candle.getClose().compareTo(candle.getOpen());
        return side == SignalType.BUY ? closeVsOpen < 0 : closeVsOpen > 0;
    }

    private boolean adverseClose(com.quameno.smarttrade.model.SignalType side, MarketData last, MarketData previous) {
        int closeVsPrevious = last.getClose().compareTo(previous.getClose());
        return side == SignalType.BUY ? closeVsPrevious < 0 : closeVsPrevious > 0;
    }

    /**
     * Close location runs from 0 at the low to 1 at the high; a zero range gives false. Example:
     * low 100, high 110, close 103 gives 0.30, which is weak for BUY.
     */
    private boolean weakCloseLocation(com.quameno.smarttrade.model.SignalType side, MarketData candle) {
        BigDecimal range = candle.getHigh().subtract(candle.getLow()).abs();
        if (range.compareTo(BigDecimal.ZERO) <= 0) return false;
        BigDecimal closeLocation = candle.getClose().subtract(candle.getLow())
                .divide(range, 8, RoundingMode.HALF_UP);
        return side == SignalType.BUY
                ? closeLocation.compareTo(new BigDecimal("0.35")) <= 0
                : closeLocation.compareTo(new BigDecimal("0.65")) >= 0;
    }

    /**
     * prior covers up to four candles before the last; with 10 candles that is indexes 5 to 8. Any
     * invalid prior candle means no break is reported.
     */
    private boolean breaksRecentSwing(com.quameno.smarttrade.model.SignalType side, List<MarketData> candles) {
        int lastIndex = candles.size() - 1;
        int from = Math.max(0, lastIndex - 4);
        List<MarketData> prior = candles.subList(from, lastIndex);
        MarketData last = candles.get(lastIndex);
        if (prior.stream().anyMatch(candle -> !valid(candle))) return false;
        if (side == SignalType.BUY) {
            BigDecimal swingLow = prior.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(last.getLow());
            return last.getClose().compareTo(swingLow) < 0;
        }
        BigDecimal swingHigh = prior.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(last.getHigh());
        return last.getClose().compareTo(swingHigh) > 0;
    }

    /**
     * Uses the position's recorded best price, falling back to the current favorable move when the
     * entry or best price is missing or not positive. Example: SELL entry 100, best 95 gives 5; a
     * current favor of 6 raises it to 6.
     */
    private BigDecimal maxFavorableExcursionPoints(Position position, BigDecimal fallbackFavorable) {
        if (position == null || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return value(fallbackFavorable);
        }
        BigDecimal maxFavorablePrice = value(position.getMaxFavorablePrice());
        if (maxFavorablePrice.compareTo(BigDecimal.ZERO) <= 0) {
            return value(fallbackFavorable);
        }
        BigDecimal mfe = position.getSide() == SignalType.SELL
                ? position.getEntryPrice().subtract(maxFavorablePrice)
                : maxFavorablePrice.subtract(position.getEntryPrice());
        return mfe.max(value(fallbackFavorable)).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Only gains count. A BUY at entry 100 with current price 104 gives 4, and a SELL at the same
     * prices gives 0; any side other than BUY uses the SELL formula.
     */
    private BigDecimal favorableMovePoints(Position position, BigDecimal currentPrice) {
        if (position == null || currentPrice == null || currentPrice.compareTo(BigDecimal.ZERO) <= 0
                || value(position.getEntryPrice()).compareTo(BigDecimal.ZERO) <= 0) {
            return ZERO;
        }
        BigDecimal move = position.getSide() == SignalType.BUY
                ? currentPrice.subtract(position.getEntryPrice())
                : position.getEntryPrice().subtract(currentPrice);
        return move.max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A candle is usable only when open, high, low and close are all present.
     */
    private boolean valid(MarketData candle) {
        return candle != null
                && candle.getOpen() != null
                && candle.getHigh() != null
                && candle.getLow() != null
                && candle.getClose() != null;
    }

    /**
     * Null becomes ZERO so the comparisons above never see null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? ZERO : value;
    }
}
