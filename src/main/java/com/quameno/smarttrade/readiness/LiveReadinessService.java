/*
 * Builds a live-trading readiness report by running a fixed sequence of checks against an
 * AgentConfig and a LiveReadinessProbe, turning each into a ReadinessItem with a status, a
 * criticality flag, a message and a corrective action. check decides once whether to do a full
 * live check or a simulation pass. In simulation, probe-backed checks become WARNING placeholders
 * and every BLOCKING item is demoted afterwards. SPOT_MARGIN adds debt, liability and lifecycle
 * checks that share the account snapshot, candle price, position and repayable amounts. The report
 * is ready only when no final item passes LegacyReadinessPolicy.blocksLive.
 */
package com.quameno.smarttrade.readiness;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.StrategyProfileResolver;
import com.quameno.smarttrade.config.StrategyProfileSettings;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.MarginAvailabilitySnapshot;
import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.SymbolSpec;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.validation.ReplayAutoRefreshResult;
import com.quameno.smarttrade.validation.ReplayAutoRefreshService;
import com.quameno.smarttrade.validation.ReplayGateResult;
import com.quameno.smarttrade.validation.ReplayValidationService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real-trading readiness gate.
 *
 * Checks run in this order: configuration, keys, exchange, data, account access,
 * safety state, economic evidence and explicit AI fallback.
 */
public class LiveReadinessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiveReadinessService.class);

    /**
     * Runs the replay gate in checkReplay. It is called once, and a second time only after an
     * auto-refresh completes.
     */
    private final ReplayValidationService replayValidationService;
    /**
     * May be null when built through the two-argument constructor. shouldAutoRefreshReplay then
     * returns false, so refresh is never called on a null service.
     */
    private final ReplayAutoRefreshService replayAutoRefreshService;
    /**
     * Supplies the report timestamp, the freshness reference for candles and the instant passed to
     * every replay validation, so a fixed clock makes results reproducible.
     */
    private final Clock clock;

    /**
     * Default wiring builds both replay services from the same ObjectMapper and measures time with
     * the UTC system clock.
     */
    public LiveReadinessService(ObjectMapper objectMapper) {
        this(new ReplayValidationService(objectMapper),
                new ReplayAutoRefreshService(objectMapper),
                Clock.systemUTC());
    }

    /**
     * Leaves the auto-refresh service null, which turns off replay auto-refresh; a failed replay
     * gate is then reported as is.
     */
    public LiveReadinessService(ReplayValidationService replayValidationService, Clock clock) {
        this(replayValidationService, null, clock);
    }

    /**
     * Primary constructor; the other two delegate here.
     */
    public LiveReadinessService(ReplayValidationService replayValidationService,
                                ReplayAutoRefreshService replayAutoRefreshService,
                                Clock clock) {
        this.replayValidationService = replayValidationService;
        this.replayAutoRefreshService = replayAutoRefreshService;
        this.clock = clock;
    }

    /**
     * Items are appended in check order, and that order is the order of the report's items list.
     * The final execution_simulation item is computed from everything added before it, so new
     * checks must be added above it to count.
     */
    public LiveReadinessReport check(AgentConfig config, LiveReadinessProbe probe, Path replayReportsDirectory) {
        // One timestamp for the whole run, used both as checkedAt and as "now" for candle
        // freshness, so all market data checks share the same reference.
        Instant checkedAt = clock.instant();
        // Any real-data flag being off forces the full live path. For example, simulationMode=true
        // with executionSimulationMode=false still probes the exchange. A null config always takes
        // the simulation path, and the probe is then not read for probe-backed items.
        boolean fullLiveCheck = config != null &&
                (!config.isSimulationMode() || !config.isExecutionSimulationMode());
        List<ReadinessItem> items = new ArrayList<>();

        // categoryAligned is evaluated twice for status and message; it has no side effects, so
        // both always agree.
        add(items, "trading_mode_category", "Trading mode/category",
                categoryAligned(config) ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                categoryAligned(config) ? "tradingMode and bybitCategory are aligned" : "tradingMode and bybitCategory are not aligned",
                "Use bybitCategory=spot for SPOT/SPOT_MARGIN and bybitCategory=linear for DERIVATIVES");

        // Only checks that key and secret are non-blank in config; it never contacts the exchange,
        // and the values are never put into the message.
        add(items, "api_keys", "API keys",
                bybitKeysPresent(config) ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                bybitKeysPresent(config) ? "Bybit credentials are present" : "Bybit credentials are missing",
                "Configure SMARTTRADE_BYBIT_API_KEY and SMARTTRADE_BYBIT_API_SECRET outside logs/config output");

        // Runs in both modes because it needs only config; a missing config yields BLOCKING here,
        // which the simulation demotion later turns into WARNING.
        checkStrategyProfile(items, config);

        // The lambda defers the probe call, so in simulation probe.checkExchangeReachable is never
        // invoked and a null probe is tolerated.
        addProbeItem(items, fullLiveCheck, "exchange_reachable", "Exchange reachable", true,
                "Bybit public API is reachable",
                "Bybit exchange reachability was not verified in simulation",
                "Check network, base URL, Bybit status, and firewall",
                () -> probe.checkExchangeReachable());

        // Candles are read once and reused for freshness checks and as the fallback debt reference
        // price. A fetch failure adds a market_data_fetch BLOCKING item and yields an empty list,
        // which then makes both freshness items BLOCKING too.
        List<MarketData> candles = fullLiveCheck ? readCandles(probe, config, items) : List.of();
        // Simulation adds the same two ids as the live branch, so the report has a
        // market_data_fresh and closed_candle entry in both modes.
        if (fullLiveCheck) {
            checkMarketData(items, config, candles, checkedAt);
        } else {
            add(items, "market_data_fresh", "Market data fresh", ReadinessStatus.WARNING, true,
                    "Market data freshness was not verified in simulation",
                    "Run live readiness with simulationMode=false or executionSimulationMode=false before real trading");
            add(items, "closed_candle", "Closed candle", ReadinessStatus.WARNING, true,
                    "Closed candle availability was not verified in simulation",
                    "Run live readiness against exchange candles before real trading");
        }

        // Same deferred-probe pattern as reachability; only a thrown exception counts as failure,
        // and any normal return is reported OK.
        addProbeItem(items, fullLiveCheck, "exchange_rules", "Exchange rules", true,
                "Exchange instrument rules are loaded",
                "Exchange rules were not loaded in simulation",
                "Refresh Bybit instrument rules for the configured symbol/category",
                () -> probe.loadExchangeRules());

        // Kept for the margin checks below. A read failure adds balance_fetch and leaves this
        // null, which checkAccount then reports as a second BLOCKING item.
        AccountSnapshot accountSnapshot = fullLiveCheck ? readAccount(probe, items) : null;
        if (fullLiveCheck) {
            checkAccount(items, accountSnapshot);
        } else {
            add(items, "balance_readable", "Balance readable", ReadinessStatus.WARNING, true,
                    "Wallet balance was not read in simulation",
                    "Verify signed Bybit wallet access before disabling execution simulation");
        }

        // Margin-specific checks run only for SPOT_MARGIN. Every other mode gets OK, non-critical
        // placeholders with the same ids so the report shape does not change.
        if (config != null && config.getTradingMode() == TradingMode.SPOT_MARGIN) {
            MarginAvailabilitySnapshot margin = fullLiveCheck ? readMargin(probe, items) : null;
            if (fullLiveCheck) {
                checkMargin(items, margin);
                // Liabilities and operations are read before any margin evaluation. On failure
                // each returns an empty list after adding its own fetch item, so the later checks
                // see no records rather than crashing.
                List<MarginLiabilityRecord> liabilities = readLiabilities(probe, items);
                List<MarginOperationRecord> marginOperations = readMarginOperations(probe, items);
                // Exceptions are swallowed here because checkPosition reads the position again
                // later and reports the failure there. Debt checks just treat the position as
                // absent.
                Position position = readPositionQuietly(probe);
                // Orphan detection uses only persisted liability records, not the exchange
                // snapshot.
                checkOrphanLiabilities(items, liabilities);
                // The latest candle close is the fallback price when the position carries no
                // positive current price.
                checkMarginDebtAndExposure(items, config, liabilities, marginOperations,
                        accountSnapshot, position, latestMarketPrice(candles), probe);
                // Reads repayable amounts from the probe again, independently of the debt check,
                // so the two items may reflect slightly different exchange reads.
                checkExecutionLifecycleCapability(items, config, accountSnapshot, margin,
                        marginOperations, position, probe);
            } else {
                add(items, "margin_borrow_readable", "Margin/borrow readable", ReadinessStatus.WARNING, true,
                        "Margin and borrow state were not read in simulation",
                        "Verify spot margin endpoints before live SPOT_MARGIN trading");
                add(items, "orphan_liability", "Orphan liability", ReadinessStatus.WARNING, true,
                        "Orphan liability state was not verified in simulation",
                        "Reconcile liabilities before live SPOT_MARGIN trading");
                add(items, "margin_debt_exposure", "Margin debt/exposure", ReadinessStatus.WARNING, true,
                        "Margin debt/exposure classification was not verified in simulation",
                        "Run live readiness before real SPOT_MARGIN trading");
                add(items, "execution_lifecycle_capability", "Execution lifecycle capability",
                        ReadinessStatus.WARNING, true,
                        "Open/reduce/close/repay lifecycle capability was not verified in simulation",
                        "Run live readiness before real SPOT_MARGIN trading");
            }
        } else {
            // OK and non-critical, so these placeholders can never trigger the
            // execution_simulation block.
            add(items, "margin_borrow_readable", "Margin/borrow readable", ReadinessStatus.OK, false,
                    "Margin/borrow check is not required for this trading mode", null);
            add(items, "orphan_liability", "Orphan liability", ReadinessStatus.OK, false,
                    "Orphan liability check is not required for this trading mode", null);
            add(items, "margin_debt_exposure", "Margin debt/exposure", ReadinessStatus.OK, false,
                    "Margin debt/exposure check is not required for this trading mode", null);
            add(items, "execution_lifecycle_capability", "Execution lifecycle capability",
                    ReadinessStatus.OK, false,
                    "Spot margin lifecycle capability check is not required for this trading mode", null);
        }

        // Circuit breaker, position and replay checks need probe or filesystem access and only run
        // in full live mode. Their simulation placeholders reuse the same ids.
        if (fullLiveCheck) {
            checkExchangeHealth(items, probe);
            checkPosition(items, probe, config);
            checkReplay(items, config, replayReportsDirectory);
        } else {
            add(items, "circuit_breaker", "Circuit breaker", ReadinessStatus.WARNING, true,
                    "Circuit breaker state was not verified in simulation",
                    "Reset/verify circuit breakers before real execution");
            add(items, "position_state", "Position state", ReadinessStatus.WARNING, true,
                    "Position state integrity was not verified in simulation",
                    "Verify persisted position state before real execution");
            add(items, "replay_gate", "Replay gate", ReadinessStatus.WARNING, true,
                    "Replay gate was not enforced because simulation is fully enabled",
                    "Generate an approved replay report before live trading");
        }

        // Runs in both modes since it only inspects config.
        checkAi(items, config);

        // BLOCKING only when real execution is enabled and some earlier critical item already
        // blocks live. With executionSimulationMode=true this item is always OK, and the message
        // only reports whether real execution is enabled.
        add(items, "execution_simulation", "Execution simulation",
                config != null && !config.isExecutionSimulationMode() && hasCriticalBlocking(items)
                        ? ReadinessStatus.BLOCKING
                        : ReadinessStatus.OK,
                true,
                config != null && config.isExecutionSimulationMode()
                        ? "Real order execution is disabled"
                        : "Real order execution requires every critical item to be OK",
                "Keep executionSimulationMode=true until live readiness is clean");

        // In simulation every BLOCKING item, including ones produced by config checks, is
        // rewritten as WARNING with an explanatory suffix, so no item keeps BLOCKING status in the
        // simulation result.
        List<ReadinessItem> finalItems = fullLiveCheck ? items : demoteBlockingForSimulation(items);
        // Readiness is decided by LegacyReadinessPolicy.blocksLive, not by raw status, so a
        // BLOCKING item that the policy does not accept does not stop live trading.
        List<ReadinessItem> blocking = finalItems.stream().filter(LegacyReadinessPolicy::blocksLive).toList();
        // Warnings collect WARNING items plus BLOCKING items that the policy does not treat as
        // live-blocking, so the latter are still surfaced.
        List<ReadinessItem> warnings = finalItems.stream()
                .filter(item -> item.getStatus() == ReadinessStatus.WARNING
                        || (item.getStatus() == ReadinessStatus.BLOCKING && !LegacyReadinessPolicy.blocksLive(item)))
                .toList();
        // ready is true exactly when the blocking list is empty; OK items appear only in items.
        LiveReadinessReport report = LiveReadinessReport.builder()
                .ready(blocking.isEmpty())
                .items(finalItems)
                .blockingItems(blocking)
                .warnings(warnings)
                .checkedAt(checkedAt)
                .build();
        // Logs only counts and the ready flag, never item messages.
        LOGGER.info("module=live_readiness action=checked data={{ready={},blockingItems={},warnings={}}}",
                report.isReady(), blocking.size(), warnings.size());
        return report;
    }

    /**
     * Returns a new list and leaves the input list unchanged. Non-BLOCKING items are passed
     * through as the same instances, while BLOCKING ones are rebuilt via toBuilder with status and
     * message changed and all other fields kept.
     */
    private List<ReadinessItem> demoteBlockingForSimulation(List<ReadinessItem> items) {
        return items.stream()
                .map(item -> item.getStatus() == ReadinessStatus.BLOCKING
                        ? item.toBuilder()
                        .status(ReadinessStatus.WARNING)
                        .message(item.getMessage() + " (not blocking while simulationMode=true and executionSimulationMode=true)")
                        .build()
                        : item)
                .toList();
    }

    /**
     * Non-critical items are ignored even if blocksLive accepts them; for example the full-mode
     * replay_gate item is added with critical=false and so never drives execution_simulation to
     * BLOCKING.
     */
    private boolean hasCriticalBlocking(List<ReadinessItem> items) {
        return items.stream().anyMatch(item -> item.isCritical() && LegacyReadinessPolicy.blocksLive(item));
    }

    /**
     * BLOCKING only when the profile gate is enabled and the configured timeframe is not
     * executable for the profile. A non-executable timeframe with the gate off is OK and is
     * reported through the gateEnabled value in the message.
     */
    private void checkStrategyProfile(List<ReadinessItem> items, AgentConfig config) {
        if (config == null) {
            add(items, "strategy_profile", "Strategy profile", ReadinessStatus.BLOCKING, true,
                    "Config is missing; strategy profile cannot be evaluated",
                    "Load a valid agent config");
            return;
        }
        // Resolved settings supply the profile name and allowed timeframes for the message only;
        // the decision itself comes from executableTimeframe.
        StrategyProfileSettings profile = StrategyProfileResolver.settings(config);
        boolean executable = StrategyProfileResolver.executableTimeframe(config);
        ReadinessStatus status = config.isStrategyProfileGateEnabled() && !executable
                ? ReadinessStatus.BLOCKING
                : ReadinessStatus.OK;
        String message = "strategyProfile=" + profile.getProfile()
                + " interval=" + config.getBybitInterval()
                + " allowedTimeframes=" + profile.getAllowedTimeframes()
                + " gateEnabled=" + config.isStrategyProfileGateEnabled();
        add(items, "strategy_profile", "Strategy profile", status, true, message,
                status == ReadinessStatus.OK
                        ? null
                        : "Use the profile executable timeframe or disable strategyProfileGateEnabled for diagnostics only");
    }

    /**
     * The replay gate is validated, optionally auto-refreshed, then revalidated. The item's status
     * comes from LegacyReadinessPolicy.replayStatus and is always non-critical here.
     */
    private void checkReplay(List<ReadinessItem> items, AgentConfig config, Path reportsDirectory) {
        ReplayGateResult replay = replayValidationService.validateStartup(config, reportsDirectory, clock.instant());
        ReplayAutoRefreshResult autoRefresh = null;
        // Auto-refresh runs only for a failed gate and only when config asks for replay before
        // live and a refresh service exists.
        if (!replay.allowed() && shouldAutoRefreshReplay(config)) {
            autoRefresh = replayAutoRefreshService.refresh(config, reportsDirectory);
            if (autoRefresh.completed()) {
                // Revalidates with a fresh clock instant, so a report produced by the refresh is
                // judged as of now. A failed refresh keeps the first result.
                replay = replayValidationService.validateStartup(config, reportsDirectory, clock.instant());
            }
        }
        // The message starts from the final gate reason, so after a successful refresh it reflects
        // the revalidated result.
        String message = replay.reason();
        if (autoRefresh != null && autoRefresh.attempted()) {
            message += " | autoReplayBeforeLive=" + (autoRefresh.completed() ? "completed" : "failed")
                    + " reason=" + autoRefresh.reason()
                    + (autoRefresh.reportPath() == null ? "" : " report=" + autoRefresh.reportPath());
        }
        // A refused gate is labelled as an economic warning requiring acknowledgement instead of a
        // hard block, and the status mapping is left to LegacyReadinessPolicy.
        ReadinessStatus status = LegacyReadinessPolicy.replayStatus(replay.allowed());
        add(items, "replay_gate", "Replay gate", status, false, replay.allowed()
                ? message
                : message + " | classification=ECONOMIC_VALIDATION_WARNING_REQUIRES_ACKNOWLEDGEMENT",
                replay.allowed() ? null : "Review Data Pack/lab evidence and require conscious user acknowledgement before live");
    }

    /**
     * All four conditions are needed. The null check on the service makes the two-argument
     * constructor's null service harmless.
     */
    private boolean shouldAutoRefreshReplay(AgentConfig config) {
        return config != null
                && config.isLiveRequiresReplay()
                && config.isAutoReplayBeforeLive()
                && replayAutoRefreshService != null;
    }

    /**
     * Three outcomes: enabled without a key is critical BLOCKING, enabled with a key is OK, and
     * disabled is a non-critical WARNING because local fallback is then explicit. A missing config
     * blocks.
     */
    private void checkAi(List<ReadinessItem> items, AgentConfig config) {
        if (config == null) {
            add(items, "ai_availability", "OpenAI/fallback", ReadinessStatus.BLOCKING, true,
                    "Config is missing; AI availability cannot be evaluated", "Load a valid agent config");
            return;
        }
        // Checked before the plain enabled case so that a blank key never reaches the OK branch.
        if (config.isOpenAiEnabled() && isBlank(config.getOpenAiApiKey())) {
            add(items, "ai_availability", "OpenAI/fallback", ReadinessStatus.BLOCKING, true,
                    "OpenAI is enabled but its API key is missing; fallback is not explicit",
                    "Set SMARTTRADE_OPENAI_API_KEY or set openAiEnabled=false to explicitly use local fallback");
            return;
        }
        if (config.isOpenAiEnabled()) {
            add(items, "ai_availability", "OpenAI/fallback", ReadinessStatus.OK, true,
                    "OpenAI is enabled and configured", null);
            return;
        }
        // Non-critical, so an intentional local fallback never makes execution_simulation block.
        add(items, "ai_availability", "OpenAI/fallback", ReadinessStatus.WARNING, false,
                "OpenAI is disabled; local fallback is explicit",
                "Enable OpenAI only after validating key availability and fallback behavior");
    }

    /**
     * A null position means start flat, unless the state file exists but is blank. A non-null
     * position is checked for symbol and open-state coherence, and any probe exception becomes a
     * critical BLOCKING item.
     */
    private void checkPosition(List<ReadinessItem> items, LiveReadinessProbe probe, AgentConfig config) {
        try {
            Position position = probe.currentPosition();
            if (position == null) {
                // Distinguishes an empty state file, which gives WARNING, from a missing file or
                // no configured path, which gives OK.
                if (positionStateFileBlank(config)) {
                    add(items, "position_state", "Position state", ReadinessStatus.WARNING, true,
                            "position-state.json is empty; startup may proceed only if exchange exposure and liability checks are clean",
                            "Reconcile exchange exposure and rewrite a flat position-state.json before enabling unattended live trading");
                } else {
                    add(items, "position_state", "Position state", ReadinessStatus.OK, true,
                            "No persisted position state; system will start flat", null);
                }
                return;
            }
            // With no config the expected symbol is null, which makes the symbol check pass.
            String expectedSymbol = config == null ? null : config.getSymbol();
            // Either side blank counts as coherent, and comparison ignores case; for example
            // "btcusdt" matches "BTCUSDT".
            boolean symbolCoherent = isBlank(expectedSymbol) || isBlank(position.getSymbol())
                    || expectedSymbol.equalsIgnoreCase(position.getSymbol());
            // Only OPEN positions are validated: they need a side other than NONE and positive
            // size and entry price. Any other status is coherent regardless of these fields.
            boolean openCoherent = position.getStatus() != PositionStatus.OPEN
                    || (position.getSide() != null
                    && position.getSide() != SignalType.NONE
                    && positive(position.getSize())
                    && positive(position.getEntryPrice()));
            add(items, "position_state", "Position state",
                    symbolCoherent && openCoherent ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                    symbolCoherent && openCoherent
                            ? "Position state is internally consistent"
                            : "Position state is inconsistent",
                    "Repair or archive position-state.json after reconciling exchange exposure");
        } catch (Exception ex) {
            // The exception message is included via safeMessage, so a blank message still yields
            // at least the exception class name.
            add(items, "position_state", "Position state", ReadinessStatus.BLOCKING, true,
                    "Unable to read position state: " + safeMessage(ex),
                    "Repair position-state.json before live trading");
        }
    }

    /**
     * True only when a configured path points to an existing file whose whole content is blank.
     * Any IO or path error is swallowed and treated as not blank.
     */
    private boolean positionStateFileBlank(AgentConfig config) {
        if (config == null || config.getPositionStateFilePath() == null
                || config.getPositionStateFilePath().isBlank()) {
            return false;
        }
        try {
            Path path = Path.of(config.getPositionStateFilePath());
            // Files.exists is checked first so a missing file returns false without attempting a
            // read.
            return Files.exists(path) && Files.readString(path).isBlank();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Blocks when the exchange health snapshot reports blocked execution or an open breaker, and
     * also blocks when the snapshot cannot be read.
     */
    private void checkExchangeHealth(List<ReadinessItem> items, LiveReadinessProbe probe) {
        try {
            ExchangeHealthSnapshot health = probe.exchangeHealth();
            // A null snapshot counts as not blocked and yields OK. health is dereferenced for the
            // reason only when blocked, which implies non-null.
            boolean blocked = health != null && (health.isExecutionBlocked() || health.isCircuitBreakerOpen());
            add(items, "circuit_breaker", "Circuit breaker",
                    blocked ? ReadinessStatus.BLOCKING : ReadinessStatus.OK, true,
                    blocked ? "Exchange circuit breaker is active: " + safe(health.getCircuitBreakerReason())
                            : "No active exchange circuit breaker",
                    "Reset circuit breaker only after the underlying exchange/network issue is fixed");
        } catch (Exception ex) {
            add(items, "circuit_breaker", "Circuit breaker", ReadinessStatus.BLOCKING, true,
                    "Unable to read circuit breaker state: " + safeMessage(ex),
                    "Verify exchange health provider before live trading");
        }
    }

    /**
     * Any single open orphan record is enough to block; the message gives only the count, not
     * which records.
     */
    private void checkOrphanLiabilities(List<ReadinessItem> items, List<MarginLiabilityRecord> liabilities) {
        List<MarginLiabilityRecord> orphan = liabilities.stream()
                .filter(this::isOpenOrphanLiability)
                .toList();
        add(items, "orphan_liability", "Orphan liability",
                orphan.isEmpty() ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                orphan.isEmpty()
                        ? "No open orphan liability detected"
                        : "Open orphan liability detected count=" + orphan.size(),
                "Repay or reconcile orphan liabilities before live SPOT_MARGIN trading");
    }

    /**
     * A record is an open orphan when its outstanding amount is positive, its status is null or
     * OPEN ignoring case, and its source contains ORPHAN or its operation id contains MOP-ORPHAN,
     * compared after uppercasing.
     */
    private boolean isOpenOrphanLiability(MarginLiabilityRecord liability) {
        if (liability == null || !positive(liability.getOutstandingAmount())) {
            return false;
        }
        // Unlike the debt check below, a null status here is treated as open.
        boolean open = liability.getStatus() == null
                || "OPEN".equalsIgnoreCase(liability.getStatus());
        String source = safe(liability.getSource()).toUpperCase();
        String operationId = safe(liability.getOperationId()).toUpperCase();
        return open && (source.contains("ORPHAN") || operationId.contains("MOP-ORPHAN"));
    }

    /**
     * Combines exchange-reported debt, persisted liability records and persisted recovery
     * operations into one status. Material exchange debt, or persisted debt the exchange does not
     * confirm as cleared, is BLOCKING. A positive position below the notional threshold is a dust
     * WARNING, and anything else is OK.
     */
    private void checkMarginDebtAndExposure(List<ReadinessItem> items,
                                            AgentConfig config,
                                            List<MarginLiabilityRecord> liabilities,
                                            List<MarginOperationRecord> marginOperations,
                                            AccountSnapshot accountSnapshot,
                                            Position position,
                                            BigDecimal marketPrice,
                                            LiveReadinessProbe probe) {
        // Falls back to BTCUSDT when no symbol is configured, and that symbol determines base and
        // quote assets and the notional threshold.
        String symbol = config == null || isBlank(config.getSymbol())
                ? "BTCUSDT"
                : config.getSymbol();
        SymbolSpec spec = SymbolResolver.resolve(symbol);

        // Price preference: the position's current price, then the latest candle close. If both
        // are missing or non-positive the price stays zero, which switches base debt to a
        // quantity-based materiality rule.
        BigDecimal price = positiveValue(position == null ? null : position.getCurrentPrice());

        if (price.compareTo(BigDecimal.ZERO) <= 0) {

            price = positiveValue(marketPrice);

        }
        // Debt and exposure materiality share this single notional threshold.
        BigDecimal materiality = ExchangeExecutionFloorPolicy.effectiveMinNotional(symbol, null);
        // Exchange debt per asset is borrowed plus interest, each clipped to zero when null or
        // negative.
        BigDecimal exchangeBaseDebt = positiveValue(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
                .add(positiveValue(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
        BigDecimal exchangeQuoteDebt = positiveValue(accountSnapshot == null ? null : accountSnapshot.getQuoteBorrowed())
                .add(positiveValue(accountSnapshot == null ? null : accountSnapshot.getQuoteInterest()));
        // A failed read yields zeros with available=false. That flag later blocks any claim that
        // the exchange confirms debt is clear.
        RepayableRead repayable = readRepayableAmounts(probe, spec);
        BigDecimal persistedBaseDebt = BigDecimal.ZERO;
        BigDecimal persistedQuoteDebt = BigDecimal.ZERO;
        boolean repayCooldownPending = false;
        // Persisted liabilities and operations contribute the largest single amount per asset, not
        // a sum. For example, open base records of 0.1 and 0.3 give a persisted base debt of 0.3.
        for (MarginLiabilityRecord record : liabilities == null ? List.<MarginLiabilityRecord>of() : liabilities) {
            // A null status becomes an empty string and is skipped, so only explicitly OPEN
            // records count here.
            if (record == null || !"OPEN".equalsIgnoreCase(safe(record.getStatus()))) {
                continue;
            }
            String reason = safe(record.getStatusReason()).toUpperCase();
            // Any open record whose reason mentions REPAY_COOLDOWN or INTEREST marks a pending
            // repay cooldown, even if its asset is neither base nor quote.
            repayCooldownPending = repayCooldownPending
                    || reason.contains("REPAY_COOLDOWN")
                    || reason.contains("INTEREST");
            BigDecimal outstanding = positiveValue(record.getOutstandingAmount());
            if (record.getLiabilityAsset() != null
                    && record.getLiabilityAsset().equalsIgnoreCase(spec.getBaseAsset())) {
                // Assets matching neither the base nor the quote of the resolved symbol are
                // ignored for debt amounts.
                persistedBaseDebt = persistedBaseDebt.max(outstanding);
            } else if (record.getLiabilityAsset() != null
                    && record.getLiabilityAsset().equalsIgnoreCase(spec.getQuoteAsset())) {
                persistedQuoteDebt = persistedQuoteDebt.max(outstanding);
            }
        }
        // Only operations in one of the four recovery steps contribute; completed or other active
        // steps add nothing to persisted debt.
        for (MarginOperationRecord operation : marginOperations == null
                ? List.<MarginOperationRecord>of() : marginOperations) {
            if (operation == null || !isPersistedRecoveryDebtState(operation)) {
                continue;
            }
            String reason = safe(operation.getStatusReason()).toUpperCase() + " "
                    + safe(operation.getRepayBlockedReason()).toUpperCase();
            repayCooldownPending = repayCooldownPending
                    || operation.getStep() == MarginOperationStep.REPAY_COOLDOWN_PENDING
                    || reason.contains("REPAY_COOLDOWN")
                    || reason.contains("INTEREST");
            // Prefers the operation's real debt amount and falls back to its outstanding amount
            // when the real amount is null, zero or negative.
            BigDecimal operationDebt = positiveValue(operation.getRealDebtAmount());
            if (operationDebt.compareTo(BigDecimal.ZERO) <= 0) {
                operationDebt = positiveValue(operation.getOutstandingAmount());
            }
            if (operation.getLiabilityAsset() != null
                    && operation.getLiabilityAsset().equalsIgnoreCase(spec.getBaseAsset())) {
                persistedBaseDebt = persistedBaseDebt.max(operationDebt);
            } else if (operation.getLiabilityAsset() != null
                    && operation.getLiabilityAsset().equalsIgnoreCase(spec.getQuoteAsset())) {
                persistedQuoteDebt = persistedQuoteDebt.max(operationDebt);
            }
        }
        // Base debt is priced into quote terms at the reference price, rounded HALF_UP to 8
        // places; for example 0.002 at 50000 gives 100.00000000. With no price it is zero and
        // materiality falls back to quantity.
        BigDecimal exchangeBaseDebtNotional = price.compareTo(BigDecimal.ZERO) > 0
                ? exchangeBaseDebt.multiply(price).setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Quote debt is already in quote units, so it is only rescaled.
        BigDecimal exchangeQuoteDebtNotional = exchangeQuoteDebt.setScale(8, RoundingMode.HALF_UP);
        BigDecimal exchangeDebtNotional = exchangeQuoteDebtNotional.add(exchangeBaseDebtNotional)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal persistedBaseDebtNotional = price.compareTo(BigDecimal.ZERO) > 0
                ? persistedBaseDebt.multiply(price).setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        BigDecimal persistedQuoteDebtNotional = persistedQuoteDebt.setScale(8, RoundingMode.HALF_UP);
        BigDecimal persistedDebtNotional = persistedQuoteDebtNotional.add(persistedBaseDebtNotional)
                .setScale(8, RoundingMode.HALF_UP);
        // Operator precedence groups this as: notional at or above the threshold, or (no price and
        // base quantity above ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY).
        boolean exchangeBaseDebtMaterial = exchangeBaseDebtNotional.compareTo(materiality) >= 0
                || price.compareTo(BigDecimal.ZERO) <= 0
                && exchangeBaseDebt.compareTo(ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY) > 0;
        boolean exchangeQuoteDebtMaterial = exchangeQuoteDebtNotional.compareTo(materiality) >= 0
                || exchangeQuoteDebt.compareTo(materiality) >= 0;
        // Also true when neither asset is material alone but their sum is. For example, with a
        // threshold of 5, base notional 3 plus quote 3 totals 6 and counts as real debt.
        boolean exchangeRealDebt = exchangeBaseDebtMaterial || exchangeQuoteDebtMaterial
                || exchangeDebtNotional.compareTo(materiality) >= 0;
        // Same materiality rules as the exchange side, applied to the persisted maxima.
        boolean persistedBaseDebtMaterial = persistedBaseDebtNotional.compareTo(materiality) >= 0
                || price.compareTo(BigDecimal.ZERO) <= 0
                && persistedBaseDebt.compareTo(ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY) > 0;
        boolean persistedQuoteDebtMaterial = persistedQuoteDebtNotional.compareTo(materiality) >= 0
                || persistedQuoteDebt.compareTo(materiality) >= 0;
        // Uses the raw persisted figures without exchange confirmation; only the stale-recovery
        // decision below reads it.
        boolean persistedDebtMaterial = persistedBaseDebtMaterial || persistedQuoteDebtMaterial
                || persistedDebtNotional.compareTo(materiality) >= 0;
        // Persisted recovery debt does not count where a fresh exchange snapshot confirms that asset clear.
        boolean persistedRealDebt = persistedBaseDebtMaterial
                && !exchangeBaseDebtConfirmedClear(accountSnapshot, repayable)
                || persistedQuoteDebtMaterial
                && !exchangeQuoteDebtConfirmedClear(accountSnapshot, repayable);
        // An asset that is not material passes automatically; a material one needs repayable at
        // least equal to the full debt including interest.
        boolean exchangeBaseRepayableCoversDebt = !exchangeBaseDebtMaterial
                || repayable.baseRepayable().compareTo(exchangeBaseDebt) >= 0;
        boolean exchangeQuoteRepayableCoversDebt = !exchangeQuoteDebtMaterial
                || repayable.quoteRepayable().compareTo(exchangeQuoteDebt) >= 0;
        // Requires a successful repayable read; a failed read never classifies debt as repayable
        // now.
        boolean exchangeRepayableNow = exchangeRealDebt
                && repayable.available()
                && exchangeBaseRepayableCoversDebt
                && exchangeQuoteRepayableCoversDebt;
        // A repayable amount within dust/interest tolerance of the debt is not treated as repay cooldown.
        boolean exchangeRepayableNearlyFull = exchangeRealDebt
                && repayable.available()
                && repayableCoversWithTolerance(exchangeBaseDebt, repayable.baseRepayable(), spec.getBaseAsset(), exchangeBaseDebtMaterial)
                && repayableCoversWithTolerance(exchangeQuoteDebt, repayable.quoteRepayable(), spec.getQuoteAsset(), exchangeQuoteDebtMaterial);
        // Cooldown is reported only when persisted state signals it and real exchange debt remains
        // that is not nearly fully repayable.
        boolean repayCooldownActive = repayCooldownPending && exchangeRealDebt && !exchangeRepayableNearlyFull;
        // Zero debt is confirmed only when the snapshot exists, all four borrowed and interest
        // fields are non-positive, and the repayable read succeeded with both amounts
        // non-positive.
        boolean exchangeSnapshotZeroDebt = accountSnapshot != null
                && !positive(accountSnapshot.getBaseBorrowed())
                && !positive(accountSnapshot.getBaseInterest())
                && !positive(accountSnapshot.getQuoteBorrowed())
                && !positive(accountSnapshot.getQuoteInterest())
                && repayable.available()
                && !positive(repayable.baseRepayable())
                && !positive(repayable.quoteRepayable());
        // Precedence groups this as exchangeRealDebt or (persistedRealDebt and not zero snapshot),
        // so persisted debt alone blocks only without a fresh zero-debt confirmation.
        boolean materialDebt = exchangeRealDebt || persistedRealDebt && !exchangeSnapshotZeroDebt;
        // Exposure takes the position size whenever a side other than NONE is set, regardless of
        // position status.
        BigDecimal netBaseExposure = position == null || position.getSide() == null
                || position.getSide() == SignalType.NONE
                ? BigDecimal.ZERO
                : positiveValue(position.getSize());
        BigDecimal exposureNotional = price.compareTo(BigDecimal.ZERO) > 0
                ? netBaseExposure.multiply(price).setScale(8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Only positive exposure below the threshold is flagged; exposure at or above it is not a
        // problem here. With zero price the notional is zero, so any positive size counts as dust.
        boolean blockingExposure = netBaseExposure.compareTo(BigDecimal.ZERO) > 0
                && exposureNotional.compareTo(materiality) < 0;

        // Debt outranks dust: BLOCKING for material debt, WARNING for dust-only exposure,
        // otherwise OK.
        ReadinessStatus status = materialDebt
                ? ReadinessStatus.BLOCKING
                : blockingExposure ? ReadinessStatus.WARNING : ReadinessStatus.OK;

        // Can only be true when material debt is false, because a zero-debt snapshot leaves no
        // exchange debt and cancels persisted debt in materialDebt.
        boolean staleRecoveryCleared = persistedDebtMaterial && exchangeSnapshotZeroDebt;
        // Persisted debt cannot be confirmed when the exchange shows no real debt, no zero-debt
        // confirmation exists, and the repayable read failed.
        boolean persistedDebtCannotBeConfirmed = persistedRealDebt && !exchangeRealDebt
                && !exchangeSnapshotZeroDebt && !repayable.available();
        // Checked in order: unconfirmable persisted debt, then exchange debt split into repayable
        // now, nearly full, cooldown or plain, then persisted-only debt with or without cooldown;
        // without debt, stale cleared, dust or CLEAR.
        String classification = materialDebt
                ? persistedDebtCannotBeConfirmed
                ? "EXCHANGE_DEBT_CONFIRMATION_UNAVAILABLE/PERSISTED_REAL_DEBT"
                : exchangeRealDebt
                ? exchangeRepayableNow
                ? "REAL_DEBT_REPAYABLE_NOW"
                : exchangeRepayableNearlyFull
                ? "REAL_DEBT_REPAYABLE_NEARLY_FULL"
                : repayCooldownActive ? "REPAY_COOLDOWN_PENDING/REAL_DEBT"
                : "REAL_DEBT"
                : repayCooldownPending ? "PERSISTED_REPAY_COOLDOWN_PENDING/REAL_DEBT"
                : "PERSISTED_REAL_DEBT"
                : staleRecoveryCleared
                ? "STALE_RECOVERY_STATE_CLEARED"
                : blockingExposure ? "DUST_EXPOSURE" : "CLEAR";
        // PERSISTED_RECOVERY_STATE is reported only when persisted debt counts and the exchange
        // neither shows real debt nor confirms zero debt.
        String debtSource = exchangeRealDebt || exchangeSnapshotZeroDebt
                ? "EXCHANGE_FRESH"
                : persistedRealDebt ? "PERSISTED_RECOVERY_STATE" : "EXCHANGE_FRESH";
        // Breakdown lists exchange-side figures only; persisted figures are appended separately to
        // the item message.
        String debtBreakdown = "baseDebtAsset=" + spec.getBaseAsset()
                + " baseDebtAmount=" + exchangeBaseDebt
                + " baseDebtNotional=" + exchangeBaseDebtNotional
                + " quoteDebtAsset=" + spec.getQuoteAsset()
                + " quoteDebtAmount=" + exchangeQuoteDebt
                + " quoteDebtNotional=" + exchangeQuoteDebtNotional
                + " totalDebtNotional=" + exchangeDebtNotional
                + " referencePrice=" + price;
        // The three cases cover every status this method can assign, and each message variant
        // mirrors the classification order above.
        String message = switch (status) {
            case BLOCKING -> persistedDebtCannotBeConfirmed
                    ? "Persisted material margin debt could not be cleared because fresh exchange debt confirmation is unavailable: " + debtBreakdown
                    : exchangeRepayableNow
                    ? "Material margin debt is fresh from exchange and appears repayable now: " + debtBreakdown
                    : exchangeRepayableNearlyFull
                    ? "Material margin debt is fresh from exchange and repayable amount is within dust/interest tolerance: " + debtBreakdown
                    : repayCooldownActive ? "Material margin debt detected during repay cooldown: " + debtBreakdown
                    : "Material margin debt detected: " + debtBreakdown;
            case WARNING -> "Dust exposure below minNotional detected: netExposureBase="
                    + netBaseExposure + " netExposureNotional=" + exposureNotional
                    + " classification=" + classification;
            case OK -> staleRecoveryCleared
                    ? "Stale repay cooldown cleared by exchange zero-debt snapshot"
                    : "No material margin debt or blocking residual exposure detected";
        };
        // The stale clear and the unconfirmable debt cases are logged separately at info and warn
        // levels; other outcomes are not logged here.
        if (staleRecoveryCleared) {
            LOGGER.info("module=live_readiness action=stale_repay_cooldown_cleared data={{symbol={},exchangeBaseDebt={},exchangeQuoteDebt={},persistedBaseDebt={},persistedQuoteDebt={},classification={}}}",
                    symbol,
                    exchangeBaseDebt,
                    exchangeQuoteDebt,
                    persistedBaseDebt,
                    persistedQuoteDebt,
                    classification);
        } else if (persistedDebtCannotBeConfirmed) {
            LOGGER.warn("module=live_readiness action=exchange_debt_confirmation_unavailable data={{symbol={},persistedBaseDebt={},persistedQuoteDebt={},repayableReason={}}}",
                    symbol,
                    persistedBaseDebt,
                    persistedQuoteDebt,
                    repayable.reason());
        }
        // The message carries every intermediate figure so an operator can reproduce the decision;
        // the corrective action follows the same branch order as the classification.
        add(items, "margin_debt_exposure", "Margin debt/exposure", status, true,
                message + " | materialDebtNotionalThreshold=" + materiality
                        + " debtSource=" + debtSource
                        + " exchangeBaseDebt=" + exchangeBaseDebt
                        + " exchangeQuoteDebt=" + exchangeQuoteDebt
                        + " exchangeBaseRepayable=" + repayable.baseRepayable()
                        + " exchangeQuoteRepayable=" + repayable.quoteRepayable()
                        + " persistedBaseDebt=" + persistedBaseDebt
                        + " persistedQuoteDebt=" + persistedQuoteDebt
                        + " persistedDebtNotional=" + persistedDebtNotional
                        + " classification=" + classification,
                materialDebt ? persistedDebtCannotBeConfirmed
                        ? "Confirm exchange debt state before live; persisted recovery debt remains unresolved"
                        : exchangeRepayableNow
                        ? "Repay the exchange-confirmed debt now, then rerun live readiness"
                        : exchangeRepayableNearlyFull
                        ? "Retry full repay; if Bybit recalculates interest, wait for cooldown then rerun readiness"
                        : repayCooldownActive ? "Wait for Bybit interest calculation cooldown and retry repay before live"
                        : "Repay/reconcile material margin debt before live"
                        : blockingExposure ? "Dust exposure is below minNotional; reconcile when practical" : null);
    }

    /**
     * Base is confirmed clear only with a snapshot showing no base borrowed or interest and a
     * successful repayable read showing no base repayable; a failed read never confirms.
     */
    private boolean exchangeBaseDebtConfirmedClear(AccountSnapshot snapshot, RepayableRead repayable) {
        return snapshot != null
                && !positive(snapshot.getBaseBorrowed())
                && !positive(snapshot.getBaseInterest())
                && repayable.available()
                && !positive(repayable.baseRepayable());
    }

    /**
     * Quote counterpart of the base confirmation, using the same rules on the quote fields.
     */
    private boolean exchangeQuoteDebtConfirmedClear(AccountSnapshot snapshot, RepayableRead repayable) {
        return snapshot != null
                && !positive(snapshot.getQuoteBorrowed())
                && !positive(snapshot.getQuoteInterest())
                && repayable.available()
                && !positive(repayable.quoteRepayable());
    }

    /**
     * Allows repayable to fall short of debt by a small dust margin. For example, quote debt 1.00
     * minus 0.01 gives 0.99, so repayable 0.99 passes and 0.98 fails. Non-material assets always
     * pass.
     */
    private boolean repayableCoversWithTolerance(BigDecimal debt,
                                                 BigDecimal repayable,
                                                 String asset,
                                                 boolean material) {
        if (!material) {
            return true;
        }
        // BTC uses the precision policy's dust quantity; every other asset uses a fixed 0.01.
        BigDecimal dust = "BTC".equalsIgnoreCase(asset)
                ? ExchangePrecisionPolicy.BTC_UNTRADABLE_DUST_QTY
                : new BigDecimal("0.01");
        // Debt at or below the dust margin becomes zero, so any non-null repayable covers it; a
        // null repayable always fails.
        BigDecimal tolerantDebt = debt == null || debt.compareTo(BigDecimal.ZERO) <= 0
                ? BigDecimal.ZERO
                : debt.subtract(dust).max(BigDecimal.ZERO).setScale(8, RoundingMode.HALF_UP);
        return repayable != null && repayable.compareTo(tolerantDebt) >= 0;
    }

    /**
     * These four steps mean a persisted operation may still hold real debt awaiting repay or
     * recovery.
     */
    private boolean isPersistedRecoveryDebtState(MarginOperationRecord operation) {
        return operation.getStep() == MarginOperationStep.REPAY_COOLDOWN_PENDING
                || operation.getStep() == MarginOperationStep.FAILED_RECOVERABLE
                || operation.getStep() == MarginOperationStep.RECOVERY_WAITING_REPAY
                || operation.getStep() == MarginOperationStep.RECOVERY_IN_PROGRESS;
    }

    /**
     * A null probe yields zero amounts and available=true. Any exception from either call yields
     * zeros, available=false and the exception message as reason.
     */
    private RepayableRead readRepayableAmounts(LiveReadinessProbe probe, SymbolSpec spec) {
        try {
            BigDecimal baseRepayable = positiveValue(probe == null ? null : probe.repayableAmount(spec.getBaseAsset()));
            BigDecimal quoteRepayable = positiveValue(probe == null ? null : probe.repayableAmount(spec.getQuoteAsset()));
            return new RepayableRead(baseRepayable, quoteRepayable, true, null);
        } catch (Exception exception) {
            return new RepayableRead(BigDecimal.ZERO, BigDecimal.ZERO, false,
                    safeMessage(exception));
        }
    }

    /**
     * available separates a successful read of zero from a failed read, which matters for every
     * zero-debt confirmation.
     */
    private record RepayableRead(BigDecimal baseRepayable,
                                 BigDecimal quoteRepayable,
                                 boolean available,
                                 String reason) {
    }

    /**
     * Collects reason codes for anything that would stop the executor from opening, reducing,
     * closing or repaying, and blocks if any code was collected. Warning codes only annotate the
     * message.
     */
    private void checkExecutionLifecycleCapability(List<ReadinessItem> items,
                                                   AgentConfig config,
                                                   AccountSnapshot account,
                                                   MarginAvailabilitySnapshot margin,
                                                   List<MarginOperationRecord> marginOperations,
                                                   Position position,
                                                   LiveReadinessProbe probe) {
        List<String> blocking = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        String symbol = config == null || isBlank(config.getSymbol())
                ? "BTCUSDT"
                : config.getSymbol();
        SymbolSpec spec = SymbolResolver.resolve(symbol);

        // A null account blocks outright. Otherwise a null or negative available balance blocks,
        // as do any open orders.
        if (account == null) {
            blocking.add("ACCOUNT_SNAPSHOT_UNAVAILABLE");
        } else {
            if (!nonNegative(account.getAvailableBalance())) {
                blocking.add("AVAILABLE_BALANCE_UNREADABLE");
            }
            Integer openOrders = account.getOpenOrdersCount();
            if (openOrders != null && openOrders > 0) {
                blocking.add("OPEN_ORDERS_PRESENT count=" + openOrders);
            }
        }
        // Uses the same readable-state rule as checkMargin, so an unreadable margin state blocks
        // in both items.
        if (margin == null
                || margin.resolvedClassification() == BorrowingStatusClassification.ERROR
                || margin.resolvedClassification() == BorrowingStatusClassification.INCONCLUSIVE) {
            blocking.add("MARGIN_BORROW_STATE_UNREADABLE");
        }
        // Null operations are dropped. Every operation not COMPLETED or RECOVERY_RESOLVED counts
        // as active, including one with a null step.
        List<MarginOperationRecord> activeOperations = (marginOperations == null
                ? List.<MarginOperationRecord>of() : marginOperations).stream()
                .filter(operation -> operation != null
                        && operation.getStep() != MarginOperationStep.COMPLETED
                        && operation.getStep() != MarginOperationStep.RECOVERY_RESOLVED)
                .toList();
        // Only active recovery-state operations can be cleared as stale by a zero-debt exchange
        // snapshot.
        boolean hasPersistedRecoveryDebtState = activeOperations.stream()
                .anyMatch(this::isPersistedRecoveryDebtState);
        RepayableRead repayable = readRepayableAmounts(probe, spec);
        // Same zero-debt rule as the debt check, evaluated on this method's own repayable read.
        boolean exchangeSnapshotZeroDebt = account != null
                && repayable.available()
                && !positive(account.getBaseBorrowed())
                && !positive(account.getBaseInterest())
                && !positive(account.getQuoteBorrowed())
                && !positive(account.getQuoteInterest())
                && !positive(repayable.baseRepayable())
                && !positive(repayable.quoteRepayable());
        boolean staleRecoveryClearedByExchange = exchangeSnapshotZeroDebt && hasPersistedRecoveryDebtState;
        // A RECOVERY_ONLY position blocks unless the exchange confirms zero debt and a persisted
        // recovery operation exists; then it is downgraded to a warning.
        if (position != null && position.getStatus() == PositionStatus.RECOVERY_ONLY
                && !staleRecoveryClearedByExchange) {
            blocking.add("POSITION_RECOVERY_ONLY");
        } else if (position != null && position.getStatus() == PositionStatus.RECOVERY_ONLY) {
            warnings.add("STALE_POSITION_RECOVERY_ONLY_CLEARED_BY_EXCHANGE_ZERO_DEBT");
        }

        // Pending or submitted orders block regardless of any stale-recovery clearing.
        long pendingOrders = activeOperations.stream()
                .filter(operation -> operation.getStep() == MarginOperationStep.ORDER_PENDING_CONFIRMATION
                        || operation.getStep() == MarginOperationStep.ORDER_SUBMITTED)
                .count();
        // When stale recovery is cleared by the exchange, the first filter removes every
        // recovery-state operation and the count is zero. Otherwise it counts the active
        // recovery-state operations.
        long repayOrRecoveryState = activeOperations.stream()
                .filter(operation -> !staleRecoveryClearedByExchange
                        || !isPersistedRecoveryDebtState(operation))
                .filter(this::isPersistedRecoveryDebtState)
                .count();
        // The stale-recovery flag suppresses manual-intervention and orphan operations as well, so
        // this count is zero whenever the exchange confirms zero debt with a persisted recovery
        // state.
        long manualIntervention = activeOperations.stream()
                .filter(operation -> !staleRecoveryClearedByExchange)
                .filter(operation -> operation.getStep() == MarginOperationStep.FAILED_MANUAL_INTERVENTION
                        || operation.getStep() == MarginOperationStep.ORPHAN_LIABILITY)
                .count();
        if (pendingOrders > 0) {
            blocking.add("PENDING_ORDER_CONFIRMATION count=" + pendingOrders);
        }
        if (repayOrRecoveryState > 0) {
            blocking.add("RECOVERY_REPAY_STATE count=" + repayOrRecoveryState);
        }
        if (manualIntervention > 0) {
            blocking.add("MANUAL_INTERVENTION_REQUIRED count=" + manualIntervention);
        }
        // Here a failed repayable read blocks outright, while the debt check only uses it to
        // decide whether clearing can be confirmed.
        if (!repayable.available()) {
            blocking.add("REPAYABLE_ENDPOINT_UNAVAILABLE reason=" + repayable.reason());
        }
        // Informational only, and it ignores the repayable amounts: having no borrowed or interest
        // means the repay path is idle.
        if (account != null
                && !positive(account.getBaseBorrowed())
                && !positive(account.getQuoteBorrowed())
                && !positive(account.getBaseInterest())
                && !positive(account.getQuoteInterest())) {
            warnings.add("REPAY_PATH_IDLE_NO_DEBT");
        }

        // Status depends only on the blocking codes; warnings are appended to the message but
        // never change it.
        ReadinessStatus status = blocking.isEmpty() ? ReadinessStatus.OK : ReadinessStatus.BLOCKING;
        String message = blocking.isEmpty()
                ? "Executor lifecycle can open, monitor, reduce/close and read repay capacity"
                : "Executor lifecycle is not safe for live trading: " + String.join(",", blocking);
        if (!warnings.isEmpty()) {
            message += " | warnings=" + warnings;
        }
        add(items, "execution_lifecycle_capability", "Execution lifecycle capability",
                status, true,
                message + " | baseRepayable=" + repayable.baseRepayable()
                        + " quoteRepayable=" + repayable.quoteRepayable()
                        + " activeMarginOperations=" + activeOperations.size(),
                status == ReadinessStatus.OK
                        ? null
                        : "Resolve pending recovery/order/repay state before disabling executionSimulationMode");
    }

    /**
     * Returns null both for no position and for a read failure, so callers cannot tell them apart.
     */
    private Position readPositionQuietly(LiveReadinessProbe probe) {
        try {
            return probe.currentPosition();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the newest candle that has a timestamp and a positive close, skipping null or
     * non-positive candles. When none qualify the price is zero.
     */
    private BigDecimal latestMarketPrice(List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Unlike the freshness check, candles with a non-positive close are excluded before
        // picking the newest.
        MarketData latest = candles.stream()
                .filter(candle -> candle != null
                        && candle.getTimestamp() != null
                        && positive(candle.getClose()))
                .max(Comparator.comparing(MarketData::getTimestamp))
                .orElse(null);
        return latest == null ? BigDecimal.ZERO : positiveValue(latest.getClose());
    }

    /**
     * Readable means a snapshot exists and its resolved classification is neither ERROR nor
     * INCONCLUSIVE.
     */
    private void checkMargin(List<ReadinessItem> items, MarginAvailabilitySnapshot margin) {
        boolean ok = margin != null
                && margin.resolvedClassification() != BorrowingStatusClassification.ERROR
                && margin.resolvedClassification() != BorrowingStatusClassification.INCONCLUSIVE;
        add(items, "margin_borrow_readable", "Margin/borrow readable", ok ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                ok ? "Spot margin/borrow state is readable: " + margin.resolvedClassification()
                        : "Spot margin/borrow state is not readable",
                "Fix Bybit margin permissions and endpoint access before SPOT_MARGIN live trading");
    }

    /**
     * Both total and available balance must be present and non-negative; a zero balance is still
     * readable.
     */
    private void checkAccount(List<ReadinessItem> items, AccountSnapshot account) {
        boolean ok = account != null
                && nonNegative(account.getTotalBalance())
                && nonNegative(account.getAvailableBalance());
        add(items, "balance_readable", "Balance readable", ok ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                ok ? "Wallet balance is readable" : "Wallet balance is missing or invalid",
                "Verify signed wallet permissions and Bybit API credentials");
    }

    /**
     * Freshness is judged on the newest timestamped candle; closed-candle availability needs any
     * candle whose full interval has elapsed by now.
     */
    private void checkMarketData(List<ReadinessItem> items,
                                 AgentConfig config,
                                 List<MarketData> candles,
                                 Instant now) {
        if (candles == null || candles.isEmpty()) {
            add(items, "market_data_fresh", "Market data fresh", ReadinessStatus.BLOCKING, true,
                    "No market data candles were returned", "Verify symbol/category/interval and Bybit market data access");
            add(items, "closed_candle", "Closed candle", ReadinessStatus.BLOCKING, true,
                    "No candle is available for closed-candle validation", "Wait for a candle close and retry startup");
            return;
        }
        // A list holding only null or untimestamped candles leaves latest null, which makes
        // freshness fail.
        MarketData latest = candles.stream()
                .filter(candle -> candle != null && candle.getTimestamp() != null)
                .max(Comparator.comparing(MarketData::getTimestamp))
                .orElse(null);
        Duration interval = candleInterval(config);
        // Maximum age is three intervals with a five-minute floor. A 1-minute interval gives 5
        // minutes, and a 15-minute interval gives 45 minutes.
        Duration maxAge = interval.multipliedBy(3).compareTo(Duration.ofMinutes(5)) > 0
                ? interval.multipliedBy(3)
                : Duration.ofMinutes(5);
        // Candles stamped in the future are stale. For example, with now at 12:00 and a 1-minute
        // interval, 11:56 is fresh, 11:54 is too old and 12:01 is stale.
        boolean fresh = latest != null
                && !latest.getTimestamp().isAfter(now)
                && Duration.between(latest.getTimestamp(), now).compareTo(maxAge) <= 0;
        add(items, "market_data_fresh", "Market data fresh", fresh ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                fresh ? "Latest market candle is fresh at " + latest.getTimestamp() : "Latest market candle is stale or missing",
                "Check market data category, interval, symbol, and system clock");

        // A candle counts as closed once start plus interval is not after now. With a 15-minute
        // interval, a 10:00 candle is open at 10:14 and closed at 10:15.
        boolean closedAvailable = candles.stream()
                .filter(candle -> candle != null && candle.getTimestamp() != null)
                .anyMatch(candle -> !candle.getTimestamp().plus(interval).isAfter(now));
        add(items, "closed_candle", "Closed candle", closedAvailable ? ReadinessStatus.OK : ReadinessStatus.BLOCKING, true,
                closedAvailable ? "At least one closed candle is available" : "No closed candle is available yet",
                "Wait until the current candle closes before starting live trading");
    }

    /**
     * A fetch failure is recorded as a separate market_data_fetch item and an empty list is
     * returned, so the freshness checks still run and block as well.
     */
    private List<MarketData> readCandles(LiveReadinessProbe probe, AgentConfig config, List<ReadinessItem> items) {
        try {
            // Requests the configured kline limit, or 50 when config is absent.
            return probe.recentCandles(config == null ? 50 : config.getBybitKlineLimit());
        } catch (Exception ex) {
            add(items, "market_data_fetch", "Market data fetch", ReadinessStatus.BLOCKING, true,
                    "Unable to fetch market data: " + safeMessage(ex), "Fix Bybit market data access before live trading");
            return List.of();
        }
    }

    /**
     * The failure item is balance_fetch; returning null lets checkAccount and the margin checks
     * report their own consequences.
     */
    private AccountSnapshot readAccount(LiveReadinessProbe probe, List<ReadinessItem> items) {
        try {
            return probe.accountSnapshot();
        } catch (Exception ex) {
            add(items, "balance_fetch", "Balance fetch", ReadinessStatus.BLOCKING, true,
                    "Unable to read wallet balance: " + safeMessage(ex), "Fix signed Bybit wallet access before live trading");
            return null;
        }
    }

    /**
     * Failure adds margin_fetch and returns null, which checkMargin and the lifecycle check then
     * also treat as unreadable.
     */
    private MarginAvailabilitySnapshot readMargin(LiveReadinessProbe probe, List<ReadinessItem> items) {
        try {
            return probe.marginAvailability();
        } catch (Exception ex) {
            add(items, "margin_fetch", "Margin fetch", ReadinessStatus.BLOCKING, true,
                    "Unable to read spot margin state: " + safeMessage(ex),
                    "Fix spot margin permissions before live SPOT_MARGIN trading");
            return null;
        }
    }

    /**
     * A null result is normalised to an empty list, so orphan and debt checks never see null.
     */
    private List<MarginLiabilityRecord> readLiabilities(LiveReadinessProbe probe, List<ReadinessItem> items) {
        try {
            List<MarginLiabilityRecord> liabilities = probe.marginLiabilities();
            return liabilities == null ? List.of() : liabilities;
        } catch (Exception ex) {
            add(items, "liability_fetch", "Liability fetch", ReadinessStatus.BLOCKING, true,
                    "Unable to read liability repository: " + safeMessage(ex),
                    "Fix liability repository before live SPOT_MARGIN trading");
            return List.of();
        }
    }

    /**
     * A read failure here is only a WARNING item, though still marked critical, and the debt and
     * lifecycle checks then proceed as if no operations existed.
     */
    private List<MarginOperationRecord> readMarginOperations(LiveReadinessProbe probe, List<ReadinessItem> items) {
        try {
            List<MarginOperationRecord> operations = probe.marginOperations();
            return operations == null ? List.of() : operations;
        } catch (Exception ex) {
            add(items, "margin_operation_fetch", "Margin operation fetch", ReadinessStatus.WARNING, true,
                    "Unable to read persisted margin operations: " + safeMessage(ex),
                    "Verify margin operation repository before live SPOT_MARGIN trading");
            return List.of();
        }
    }

    /**
     * Shared shape for probe-backed checks: simulation gives a WARNING without running the probe,
     * success gives OK with no corrective action, and any exception gives BLOCKING with the label
     * and exception message.
     */
    private void addProbeItem(List<ReadinessItem> items,
                              boolean fullLiveCheck,
                              String id,
                              String label,
                              boolean critical,
                              String okMessage,
                              String simulationMessage,
                              String correctiveAction,
                              ThrowingRunnable runnable) {
        if (!fullLiveCheck) {
            add(items, id, label, ReadinessStatus.WARNING, critical, simulationMessage, correctiveAction);
            return;
        }
        try {
            runnable.run();
            add(items, id, label, ReadinessStatus.OK, critical, okMessage, null);
        } catch (Exception ex) {
            add(items, id, label, ReadinessStatus.BLOCKING, critical,
                    label + " failed: " + safeMessage(ex), correctiveAction);
        }
    }

    /**
     * The category comes from LegacyReadinessPolicy.categoryFor(id), so item ids must stay stable
     * for categories to resolve.
     */
    private void add(List<ReadinessItem> items,
                     String id,
                     String label,
                     ReadinessStatus status,
                     boolean critical,
                     String message,
                     String correctiveAction) {
        items.add(ReadinessItem.builder()
                .id(id)
                .label(label)
                .status(status)
                .category(LegacyReadinessPolicy.categoryFor(id))
                .critical(critical)
                .message(message)
                .correctiveAction(correctiveAction)
                .build());
    }

    /**
     * Derivatives modes expect linear, and every other mode expects spot; the category comparison
     * ignores case. A null config, null mode or blank category is never aligned.
     */
    private boolean categoryAligned(AgentConfig config) {
        if (config == null || config.getTradingMode() == null || isBlank(config.getBybitCategory())) {
            return false;
        }
        String expected = config.getTradingMode().isDerivatives() ? "linear" : "spot";
        return expected.equalsIgnoreCase(config.getBybitCategory());
    }

    /**
     * Both key and secret must be non-blank.
     */
    private boolean bybitKeysPresent(AgentConfig config) {
        return config != null && !isBlank(config.getBybitApiKey()) && !isBlank(config.getBybitApiSecret());
    }

    /**
     * Maps the configured interval to a Duration. D, W and M forms give 1, 7 and 31 days, plain
     * numbers are minutes (for example "240" gives 4 hours), and blank or unparsable values such
     * as "1m" give 1 minute.
     */
    private Duration candleInterval(AgentConfig config) {
        String interval = config == null ? null : config.getBybitInterval();
        if (isBlank(interval)) {
            return Duration.ofMinutes(1);
        }
        // Matching is case-sensitive per listed spelling; "m" and "1M" both mean 31 days.
        return switch (interval) {
            case "D", "d", "1d" -> Duration.ofDays(1);
            case "W", "w", "1w" -> Duration.ofDays(7);
            case "M", "m", "1M" -> Duration.ofDays(31);
            default -> {
                try {
                    yield Duration.ofMinutes(Long.parseLong(interval));
                } catch (NumberFormatException ignored) {
                    yield Duration.ofMinutes(1);
                }
            }
        };
    }

    private boolean positive(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean nonNegative(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) >= 0;
    }

    /**
     * Clips null and negative values to zero so debt and repayable arithmetic never goes negative
     * or throws on null.
     */
    private BigDecimal positiveValue(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.max(BigDecimal.ZERO);
    }

    /**
     * Always returns non-empty text: the message if present, else the exception class's simple
     * name, else "unknown" for a null exception.
     */
    private String safeMessage(Exception exception) {
        if (exception == null || exception.getMessage() == null || exception.getMessage().isBlank()) {
            return exception == null ? "unknown" : exception.getClass().getSimpleName();
        }
        return exception.getMessage();
    }

    private String safe(String value) {
        return value == null ? "" : value;
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Lets addProbeItem run probe calls that throw checked exceptions and turn them into BLOCKING
     * items in one catch.
     */
    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }
}
