/*
 * Turns one console line into a command word plus arguments and dispatches it to CLIController.
 * Each outcome, view or error is printed through ConsoleView as a single message. The command word
 * is matched case-insensitively. Arguments keep their case except where they are compared with
 * equalsIgnoreCase or upper-cased for an enum lookup. Every failure is caught and printed as an
 * error without ending the session. That covers missing arguments, bad numbers, unknown enum names
 * and exceptions thrown by the controller. The boolean result is the loop's continue flag, and
 * only exit and quit return false.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class CommandHandler {
    private final CLIController controller;
    private final ConsoleView consoleView;

    public CommandHandler(CLIController controller, ConsoleView consoleView) {
        this.controller = controller;
        this.consoleView = consoleView;
    }

    /**
     * Returns true to keep reading input and false only after exit or quit.
     */
    public boolean handle(String rawCommand) {
        // Null is treated like an empty line, so it never reaches the split below.
        String commandLine = rawCommand == null ? "" : rawCommand.trim();
        if (commandLine.isBlank()) {
            return true;
        }
        // Splitting on whitespace runs after the trim yields no empty tokens; for example "  Close
        // partial 50 " becomes [Close, partial, 50] and the command is "close".
        List<String> parts = List.of(commandLine.split("\\s+"));
        // Locale.ROOT keeps the lowering independent of the JVM default locale, which could
        // otherwise map letters like "I" differently and miss every case label.
        String command = parts.get(0).toLowerCase(Locale.ROOT);

        try {
            switch (command) {
                case "start" -> {
                    controller.startEngine();
                    consoleView.printMessage("Engine started.");
                    return true;
                }
                case "stop" -> {
                    controller.stopEngine();
                    consoleView.printMessage("Engine stopped.");
                    return true;
                }
                case "pause" -> {
                    controller.pauseEngine();
                    consoleView.printMessage("Engine paused.");
                    return true;
                }
                case "resume" -> {
                    controller.resumeEngine();
                    consoleView.printMessage("Engine resumed.");
                    return true;
                }
                case "status" -> {
                    consoleView.renderDashboard(controller.renderSnapshot());
                    return true;
                }
                case "logs" -> {
                    // Defaults to 12 entries; a non-numeric count throws NumberFormatException,
                    // which the outer catch prints.
                    int count = parts.size() > 1 ? Integer.parseInt(parts.get(1)) : 12;
                    consoleView.printLogs(controller.recentEvents(count));
                    return true;
                }
                case "trace" -> {
                    requireArg(parts, "trace requires 'on' or 'off'");
                    boolean enabled = parseToggle(parts.get(1));
                    controller.setTraceEnabled(enabled);
                    consoleView.printMessage("Trace " + (enabled ? "enabled." : "disabled."));
                    return true;
                }
                case "mode" -> {
                    requireArg(parts, "mode requires spot, spot_margin, derivatives, or status");
                    // "status" is checked before the argument is parsed as a mode, so it can never
                    // be taken as a mode name.
                    if ("status".equalsIgnoreCase(parts.get(1))) {
                        consoleView.printMessage("Trading mode=" + controller.tradingMode().name()
                            + " executionMode=" + controller.executionMode().name()
                            + " margin=" + controller.marginStatus().getMessage());
                        return true;
                    }
                    controller.setTradingMode(TradingMode.parse(parts.get(1)));
                    // Echoes the mode read back from the controller rather than the typed text, so
                    // the message shows what the runtime actually holds.
                    consoleView.printMessage("Trading mode set to " + controller.tradingMode().name() + ".");
                    return true;
                }
                // "policy" is an alias for "executionmode".
                case "executionmode", "policy" -> {
                    requireArg(parts, "executionmode requires safe, normal, or aggressive");
                    // Upper-casing lets "safe" match a constant named SAFE; a name with no
                    // matching constant makes valueOf throw IllegalArgumentException, printed as
                    // an error.
                    controller.setExecutionMode(ExecutionMode.valueOf(parts.get(1).toUpperCase(Locale.ROOT)));
                    consoleView.printMessage("Execution mode set to " + controller.executionMode().name() + ".");
                    return true;
                }
                case "display" -> {
                    requireArg(parts, "display requires quiet, normal, or debug");
                    controller.setDisplayMode(DisplayMode.valueOf(parts.get(1).toUpperCase(Locale.ROOT)));
                    consoleView.printMessage("Display mode set to " + controller.displayMode().name() + ".");
                    return true;
                }
                case "leverage" -> {
                    requireArg(parts, "leverage requires a numeric value or status");
                    // "status" is checked first; any other argument must parse as a BigDecimal or
                    // the constructor's NumberFormatException is printed.
                    if ("status".equalsIgnoreCase(parts.get(1))) {
                        var status = controller.leverageStatus();
                        consoleView.printMessage("Leverage status: buy=" + status.getBuyLeverage()
                            + " sell=" + status.getSellLeverage()
                            + " applied=" + status.isApplied()
                            + " message=" + status.getMessage());
                        return true;
                    }
                    var status = controller.setLeverage(new BigDecimal(parts.get(1)));
                    consoleView.printMessage("Leverage update: " + status.getMessage());
                    return true;
                }
                case "margin" -> {
                    requireArg(parts, "margin requires level <value> or status");
                    if ("status".equalsIgnoreCase(parts.get(1))) {
                        var status = controller.marginStatus();
                        consoleView.printMessage("Margin status: level=" + status.getConfiguredLevel()
                            + " enabled=" + status.isEnabled()
                            + " active=" + status.isActive()
                            + " supported=" + status.isSupported()
                            + " message=" + status.getMessage());
                        return true;
                    }
                    // The only write form is "margin level <value>"; for example "margin level 3"
                    // calls setMarginLevel(3), and "margin 3" is rejected here.
                    if (!"level".equalsIgnoreCase(parts.get(1))) {
                        throw new IllegalArgumentException("margin requires level <value> or status");
                    }
                    // requireArg only guaranteed two tokens, so the value token is checked
                    // separately.
                    if (parts.size() < 3) {
                        throw new IllegalArgumentException("margin level requires a value");
                    }
                    var status = controller.setMarginLevel(new BigDecimal(parts.get(2)));
                    consoleView.printMessage("Margin level update: " + status.getMessage());
                    return true;
                }
                case "rules" -> {
                    // Only an explicit "refresh" second token asks the runtime to reload rules;
                    // with no argument or any other argument, the cached rules are shown.
                    var rules = parts.size() > 1 && "refresh".equalsIgnoreCase(parts.get(1))
                        ? controller.refreshRules()
                        : controller.currentRules();
                    consoleView.printMessage(rules.map(value -> "Rules: " + value).orElse("Rules unavailable."));
                    return true;
                }
                case "portfolio" -> {
                    consoleView.printMessage(controller.currentSpotPortfolio()
                        .map(value -> "Portfolio: " + value)
                        .orElse("Spot portfolio unavailable in current mode."));
                    return true;
                }
                // Builds one line from whichever assets are known; with neither asset set, the
                // output is just "Balances: ".
                case "balances" -> {
                    var state = controller.accountState();
                    StringBuilder message = new StringBuilder("Balances: ");
                    // A side is printed only when its asset name is present.
                    if (state.getBaseAsset() != null) {
                        message.append(state.getBaseAsset()).append(" free=").append(state.getBaseFree()).append(" locked=").append(state.getBaseLocked());
                        // Borrowed and interest are appended when either is non-null, so a null
                        // partner prints as "null".
                        if (state.getBaseBorrowed() != null || state.getBaseInterest() != null) {
                            message.append(" borrowed=").append(state.getBaseBorrowed()).append(" interest=").append(state.getBaseInterest());
                        }
                        // The trailing space separates the base section from the quote section
                        // that may follow.
                        message.append(" ");
                    }
                    if (state.getQuoteAsset() != null) {
                        message.append(state.getQuoteAsset()).append(" free=").append(state.getQuoteFree()).append(" locked=").append(state.getQuoteLocked());
                        if (state.getQuoteBorrowed() != null || state.getQuoteInterest() != null) {
                            message.append(" borrowed=").append(state.getQuoteBorrowed()).append(" interest=").append(state.getQuoteInterest());
                        }
                    }
                    consoleView.printMessage(message.toString());
                    return true;
                }
                // Reads the spot portfolio snapshot, so outside spot trading only "Orders
                // unavailable." is printed.
                case "orders" -> {
                    consoleView.printMessage(controller.currentSpotPortfolio()
                        .map(value -> "Open orders=" + value.getOpenOrdersCount() + " lastExecution=" + value.getLastExecution())
                        .orElse("Orders unavailable."));
                    return true;
                }
                case "config" -> {
                    consoleView.printConfig(controller.runtimeStatus().getConfig());
                    return true;
                }
                case "close" -> {
                    // Only "close partial <n>" closes part of the position; anything else,
                    // including "close partial" with no number or "close foo", requests a full
                    // close.
                    if (parts.size() >= 3 && "partial".equalsIgnoreCase(parts.get(1))) {
                        BigDecimal pct = new BigDecimal(parts.get(2));
                        // Converts a percentage to a fraction, e.g. "close partial 25" passes 25 /
                        // 100 = 0.25. Dividing by 100 always gives an exact decimal, so divide
                        // without a MathContext cannot throw here. No range check is made on the
                        // value.
                        controller.closePosition(pct.divide(BigDecimal.valueOf(100)));
                        // stripTrailingZeros with toPlainString prints "25.0" as "25" and avoids
                        // exponent notation such as "1E+2" for 100.
                        consoleView.printMessage("Partial close request submitted for " + pct.stripTrailingZeros().toPlainString() + "%.");
                    } else {
                        controller.closePosition();
                        consoleView.printMessage("Close request submitted.");
                    }
                    return true;
                }
                case "breaker" -> {
                    requireArg(parts, "breaker requires status");
                    // Status is the only subcommand; resetting the breakers is the separate
                    // "resetbreaker" command.
                    if ("status".equalsIgnoreCase(parts.get(1))) {
                        var health = controller.exchangeHealth();
                        consoleView.printMessage("Breaker status: open=" + health.isCircuitBreakerOpen()
                            + " reason=" + health.getCircuitBreakerReason()
                            + " failures=" + health.getConsecutiveTransientFailures()
                            + " lastError=" + health.getLastError());
                        return true;
                    }
                    throw new IllegalArgumentException("breaker requires status");
                }
                case "degraded" -> {
                    requireArg(parts, "degraded requires on, off, or status");
                    if ("status".equalsIgnoreCase(parts.get(1))) {
                        consoleView.printMessage("Degraded mode=" + controller.isDegradedMode()
                            + " reason=" + controller.degradedReason());
                        return true;
                    }
                    // Anything other than status must be on, off, true or false, or parseToggle
                    // throws.
                    boolean enabled = parseToggle(parts.get(1));
                    controller.setDegradedMode(enabled);
                    consoleView.printMessage("Degraded mode " + (enabled ? "enabled." : "disabled."));
                    return true;
                }
                case "buy", "sell" -> {
                    // The lowered command word is upper-cased back to find the SignalType constant
                    // of the same name, so "buy" and "sell" reach openManualPosition.
                    var result = controller.openManualPosition(SignalType.valueOf(command.toUpperCase(Locale.ROOT)));
                    consoleView.printMessage(command.toUpperCase(Locale.ROOT) + " request: " + result.getStatus() + " - " + result.getMessage());
                    return true;
                }
                case "resetbreaker" -> {
                    controller.resetCircuitBreakers();
                    consoleView.printMessage("Circuit breakers reset.");
                    return true;
                }
                case "help" -> {
                    consoleView.printHelp();
                    return true;
                }
                case "exit", "quit" -> {
                    // Shutdown happens here, so returning false lets run end its loop without
                    // calling shutdown again.
                    controller.shutdown();
                    consoleView.printMessage("Exiting CLI.");
                    return false;
                }
                default -> {
                    // Echoes the raw, untrimmed input so the operator sees exactly what was typed,
                    // then prints the full help.
                    consoleView.printError("Unknown command: " + rawCommand);
                    consoleView.printHelp();
                    return true;
                }
            }
        } catch (Exception exception) {
            consoleView.printError(exception.getMessage());
            return true;
        }
    }

    /**
     * Only checks that a second token exists; its content is validated by the caller.
     */
    private void requireArg(List<String> parts, String message) {
        if (parts.size() < 2) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Accepts on/true and off/false in any letter case and rejects everything else with an
     * IllegalArgumentException.
     */
    private boolean parseToggle(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException("Expected on/off");
        };
    }
}
