/*
 * Turns engine state into terminal text: banners, help, config listings, log lines and a full
 * dashboard coloured with ANSI escape codes. buildDashboard only assembles a string from an
 * EngineStatus, an AccountState and a list of log events, adding fixed sections in a set order.
 * renderDashboard then clears the screen and prints that string. Every method that writes to the
 * console holds the shared consoleLock, so output from different threads never interleaves
 * mid-block. Absent data shows as "N/A" throughout.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class ConsoleView {

    /**
     * Every coloured fragment ends with this code, so text after it returns to the terminal's
     * default style.
     */
    private static final String ANSI_RESET = "\u001B[0m";
    private static final String ANSI_GREEN = "\u001B[32m";
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_YELLOW = "\u001B[33m";
    private static final String ANSI_CYAN = "\u001B[36m";
    private static final String ANSI_BOLD = "\u001B[1m";
    /**
     * Moves the cursor to the top-left and erases the display, so each dashboard frame is drawn
     * from the top instead of scrolling.
     */
    private static final String ANSI_CLEAR = "\u001B[H\u001B[2J";

    /**
     * The explicit UTC zone is required because log timestamps are Instants, and a pattern
     * formatter cannot format an Instant without a zone. Only the time of day is shown, not the
     * date.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.of("UTC"));

    /**
     * Monitor shared by all printing methods, so a multi-line block from one thread is finished
     * before another thread writes. buildDashboard does not take it because it only builds a
     * string.
     */
    private final Object consoleLock = new Object();

    public void printBanner() {
        synchronized (consoleLock) {
            System.out.println(ANSI_BOLD + "SMART TRADE CLI" + ANSI_RESET);
            System.out.println("Interactive dashboard ready. Type 'help' to see available commands.");
        }
    }

    /**
     * Prints the symbol and the three mode settings on one line. It replaces the auto-refreshing
     * dashboard with a short list of commands.
     */
    public void printOperatorQuietBanner(AgentConfig config) {
        synchronized (consoleLock) {
            System.out.println(ANSI_BOLD + "SMART TRADE CLI - OPERATOR QUIET MODE" + ANSI_RESET);
            System.out.printf(
                    "Symbol=%s simulationMode=%s executionSimulationMode=%s tradingMode=%s%n",
                    config.getSymbol(),
                    config.isSimulationMode(),
                    config.isExecutionSimulationMode(),
                    config.getTradingMode()
            );
            System.out.println("Dashboard auto-refresh is muted. Use: start, status, logs, trace, stop, exit");
        }
    }

    /**
     * The order is clear, flush, body, then a "> " prompt. The last flush is needed because the
     * prompt has no line break, and without it the prompt could stay in the stream buffer.
     */
    public void renderDashboard(String dashboard) {
        synchronized (consoleLock) {
            System.out.print(ANSI_CLEAR);
            System.out.flush();
            System.out.println(dashboard);
            System.out.print("> ");
            System.out.flush();
        }
    }

    /**
     * Sections always appear in this order: account, market, indicators, signal, AI decision,
     * exposure, system, then logs and the command footer. The events list is read only, and each
     * log section shows at most its last 8 entries.
     */
    public String buildDashboard(EngineStatus status, AccountState accountState, List<EventLogEntry> events, DisplayMode mode) {
        StringBuilder builder = new StringBuilder();
        builder.append("==================================================\n");
        builder.append(" SMART TRADE ENGINE - LIVE\n");
        builder.append("==================================================\n\n");

        appendAccount(builder, accountState);
        appendMarket(builder, status.getConfig(), status.getLastMarketData());
        appendIndicators(builder, status.getLastIndicatorResult());
        appendSignal(builder, status.getLastSignal());
        appendAIDecision(builder, status.getLastAIDecision());
        appendExposure(builder, status.getCurrentPosition(), status.getSpotPortfolio(), status);
        appendSystem(builder, status, mode);
        // Debug mode shows a TRACE section and then the unfiltered LOGS section, so trace entries
        // appear in both.
        if (mode == DisplayMode.DEBUG) {
            appendLogs(builder, "TRACE", events.stream().filter(e -> e.getType() == EventType.TRACE).toList());
            appendLogs(builder, "LOGS", events);
        } else if (mode == DisplayMode.NORMAL || mode == DisplayMode.QUIET) {
            appendLogs(builder, "LOGS", events.stream().filter(e -> e.getType() != EventType.TRACE).toList());
        }

        builder.append("--------------------------------------------------\n");
        builder.append("COMMANDS:\n");
        builder.append("start | stop | status | logs [N] | trace on/off | config | pause | resume | buy | sell | close | close partial <pct> | breaker status | resetbreaker | degraded on|off|status | mode spot|spot_margin|derivatives|status | executionmode safe|normal|aggressive | margin level <1-10>|status | leverage <n>|status | portfolio | balances | orders | rules [refresh] | exit\n");
        builder.append("--------------------------------------------------\n");
        return builder.toString();
    }

    public void printHelp() {
        synchronized (consoleLock) {
            System.out.println("COMMAND MENU\n" +
                    "start              Start engine thread\n" +
                    "stop               Stop engine safely\n" +
                    "status             Print full snapshot once\n" +
                    "logs [N]           Show last N events\n" +
                    "trace on|off       Toggle pipeline tracing\n" +
                    "config             Show current config\n" +
                    "pause              Pause engine loop\n" +
                    "resume             Resume engine loop\n" +
                    "buy                Open manual BUY position (respects mode/margin/risk)\n" +
                    "sell               Open manual SELL position (respects mode/margin/risk)\n" +
                    "close              Close current position\n" +
                    "close partial <pct> Close part of current position\n" +
                    "breaker status     Show exchange circuit breaker status\n" +
                    "resetbreaker       Reset circuit breakers\n" +
                    "degraded on|off|status\n" +
                    "mode spot|spot_margin|derivatives|status\n" +
                    "executionmode safe|normal|aggressive\n" +
                    "display quiet|normal|debug\n" +
                    "margin level <1-10> Update margin level (1 disables borrowing)\n" +
                    "margin status      Show margin status\n" +
                    "leverage <value>   Update leverage\n" +
                    "leverage status    Show leverage status\n" +
                    "portfolio          Show inferred spot portfolio\n" +
                    "balances           Show base/quote balances\n" +
                    "orders             Show order summary\n" +
                    "rules              Show cached exchange rules\n" +
                    "rules refresh      Refresh exchange rules\n" +
                    "help               Show command help\n" +
                    "exit               Shutdown safely\n");
        }
    }

    /**
     * Labels are left-justified in 22 columns. Risk fractions print to 4 decimal places and margin
     * level to 2.
     */
    public void printConfig(AgentConfig config) {
        synchronized (consoleLock) {
            System.out.println("[CONFIG]");
            System.out.printf("%-22s %s%n", "Symbol:", config.getSymbol());
            System.out.printf("%-22s %s%n", "Simulation Mode:", config.isSimulationMode());
            System.out.printf("%-22s %s%n", "Trading Mode:", config.getTradingMode());
            System.out.printf("%-22s %s%n", "Execution Simulation:", config.isExecutionSimulationMode());
            System.out.printf("%-22s %s%n", "Enforce Constraints:", config.isEnforceExchangeConstraints());
            // %d needs an integral value, so these getters must return integer types; a mismatched
            // type throws when formatting.
            System.out.printf("%-22s %d%n", "Cycle Delay Ms:", config.getCycleDelayMillis());
            System.out.printf("%-22s %.4f%n", "Base Risk Per Trade:", config.getBaseRiskPerTrade());
            System.out.printf("%-22s %.4f%n", "Max Risk Per Trade:", config.getMaxRiskPerTrade());
            System.out.printf("%-22s %.4f%n", "Min Avail Balance %:", config.getMinAvailableBalancePct());
            System.out.printf("%-22s %s%n", "Execution Mode:", config.getExecutionMode());
            System.out.printf("%-22s %s%n", "Margin Enabled:", config.isMarginEnabled());
            System.out.printf("%-22s %.2f%n", "Margin Level:", config.getMarginLevel());
            System.out.printf("%-22s %s%n", "Leverage Enabled:", config.isLeverageEnabled());
            System.out.printf("%-22s %d%n", "Default Leverage:", config.getDefaultLeverage());
            System.out.printf("%-22s %s%n", "Bybit Interval:", config.getBybitInterval());
            System.out.printf("%-22s %d%n", "Bybit Kline Limit:", config.getBybitKlineLimit());
            System.out.printf("%-22s %s%n", "OpenAI Enabled:", config.isOpenAiEnabled());
            System.out.printf("%-22s %s%n", "OpenAI Model:", config.getOpenAiModel());
            System.out.printf("%-22s %s%n", "History File:", config.getExecutionHistoryFilePath());
            System.out.printf("%-22s %s%n", "Trade History File:", config.getTradeHistoryFilePath());
            System.out.printf("%-22s %s%n", "Position State File:", config.getPositionStateFilePath());
            // Reports only whether a non-blank key is configured; the key itself is never printed.
            System.out.printf("%-22s %s%n", "API Key Configured:", !config.getBybitApiKey().isBlank());
        }
    }

    /**
     * Unlike the dashboard's 8-entry tail, this prints every entry it is given, so the caller
     * decides how many. Timestamps are in UTC.
     */
    public void printLogs(List<EventLogEntry> events) {
        synchronized (consoleLock) {
            System.out.println("[LOGS]");
            for (EventLogEntry event : events) {
                System.out.printf("[%s] %s%n", TIME_FORMAT.format(event.getTimestamp()), event.getMessage());
            }
        }
    }

    public void printMessage(String message) {
        synchronized (consoleLock) {
            System.out.println(message);
        }
    }

    /**
     * Writes to standard error but takes the same lock as the stdout methods, so it cannot start
     * while another method's block is being printed.
     */
    public void printError(String message) {
        synchronized (consoleLock) {
            System.err.println("Error: " + message);
        }
    }

    /**
     * The four totals always print. Per-asset lines appear only when that asset name is non-null.
     * Borrowed and interest lines appear only when their values are non-null, so an account
     * without borrowing shows fewer lines.
     */
    private void appendAccount(StringBuilder builder, AccountState accountState) {
        builder.append("[ACCOUNT]\n");
        builder.append(line("Total Balance:", colorize(ANSI_CYAN, formatDecimal(accountState.getTotalBalance()))));
        builder.append(line("Available:", colorize(ANSI_CYAN, formatDecimal(accountState.getAvailableBalance()))));
        builder.append(line("In Use:", formatDecimal(accountState.getUsedMargin())));
        // Positive unrealized PnL shows in green, negative in red, and zero uncoloured.
        builder.append(line("PnL (Unrealized):", colorizePnl(accountState.getUnrealizedPnl())));
        if (accountState.getBaseAsset() != null) {
            builder.append(line(accountState.getBaseAsset() + " Free:", formatDecimal(accountState.getBaseFree())));
            builder.append(line(accountState.getBaseAsset() + " Locked:", formatDecimal(accountState.getBaseLocked())));
            if (accountState.getBaseBorrowed() != null) {
                builder.append(line(accountState.getBaseAsset() + " Borrowed:", formatDecimal(accountState.getBaseBorrowed())));
            }
            if (accountState.getBaseInterest() != null) {
                builder.append(line(accountState.getBaseAsset() + " Interest:", formatDecimal(accountState.getBaseInterest())));
            }
        }
        if (accountState.getQuoteAsset() != null) {
            builder.append(line(accountState.getQuoteAsset() + " Free:", formatDecimal(accountState.getQuoteFree())));
            builder.append(line(accountState.getQuoteAsset() + " Locked:", formatDecimal(accountState.getQuoteLocked())));
            if (accountState.getQuoteBorrowed() != null) {
                builder.append(line(accountState.getQuoteAsset() + " Borrowed:", formatDecimal(accountState.getQuoteBorrowed())));
            }
            if (accountState.getQuoteInterest() != null) {
                builder.append(line(accountState.getQuoteAsset() + " Interest:", formatDecimal(accountState.getQuoteInterest())));
            }
        }
        builder.append(line("Source:", accountState.getSource()));
        builder.append('\n');
    }

    /**
     * Price is the last close. Volume is shown only as a coarse HIGH/NORMAL label, not as a
     * number.
     */
    private void appendMarket(StringBuilder builder, AgentConfig config, MarketData marketData) {
        builder.append("[MARKET]\n");
        builder.append(line("Symbol:", config.getSymbol()));
        builder.append(line("Price:", marketData == null ? "N/A" : formatDecimal(marketData.getClose())));
        builder.append(line("Volume:", describeVolume(marketData)));
        builder.append('\n');
    }

    /**
     * A null result makes all three lines "N/A". A single null value also shows "N/A" through
     * formatDecimal.
     */
    private void appendIndicators(StringBuilder builder, IndicatorResult indicatorResult) {
        builder.append("[INDICATORS]\n");
        builder.append(line("RSI:", indicatorResult == null ? "N/A" : formatDecimal(indicatorResult.getRsi())));
        builder.append(line("EMA Fast:", indicatorResult == null ? "N/A" : formatDecimal(indicatorResult.getEmaFast())));
        builder.append(line("EMA Slow:", indicatorResult == null ? "N/A" : formatDecimal(indicatorResult.getEmaSlow())));
        builder.append('\n');
    }

    /**
     * A signal with a null confidence still shows its type, with "N/A" for confidence.
     */
    private void appendSignal(StringBuilder builder, Signal signal) {
        builder.append("[SIGNAL]\n");
        builder.append(line("Type:", signal == null ? "N/A" : colorizeSignal(signal.getSignalType().name())));
        builder.append(line("Confidence:", signal == null || signal.getConfidence() == null ? "N/A" : formatDecimal(signal.getConfidence())));
        builder.append('\n');
    }

    /**
     * The risk/reward number is shown only as a LOW/MEDIUM/HIGH band from formatRisk, never as a
     * raw value.
     */
    private void appendAIDecision(StringBuilder builder, AIDecision aiDecision) {
        builder.append("[AI DECISION]\n");
        builder.append(line("Action:", aiDecision == null ? "N/A" : aiDecision.getDecision().name()));
        builder.append(line("Risk:", aiDecision == null || aiDecision.getRiskReward() == null ? "N/A" : formatRisk(aiDecision.getRiskReward())));
        builder.append('\n');
    }

    /**
     * Uses one of two layouts. With a spot portfolio snapshot it prints the detailed breakdown;
     * without one it prints only the position's entry price. The aggregate block is added after
     * either layout whenever aggregate exposure exists.
     */
    private void appendExposure(StringBuilder builder, Position position, SpotPortfolioSnapshot spotPortfolio, EngineStatus status) {
        builder.append("[EXPOSURE]\n");
        builder.append(line("Status:", formatPositionStatus(position)));
        builder.append(line("PnL:", formatPnlPercent(position)));
        if (spotPortfolio != null) {
            builder.append(line("In Market:", String.valueOf(spotPortfolio.getExposure().isInMarket())));
            builder.append(line("Gross Long Base:", formatDecimal(spotPortfolio.getExposure().getGrossLongBase())));
            builder.append(line("Gross Short Base:", formatDecimal(spotPortfolio.getExposure().getGrossShortBase())));
            builder.append(line("Net Base:", formatDecimal(spotPortfolio.getExposure().netBase())));
            builder.append(line("Position Type:", spotPortfolio.getExposure().getPositionType() == null ? "N/A" : spotPortfolio.getExposure().getPositionType()));
            // Aggregate exposure, when present, is the canonical source for the average entry
            BigDecimal canonicalAvgEntry = status.getAggregateExposure() != null
                    ? status.getAggregateExposure().getAverageEntryPrice()
                    : spotPortfolio.getExposure().getAvgEntryPrice();
            // If aggregate exposure exists but its average is null, this prints "N/A" rather than
            // falling back to the spot average.
            builder.append(line("Canonical Avg:", formatDecimal(canonicalAvgEntry)));
            // The short average is shown only when it is strictly positive, so a zero or null
            // value hides the line.
            if (spotPortfolio.getExposure().getAvgShortEntryPrice() != null && spotPortfolio.getExposure().getAvgShortEntryPrice().compareTo(BigDecimal.ZERO) > 0) {
                builder.append(line("Short Avg:", formatDecimal(spotPortfolio.getExposure().getAvgShortEntryPrice())));
            }
            builder.append(line("Cost Basis Src:", spotPortfolio.getExposure().getCostBasisSource() == null ? "N/A" : spotPortfolio.getExposure().getCostBasisSource()));
            builder.append(line("Cost Basis Truth:", spotPortfolio.getExposure().getCostBasisTruth() == null ? "N/A" : spotPortfolio.getExposure().getCostBasisTruth()));
            builder.append(line("Liability Truth:", spotPortfolio.getExposure().getLiabilityState() == null ? "N/A" : spotPortfolio.getExposure().getLiabilityState()));
            builder.append(line("Base Liability:", formatDecimal(spotPortfolio.getExposure().totalBaseLiabilities())));
            builder.append(line("Quote Liability:", formatDecimal(spotPortfolio.getExposure().totalQuoteLiabilities())));
            builder.append(line("Open Orders:", String.valueOf(spotPortfolio.getOpenOrdersCount())));
        } else {
            // Only reached when there is no spot snapshot.
            builder.append(line("Entry:", position == null ? "N/A" : formatDecimal(position.getEntryPrice())));
        }
        // The aggregate average is also printed here on its own line, even though the spot branch
        // may already have shown it as "Canonical Avg".
        if (status.getAggregateExposure() != null) {
            builder.append(line("Aggregate Dir:", String.valueOf(status.getAggregateExposure().getDirection())));
            builder.append(line("Aggregate Size:", formatDecimal(status.getAggregateExposure().getTotalSize())));
            builder.append(line("Aggregate Avg Entry:", formatDecimal(status.getAggregateExposure().getAverageEntryPrice())));
            builder.append(line("Scaling Count:", String.valueOf(status.getAggregateExposure().getScalingEntryCount())));
            builder.append(line("Stop Risk:", formatDecimal(status.getAggregateExposure().getEstimatedStopRisk())));
        }
        builder.append('\n');
    }

    /**
     * The three exchange-health lines and the two borrowing lines print only when those objects
     * are non-null. The other fields always print.
     */
    private void appendSystem(StringBuilder builder, EngineStatus status, DisplayMode mode) {
        builder.append("[SYSTEM]\n");
        builder.append(line("Cycle:", String.valueOf(status.getCycleCount())));
        builder.append(line("Running:", String.valueOf(status.isRunning())));
        builder.append(line("Paused:", String.valueOf(status.isPaused())));
        builder.append(line("Trace:", String.valueOf(status.isTraceEnabled())));
        builder.append(line("AI Provider:", status.getAiProvider()));
        builder.append(line("Last Sync OK:", String.valueOf(status.isLastSyncConsistent())));
        builder.append(line("Awaiting Candle:", String.valueOf(status.isWaitingForNewClosedCandle())));
        builder.append(line("Await Reason:", status.getWaitingForNewClosedCandleReason()));
        builder.append(line("Breaker Active:", String.valueOf(status.isCircuitBreakerActive())));
        builder.append(line("Breaker Reason:", status.getCircuitBreakerReason()));
        builder.append(line("Degraded Mode:", String.valueOf(status.isDegradedMode())));
        builder.append(line("Degraded Reason:", status.getDegradedReason()));
        builder.append(line("Execution Allowed:", String.valueOf(status.isExecutionAllowed())));
        if (status.getExchangeHealth() != null) {
            builder.append(line("Exchange Breaker:", String.valueOf(status.getExchangeHealth().isCircuitBreakerOpen())));
            builder.append(line("Exchange Failures:", String.valueOf(status.getExchangeHealth().getConsecutiveTransientFailures())));
            builder.append(line("Clock Offset Ms:", String.valueOf(status.getExchangeHealth().getServerTimeOffsetMillis())));
        }
        builder.append(line("Display Mode:", mode.name()));
        builder.append(line("Trading Mode:", status.getTradingMode().name()));
        builder.append(line("Execution Mode:", status.getExecutionMode().name()));
        builder.append(line("Margin Enabled:", String.valueOf(status.isMarginEnabled())));
        // toPlainString keeps the margin level's own scale and avoids exponent form; unlike
        // formatDecimal, it is not rounded to 4 places.
        builder.append(line("Margin Level:", status.getMarginLevel() == null ? "N/A" : status.getMarginLevel().toPlainString()));
        if (status.getBorrowingStatus() != null) {
            builder.append(line("Borrow Status:", status.getBorrowingStatus().getStatus()));
            builder.append(line("Borrow Confirmed:", String.valueOf(status.getBorrowingStatus().isConfirmed())));
        }
        builder.append('\n');
    }

    /**
     * With 12 events, subList(4, 12) keeps the newest 8. With 8 or fewer, the list is used as is,
     * and an empty list gives just the title and a blank line.
     */
    private void appendLogs(StringBuilder builder, String title, List<EventLogEntry> events) {
        builder.append('[').append(title).append("]\n");
        // Only the last 8 entries fit on the dashboard
        List<EventLogEntry> tail = events.size() > 8 ? events.subList(events.size() - 8, events.size()) : events;
        for (EventLogEntry event : tail) {
            builder.append('[').append(TIME_FORMAT.format(event.getTimestamp())).append("] ").append(event.getMessage()).append('\n');
        }
        builder.append('\n');
    }

    /**
     * Pads the label to 18 columns, left-justified. Longer labels such as "Aggregate Avg Entry:"
     * are not cut off but push the value to the right. %n uses the platform line separator, while
     * section breaks use '\n'.
     */
    private String line(String label, String value) {
        return String.format("%-18s %s%n", label, value);
    }

    /**
     * Always shows exactly four decimals with half-up rounding, e.g. 1.23456 becomes "1.2346" and
     * 2 becomes "2.0000". toPlainString avoids exponent output such as "1E+3".
     */
    private String formatDecimal(BigDecimal value) {
        return value == null ? "N/A" : value.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A higher reward-to-risk ratio gives a lower band. A ratio of 3 or more is LOW, at least 2 is
     * MEDIUM, and anything else is HIGH. For example, 2.5 gives MEDIUM and exactly 3 gives LOW.
     * The caller has already ruled out null.
     */
    private String formatRisk(BigDecimal riskReward) {
        if (riskReward.compareTo(BigDecimal.valueOf(3)) >= 0) {
            return "LOW";
        }
        if (riskReward.compareTo(BigDecimal.valueOf(2)) >= 0) {
            return "MEDIUM";
        }
        return "HIGH";
    }

    /**
     * The 1000 threshold is inclusive: 1000 is HIGH and 999.9 is NORMAL.
     */
    private String describeVolume(MarketData marketData) {
        if (marketData == null || marketData.getVolume() == null) {
            return "N/A";
        }
        return marketData.getVolume().compareTo(BigDecimal.valueOf(1000)) >= 0 ? "HIGH" : "NORMAL";
    }

    /**
     * A null position counts as closed. Otherwise the status is followed by the side in
     * parentheses.
     */
    private String formatPositionStatus(Position position) {
        if (position == null || position.getStatus() == PositionStatus.CLOSED) {
            return "CLOSED";
        }
        return position.getStatus() + " (" + position.getSide() + ")";
    }

    /**
     * Shows unrealized PnL as a percent of entry notional. For example, entry 100 and size 2 give
     * a notional of 200; a PnL of 5 gives 5/200 = 0.025000, times 100 is 2.500000, rounded to
     * 2.50. Non-open positions and missing or non-positive entry or size give "0.00%".
     */
    private String formatPnlPercent(Position position) {
        if (position == null || position.getStatus() == PositionStatus.CLOSED
                || position.getEntryPrice() == null
                || position.getEntryPrice().compareTo(BigDecimal.ZERO) <= 0
                || position.getSize() == null
                || position.getSize().compareTo(BigDecimal.ZERO) <= 0) {
            return "0.00%";
        }
        BigDecimal notional = position.getEntryPrice().multiply(position.getSize());
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            return "0.00%";
        }
        // The 6-digit division scale keeps precision before the final 2-place rounding.
        // colorizePnl then rescales to 4 places, so 2.50 prints as "2.5000%".
        BigDecimal pnlPct = position.getUnrealizedPnl()
                .divide(notional, 6, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP);
        return colorizePnl(pnlPct) + "%";
    }

    /**
     * Zero is returned without colour codes, so only a real gain or loss is highlighted. Every
     * branch rounds to 4 places, half-up.
     */
    private String colorizePnl(BigDecimal value) {
        if (value == null) {
            return "N/A";
        }
        if (value.compareTo(BigDecimal.ZERO) > 0) {
            return colorize(ANSI_GREEN, value.setScale(4, RoundingMode.HALF_UP).toPlainString());
        }
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            return colorize(ANSI_RED, value.setScale(4, RoundingMode.HALF_UP).toPlainString());
        }
        return value.setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Matches on the enum constant's name: BUY is green, SELL is red, and any other name is
     * yellow.
     */
    private String colorizeSignal(String signalType) {
        return switch (signalType) {
            case "BUY" -> colorize(ANSI_GREEN, signalType);
            case "SELL" -> colorize(ANSI_RED, signalType);
            default -> colorize(ANSI_YELLOW, signalType);
        };
    }

    /**
     * The reset is appended so the colour does not spill into the padding or the next line.
     */
    private String colorize(String color, String value) {
        return color + value + ANSI_RESET;
    }
}
