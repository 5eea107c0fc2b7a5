/*
 * Connects the interactive console to the agent runtime. Operator actions go to AgentRuntime and
 * are each recorded through EventLogger, while read-only queries pass straight through. run()
 * prints the banner and starts the heartbeat unless quiet mode is set. It then hands each input
 * line to CommandHandler until the handler returns false or input ends. The display mode sits in
 * an AtomicReference that setDisplayMode writes and that renderSnapshot reads, the same supplier
 * HeartbeatRenderer is built with. Each dashboard's event list therefore follows the mode current
 * when it is built.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.model.SignalType;

import java.math.BigDecimal;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class CLIController {
    private final AgentRuntime runtime;
    private final ConsoleView consoleView;
    private final EventLogger eventLogger;
    private final AccountService accountService;
    private final HeartbeatRenderer heartbeatRenderer;
    private final CommandHandler commandHandler;
    /**
     * Fixed at construction; it decides both the initial display mode and whether the heartbeat is
     * ever started.
     */
    private final boolean operatorQuietMode;
    private final AtomicReference<DisplayMode> displayMode;

    public CLIController(AgentRuntime runtime,
                         ConsoleView consoleView,
                         EventLogger eventLogger,
                         AccountService accountService) {
        this.runtime = runtime;
        this.consoleView = consoleView;
        this.eventLogger = eventLogger;
        this.accountService = accountService;
        // Boolean.getBoolean reads a JVM system property, not an environment variable, so quiet
        // mode needs -DOPERATOR_QUIET_MODE=true at launch.
        this.operatorQuietMode = Boolean.getBoolean("OPERATOR_QUIET_MODE");
        this.displayMode = new AtomicReference<>(operatorQuietMode ? DisplayMode.QUIET : DisplayMode.NORMAL);
        // Passing a method reference rather than a built string makes every heartbeat build a
        // fresh dashboard from current runtime, account and event state.
        this.heartbeatRenderer = new HeartbeatRenderer(this::renderSnapshot, consoleView);
        // The handler calls back into this controller for every command, so the two hold
        // references to each other.
        this.commandHandler = new CommandHandler(this, consoleView);
    }

    /**
     * Blocks the calling thread until exit, quit or end of input.
     */
    public void run(Scanner scanner) {
        // In quiet mode only the short banner is printed and no heartbeat runs, so the dashboard
        // appears only on the "status" command.
        if (operatorQuietMode) {
            consoleView.printOperatorQuietBanner(runtime.status().getConfig());
        } else {
            consoleView.printBanner();
            consoleView.printConfig(runtime.status().getConfig());
            // The heartbeat period reuses the engine cycle delay, so the dashboard refreshes about
            // once per trading cycle.
            heartbeatRenderer.start(runtime.status().getConfig().getCycleDelayMillis());
        }
        boolean active = true;
        while (active) {
            try {
                // nextLine throws NoSuchElementException once input is closed (end of stream or
                // piped input exhausted), which is treated like an exit and triggers a full
                // shutdown.
                String input = scanner.nextLine();
                // Only exit and quit return false, and those already call shutdown, so this path
                // ends the loop without shutting down twice.
                active = commandHandler.handle(input);
            } catch (NoSuchElementException ignored) {
                shutdown();
                active = false;
            }
        }
    }

    public void startEngine() {
        runtime.start();
        eventLogger.log(EventType.SYSTEM, "Engine started");
    }

    public void stopEngine() {
        runtime.stop();
        eventLogger.log(EventType.SYSTEM, "Engine stopped");
    }

    public void pauseEngine() {
        runtime.pause();
        eventLogger.log(EventType.SYSTEM, "Engine paused");
    }

    public void resumeEngine() {
        runtime.resume();
        eventLogger.log(EventType.SYSTEM, "Engine resumed");
    }

    public void closePosition() {
        runtime.closePosition();
        eventLogger.log(EventType.ORDER, "Manual close requested");
    }

    public void closePosition(BigDecimal fraction) {
        runtime.closePosition(fraction);
        eventLogger.log(EventType.ORDER, "Manual partial close requested: " + fraction);
    }

    /**
     * The result status is logged whether or not the order went through.
     */
    public ExecutionResult openManualPosition(SignalType side) {
        ExecutionResult result = runtime.openManualPosition(side);
        eventLogger.log(EventType.ORDER, "Manual " + side + " request result: " + result.getStatus());
        // Starts the engine only when the manual order actually executed and the engine was idle,
        // so the opened position is monitored; a rejected order leaves a stopped engine stopped.
        if (result.isExecuted() && !runtime.isRunning()) {
            runtime.start();
            eventLogger.log(EventType.SYSTEM, "Engine auto-started to monitor manual position");
        }
        return result;
    }

    public void setTraceEnabled(boolean enabled) {
        runtime.setTraceEnabled(enabled);
        eventLogger.log(EventType.SYSTEM, "Trace " + (enabled ? "enabled" : "disabled"));
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode.set(mode);
        eventLogger.log(EventType.SYSTEM, "Display mode set to " + mode.name());
    }

    public void resetCircuitBreakers() {
        runtime.resetCircuitBreakers();
        eventLogger.log(EventType.SYSTEM, "Circuit breakers reset");
    }

    public void setDegradedMode(boolean enabled) {
        // Enabling records "CLI_OPERATOR" as the reason and disabling records "NONE".
        runtime.setDegradedMode(enabled, enabled ? "CLI_OPERATOR" : "NONE");
        eventLogger.log(EventType.SYSTEM, enabled ? "Degraded mode enabled" : "Degraded mode disabled");
    }

    public boolean isDegradedMode() { return runtime.isDegradedMode(); }
    public String degradedReason() { return runtime.degradedReason(); }
    public ExchangeHealthSnapshot exchangeHealth() { return runtime.exchangeHealth(); }

    public void setExecutionMode(ExecutionMode mode) {
        runtime.setExecutionMode(mode);
        eventLogger.log(EventType.SYSTEM, "Execution mode set to " + mode.name());
    }

    public ExecutionMode executionMode() { return runtime.executionMode(); }

    public LeverageSettings setLeverage(BigDecimal leverage) {
        var status = runtime.setLeverage(leverage);
        eventLogger.log(EventType.SYSTEM, "Leverage request: " + status.getMessage());
        return status;
    }

    public LeverageSettings leverageStatus() { return runtime.leverageStatus(); }
    public Optional<ExchangeInstrumentRules> currentRules() { return runtime.currentRules(); }
    public Optional<ExchangeInstrumentRules> refreshRules() { return runtime.refreshRules(); }
    public void setTradingMode(TradingMode tradingMode) {
        runtime.setTradingMode(tradingMode);
        eventLogger.log(EventType.SYSTEM, "Trading mode set to " + tradingMode.name());
    }
    public TradingMode tradingMode() { return runtime.tradingMode(); }

    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        var status = runtime.setMarginLevel(marginLevel);
        eventLogger.log(EventType.SYSTEM, "Margin level updated: " + status.getMessage());
        return status;
    }

    public MarginStatus marginStatus() { return runtime.marginStatus(); }

    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() { return runtime.currentSpotPortfolio(); }

    /**
     * Yields at most one entry, the spot portfolio's last execution, and an empty list when there
     * is no portfolio or no last execution.
     */
    public List<OrderResponse> openOrders() {
        return runtime.status().getSpotPortfolio() != null
            ? runtime.status().getSpotPortfolio().getLastExecution() == null ? List.of() : List.of(runtime.status().getSpotPortfolio().getLastExecution())
            : List.of();
    }

    public DisplayMode displayMode() {
        return displayMode.get();
    }

    public List<EventLogEntry> recentEvents(int count) {
        return eventLogger.recent(count);
    }

    public EngineStatus runtimeStatus() {
        return runtime.status();
    }

    public AccountState accountState() {
        return accountService.latestState();
    }

    public String renderSnapshot() {
        // Combines engine status, latest account state and the mode-filtered event list into one
        // rendered string, using the display mode read at call time.
        return consoleView.buildDashboard(runtime.status(), accountService.latestState(), eventsForDisplayMode(), displayMode());
    }

    /**
     * The heartbeat is stopped before the runtime, so no more dashboards are requested while the
     * engine winds down.
     */
    public void shutdown() {
        heartbeatRenderer.stop();
        runtime.stop();
        eventLogger.log(EventType.SYSTEM, "CLI shutdown");
    }

    /**
     * Each mode picks a window size and a type filter: QUIET keeps the last 12 order, error and
     * system events, NORMAL the last 16 of the listed types, DEBUG the last 24 with no filter.
     */
    private List<EventLogEntry> eventsForDisplayMode() {
        return switch (displayMode()) {
            case QUIET -> eventLogger.recentByTypes(12, EventType.ORDER, EventType.ERROR, EventType.SYSTEM);
            case NORMAL -> eventLogger.recentByTypes(16, EventType.SYSTEM, EventType.MARKET, EventType.SIGNAL, EventType.AI, EventType.RISK, EventType.ORDER, EventType.ERROR);
            case DEBUG -> eventLogger.recent(24);
        };
    }
}
