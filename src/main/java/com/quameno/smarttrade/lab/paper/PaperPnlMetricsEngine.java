/*
 * Replays simulated fills in creation order to compute realized profit and loss for one strategy.
 * It tracks a single long position as a quantity and a total cost. Buys add to the position; sells
 * and close-position fills realize profit against the average entry price, and each counts as one
 * trade. Fees and slippage accumulate from every executed fill, but only fees reduce net PnL. All
 * fills are first checked to share one strategy and to be simulated and not sent; any mismatch
 * throws before calculation starts.
 */
package com.quameno.smarttrade.lab.paper;

import com.quameno.smarttrade.core.strategy.TradeSignalAction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class PaperPnlMetricsEngine {

    /**
     * Decimal places for the average entry price, win rate and averages, rounded half-up.
     */
    private static final int SCALE = 8;
    private static final String UNKNOWN_STRATEGY = "UNKNOWN";

    private final Clock clock;

    public PaperPnlMetricsEngine() {
        this(Clock.systemUTC());
    }

    public PaperPnlMetricsEngine(Clock clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public PaperPnlMetricsArtifact calculate(PaperPnlMetricsRequest request) {
        Objects.requireNonNull(request, "request");

        List<PaperFillArtifact> fills = request.fills();
        // A blank request strategy is taken from the first fill with a strategy ID. validateFills
        // then requires every fill to match it, so mixed strategies always throw.
        String strategyId = expectedStrategyId(request);
        validateFills(strategyId, fills);

        BigDecimal openQuantity = BigDecimal.ZERO;
        BigDecimal openCost = BigDecimal.ZERO;
        BigDecimal grossProfit = BigDecimal.ZERO;
        BigDecimal grossLoss = BigDecimal.ZERO;
        BigDecimal totalFees = BigDecimal.ZERO;
        BigDecimal totalSlippage = BigDecimal.ZERO;
        int numberOfTrades = 0;
        int winningTrades = 0;
        int losingTrades = 0;

        // The sort is stable, so fills with equal createdAt keep their list order.
        List<PaperFillArtifact> orderedFills = fills.stream()
                .sorted(Comparator.comparing(PaperFillArtifact::createdAt))
                .toList();

        for (PaperFillArtifact fill : orderedFills) {
            // Rejected, requested and cancelled fills are skipped and contribute neither fees nor
            // slippage.
            if (!realizedStatus(fill.fillStatus())) {
                continue;
            }

            BigDecimal fillQuantity = positive(fill.executedQuantity())
                    ? fill.executedQuantity()
                    : BigDecimal.ZERO;
            if (fillQuantity.signum() == 0) {
                continue;
            }

            // Fees count even for an exit that finds no open position and realizes nothing.
            totalFees = totalFees.add(fill.feeAmount());
            // slippageAmount is per unit, so it is scaled here: 0.1 on 0.5 units adds 0.05.
            totalSlippage = totalSlippage.add(fill.slippageAmount().multiply(fillQuantity));

            if (fill.action() == TradeSignalAction.BUY) {
                openQuantity = openQuantity.add(fillQuantity);
                openCost = openCost.add(fill.executedPrice().multiply(fillQuantity));
                continue;
            }

            boolean exitFill = fill.action() == TradeSignalAction.SELL
                    || fill.action() == TradeSignalAction.CLOSE_POSITION;
            // An exit with no open long is ignored, so a short position is never opened.
            if (!exitFill || openQuantity.signum() <= 0) {
                continue;
            }

            // Realize PnL against the average entry price of the open position.
            BigDecimal closedQuantity = fillQuantity.min(openQuantity);
            // The average entry price is rounded to SCALE places. For example, buys of 1 at 100
            // and 1 at 110 give 210 / 2 = 105, and selling 1 at 120 realizes 15. The min above
            // drops any sell quantity beyond the open position.
            BigDecimal averageEntryPrice = openCost.divide(openQuantity, SCALE, RoundingMode.HALF_UP);
            // The cost removed uses the rounded average, so after that sale the remaining unit
            // carries a cost of 105.
            BigDecimal entryCost = averageEntryPrice.multiply(closedQuantity);
            BigDecimal exitValue = fill.executedPrice().multiply(closedQuantity);
            BigDecimal realizedPnl = exitValue.subtract(entryCost);

            // A break-even exit counts as a trade but as neither a win nor a loss, so it lowers
            // the win rate.
            numberOfTrades++;
            if (realizedPnl.signum() > 0) {
                winningTrades++;
                grossProfit = grossProfit.add(realizedPnl);
            } else if (realizedPnl.signum() < 0) {
                losingTrades++;
                grossLoss = grossLoss.add(realizedPnl.abs());
            }

            openQuantity = openQuantity.subtract(closedQuantity);
            openCost = openCost.subtract(entryCost);
            // Clears any rounding residue from the average once the position is flat.
            if (openQuantity.signum() == 0) {
                openCost = BigDecimal.ZERO;
            }
        }

        // Slippage is reported but not subtracted; it is already part of the executed prices.
        BigDecimal netPnl = grossProfit.subtract(grossLoss).subtract(totalFees);
        // Example: 2 wins out of 3 trades gives 0.66666667. With no trades the rate is zero
        // instead of a division by zero.
        BigDecimal winRate = numberOfTrades == 0
                ? BigDecimal.ZERO
                : BigDecimal.valueOf(winningTrades)
                        .divide(BigDecimal.valueOf(numberOfTrades), SCALE, RoundingMode.HALF_UP);
        BigDecimal averageWin = winningTrades == 0
                ? BigDecimal.ZERO
                : grossProfit.divide(BigDecimal.valueOf(winningTrades), SCALE, RoundingMode.HALF_UP);
        BigDecimal averageLoss = losingTrades == 0
                ? BigDecimal.ZERO
                : grossLoss.divide(BigDecimal.valueOf(losingTrades), SCALE, RoundingMode.HALF_UP);

        return new PaperPnlMetricsArtifact(
                metricsId(request, strategyId),
                strategyId,
                request.laboratoryRunId(),
                numberOfTrades,
                winningTrades,
                losingTrades,
                grossProfit,
                grossLoss,
                totalFees,
                totalSlippage,
                netPnl,
                winRate,
                averageWin,
                averageLoss,
                true,
                false,
                Instant.now(clock)
        );
    }

    /**
     * Relies on the request record turning a null strategy ID into an empty string. With no usable
     * ID anywhere the result is UNKNOWN, which still passes only if the fills' strategy IDs equal
     * that text.
     */
    private String expectedStrategyId(PaperPnlMetricsRequest request) {
        if (!request.strategyId().isBlank()) {
            return request.strategyId();
        }
        return request.fills().stream()
                .map(PaperFillArtifact::strategyId)
                .filter(value -> value != null && !value.isBlank())
                .findFirst()
                .orElse(UNKNOWN_STRATEGY);
    }

    /**
     * Runs over all fills before any arithmetic, so one bad fill rejects the whole request.
     */
    private void validateFills(String strategyId, List<PaperFillArtifact> fills) {
        for (PaperFillArtifact fill : fills) {
            Objects.requireNonNull(fill, "fill");
            if (!strategyId.equals(fill.strategyId())) {
                throw new IllegalArgumentException("Paper fill strategyId does not match request strategyId.");
            }
            if (!fill.simulated()) {
                throw new IllegalArgumentException("Paper fill must be simulated.");
            }
            if (fill.live()) {
                throw new IllegalArgumentException("Paper fill must not be live.");
            }
            if (fill.orderSent()) {
                throw new IllegalArgumentException("Paper fill must not have orderSent=true.");
            }
            if (fill.exchangeAdapterInvoked()) {
                throw new IllegalArgumentException("Paper fill must not have exchangeAdapterInvoked=true.");
            }
        }
    }

    private boolean realizedStatus(PaperFillStatus fillStatus) {
        return fillStatus == PaperFillStatus.FILLED || fillStatus == PaperFillStatus.PARTIALLY_FILLED;
    }

    /**
     * The generated ID reads the clock separately from generatedAt, so with a ticking clock the
     * two times can differ.
     */
    private String metricsId(PaperPnlMetricsRequest request, String strategyId) {
        if (!request.metricsId().isBlank()) {
            return request.metricsId();
        }
        return "paper-pnl-metrics-" + strategyId + "-" + Instant.now(clock).toEpochMilli();
    }

    private boolean positive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }
}
