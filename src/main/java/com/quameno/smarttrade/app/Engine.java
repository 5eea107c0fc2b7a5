/*
 * Runs a single-symbol trading loop. Each cycle syncs exchange state, keeps only closed candles,
 * derives indicators, market context and a technical signal, and then takes one of two routes. If
 * a position or real aggregate exposure is open, it manages that position. Otherwise it runs AI
 * review, position-manager evaluation and risk sizing, then hands a TradeIntent to the shared
 * PositionLifecycleService. Volatile fields carry the last results, the circuit-breaker state,
 * pending confirmations and the degraded flags, and these gate every automatic and manual order
 * path. createDefault must finish its readiness check before an Engine exists, and run() does a
 * startup sync before the loop. Every decision step is appended to execution history and enriched
 * with the cycle's market context.
 */
package com.quameno.smarttrade.app;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.brain.ai.AIClient;
import com.quameno.smarttrade.brain.ai.AIDecisionAuditTrail;
import com.quameno.smarttrade.brain.ai.AIDecisionEngine;
import com.quameno.smarttrade.brain.ai.AIPromptBuilder;
import com.quameno.smarttrade.brain.ai.AIResponseParser;
import com.quameno.smarttrade.brain.ai.FallbackAIClient;
import com.quameno.smarttrade.brain.ai.OpenAiChatCompletionClient;
import com.quameno.smarttrade.brain.ai.PositionAIDecisionEngine;
import com.quameno.smarttrade.brain.ai.PromptDrivenAIDecisionEngine;
import com.quameno.smarttrade.brain.ai.RuleBasedPositionAIDecisionEngine;
import com.quameno.smarttrade.brain.ai.StubAIClient;
import com.quameno.smarttrade.brain.context.MarketContext;
import com.quameno.smarttrade.brain.context.MarketContextAnalyzer;
import com.quameno.smarttrade.brain.indicator.ExponentialMovingAverageCalculator;
import com.quameno.smarttrade.brain.indicator.IndicatorEngine;
import com.quameno.smarttrade.brain.indicator.RelativeStrengthIndexCalculator;
import com.quameno.smarttrade.brain.indicator.TechnicalIndicatorEngine;
import com.quameno.smarttrade.brain.indicator.VolumeAnalysisCalculator;
import com.quameno.smarttrade.brain.signal.MarketAwareSignalEngine;
import com.quameno.smarttrade.brain.signal.SignalEngine;
import com.quameno.smarttrade.brain.signal.TechnicalSignalEngine;
import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.DefaultExecutionEngine;
import com.quameno.smarttrade.executor.DefaultPositionManager;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.ModeAwareExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SimulatedExecutionEngine;
import com.quameno.smarttrade.executor.SyncEngine;
import com.quameno.smarttrade.executor.bybit.BybitExecutionMapper;
import com.quameno.smarttrade.executor.client.BybitRestClient;
import com.quameno.smarttrade.executor.client.ExchangeHealthProvider;
import com.quameno.smarttrade.executor.exchange.BybitExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.BybitLeverageService;
import com.quameno.smarttrade.executor.exchange.DefaultExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.DefaultPositionSizer;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.LeverageService;
import com.quameno.smarttrade.executor.exchange.LeverageSettings;
import com.quameno.smarttrade.executor.exchange.PositionSizer;
import com.quameno.smarttrade.executor.exposure.AggregateExposure;
import com.quameno.smarttrade.executor.lifecycle.IntentOrigin;
import com.quameno.smarttrade.executor.lifecycle.IntentType;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecycleResult;
import com.quameno.smarttrade.executor.lifecycle.PositionLifecycleService;
import com.quameno.smarttrade.executor.lifecycle.RepaymentPolicy;
import com.quameno.smarttrade.executor.lifecycle.TradeIntent;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.MarginLiabilityRecord;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.PositionManagementContext;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.executor.model.PositionTruthSnapshot;
import com.quameno.smarttrade.executor.model.SyncResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.model.TruthState;
import com.quameno.smarttrade.executor.safety.LiabilityRecoveryEngine;
import com.quameno.smarttrade.executor.safety.PositionTruthClassifier;
import com.quameno.smarttrade.executor.service.BybitExecutionService;
import com.quameno.smarttrade.executor.spot.DefaultSpotPortfolioManager;
import com.quameno.smarttrade.executor.spot.SpotAccountService;
import com.quameno.smarttrade.executor.spot.SpotExecutionEngine;
import com.quameno.smarttrade.executor.spot.SpotExposure;
import com.quameno.smarttrade.executor.spot.SpotMarginExecutionEngine;
import com.quameno.smarttrade.executor.spot.SpotOrderService;
import com.quameno.smarttrade.executor.spot.SpotPortfolioSnapshot;
import com.quameno.smarttrade.executor.spot.SymbolResolver;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginMapper;
import com.quameno.smarttrade.executor.spot.margin.FileMarginLiabilityRepository;
import com.quameno.smarttrade.executor.spot.margin.FileMarginOperationRepository;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.log.Slf4jAgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.FileExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.FilePositionStore;
import com.quameno.smarttrade.memory.store.FileTradeHistoryStore;
import com.quameno.smarttrade.memory.store.InMemoryExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.InMemoryTradeHistoryStore;
import com.quameno.smarttrade.memory.store.PersistentExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.PersistentTradeHistoryStore;
import com.quameno.smarttrade.memory.store.PositionStore;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradePerformanceSnapshot;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalStrength;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.readiness.LiveReadinessProbe;
import com.quameno.smarttrade.readiness.LiveReadinessReport;
import com.quameno.smarttrade.readiness.LiveReadinessService;
import com.quameno.smarttrade.risk.DefaultRiskManager;
import com.quameno.smarttrade.risk.RiskContext;
import com.quameno.smarttrade.risk.RiskManager;
import com.quameno.smarttrade.sensor.MarketDataCollector;
import com.quameno.smarttrade.sensor.collector.BybitMarketDataCollector;
import com.quameno.smarttrade.sensor.model.MarketData;
import com.quameno.smarttrade.sensor.service.BybitMarketDataService;
import com.quameno.smarttrade.sensor.service.BybitMarketHttpClient;
import com.quameno.smarttrade.storage.DataDirectoryManager;
import com.quameno.smarttrade.storage.StoragePaths;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Main orchestrator of the trading runtime.
 *
 * <p>This class wires market acquisition, indicators, technical signals,
 * AI review, risk controls, execution, sync, and audit persistence into one
 * closed-candle-only decision loop.
 */
public class Engine {
    /**
     * Runtime logger for engine decisions, audit records, risk state, and failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Engine.class);

    /**
     * The same configuration object is read on every cycle, so symbol, periods, thresholds and
     * delays always come from it. Nothing here caches those values.
     */
    private final AgentConfig config;
    private final MarketDataCollector marketDataCollector;
    private final IndicatorEngine indicatorEngine;
    private final SignalEngine signalEngine;
    private final AIDecisionEngine aiDecisionEngine;
    private final RiskManager riskManager;
    private final ExecutionEngine executionEngine;
    private final PositionManager positionManager;
    private final SyncEngine syncEngine;
    private final ExecutionHistoryStore executionHistoryStore;
    private final TradeHistoryStore tradeHistoryStore;
    private final ExchangeHealthProvider exchangeHealthProvider;
    /**
     * Built in the canonical constructor from the same risk manager, position manager, execution
     * engine, sync engine and stores. Automatic entries, scale-ins, closes and manual orders all
     * go through this one service.
     */
    private final PositionLifecycleService positionLifecycleService;
    /**
     * Created per engine rather than injected. Market context is recomputed from scratch each
     * cycle from the closed candles and the indicator result.
     */
    private final MarketContextAnalyzer marketContextAnalyzer = new MarketContextAnalyzer();
    private final AgentLogger marketContextLogger = new Slf4jAgentLogger(MarketContextAnalyzer.class);

    /**
     * Starts true. stop() and an interrupted sleep clear it, while run() and prepareForStart() set
     * it again, so a stopped engine can be restarted.
     */
    private volatile boolean running = true;
    private volatile boolean paused;
    private volatile boolean traceEnabled;
    /**
     * The last* fields are written by the cycle and manual-entry paths and read by status(). They
     * are volatile so a status caller on another thread sees the latest references.
     */
    private volatile MarketData lastMarketData;
    private volatile IndicatorResult lastIndicatorResult;
    /**
     * Cleared at the start of each cycle. enrichAuditRecord falls back to it for records that
     * carry no market context of their own, so this field ties every audit record of a cycle to
     * that cycle's context.
     */
    private volatile MarketContext lastMarketContext;
    private volatile Signal lastSignal;
    private volatile AIDecision lastAIDecision;
    private volatile ExecutionResult lastExecutionResult;
    /**
     * Counts runCycle calls, including skipped and failed ones. run() logs cycleCount + 1 as the
     * upcoming cycle number before calling runCycle.
     */
    private volatile long cycleCount;
    /**
     * Optional UI or console sink. While it is null, emitEvent drops events silently and only
     * SLF4J logging remains.
     */
    private volatile EventLogger eventLogger;
    /**
     * Starts true. It is overwritten by every syncAndTrack call and by the sync result of each
     * lifecycle call, so it reflects the most recent sync of any kind.
     */
    private volatile boolean lastSyncConsistent = true;
    /**
     * Set when a cycle finds no new closed candle and cleared once a new one is processed.
     * status() exposes it together with the reason text.
     */
    private volatile boolean waitingForNewClosedCandle;
    private volatile String waitingForNewClosedCandleReason = "NONE";
    /**
     * Only a label. It is used as the source of AI audit records and in status(). createDefault
     * sets it to OPENAI under the same condition that resolveAiClient uses; otherwise it stays
     * STUB.
     */
    private volatile String aiProvider = "STUB";
    /**
     * Set by triggerCircuitBreaker when sync or execution failures reach their configured
     * thresholds. Cleared by resetCircuitBreakers or by a successful automatic recovery.
     */
    private volatile boolean circuitBreakerActive;
    private volatile String circuitBreakerReason = "NONE";
    /**
     * Engine-side flag set by updateExecutionHealth when a result reports PENDING_CONFIRMATION. It
     * is combined with the execution engine's own pending state in hasPendingOrderConfirmation.
     */
    private volatile boolean pendingOrderConfirmationActive;
    /**
     * Consecutive-failure counters. Each one resets to zero on a healthy result and trips the
     * circuit breaker once it reaches its maximum in the configuration.
     */
    private volatile int consecutiveExecutionFailures;
    private volatile int consecutiveSyncFailures;
    /**
     * Operator-forced degraded mode. It has priority in currentDegradedReason, and it prevents
     * attemptAutomaticRecovery from running at all.
     */
    private volatile boolean degradedModeForced;
    private volatile String degradedModeReason = "NONE";
    /**
     * Zero at start, so the first recovery attempt is never throttled. Later attempts wait at
     * least the configured recovery check interval.
     */
    private volatile long lastRecoveryAttemptMillis;
    /**
     * Timestamp of the last closed candle taken into analysis. A cycle whose latest closed candle
     * has this timestamp is skipped, so each candle drives one decision.
     */
    private volatile Instant lastProcessedClosedCandleTimestamp;
    /**
     * Timestamp of the candle on which position management last ran. It limits management to one
     * pass per candle.
     */
    private volatile Instant lastPositionManagementCandleTimestamp;

    /**
     * Creates an engine without history stores or exchange-health access.
     *
     * @param config runtime configuration
     * @param marketDataCollector candle data source
     * @param indicatorEngine technical indicator calculator
     * @param signalEngine technical signal engine
     * @param aiDecisionEngine AI reviewer of trade ideas
     * @param riskManager final risk gate
     * @param executionEngine mode-aware execution facade
     * @param positionManager persisted position and exposure manager
     * @param syncEngine exchange/local state synchronizer
     */
    public Engine(
            AgentConfig config,
            MarketDataCollector marketDataCollector,
            IndicatorEngine indicatorEngine,
            SignalEngine signalEngine,
            AIDecisionEngine aiDecisionEngine,
            RiskManager riskManager,
            ExecutionEngine executionEngine,
            PositionManager positionManager,
            SyncEngine syncEngine
    ) {
        // Passing null for both stores and the health provider turns off history appends and
        // performance snapshots. exchangeHealth() then builds an all-clear snapshot instead of
        // asking a provider.
        this(config, marketDataCollector, indicatorEngine, signalEngine, aiDecisionEngine, riskManager, executionEngine, positionManager, syncEngine, null, null, null);
    }

    /**
     * Creates an engine with an explicit execution-history store.
     *
     * @param executionHistoryStore execution audit store
     */
    public Engine(
            AgentConfig config,
            MarketDataCollector marketDataCollector,
            IndicatorEngine indicatorEngine,
            SignalEngine signalEngine,
            AIDecisionEngine aiDecisionEngine,
            RiskManager riskManager,
            ExecutionEngine executionEngine,
            PositionManager positionManager,
            SyncEngine syncEngine,
            ExecutionHistoryStore executionHistoryStore
    ) {
        // No trade-history store here, so performanceSnapshot() returns null. Requests then report
        // zero accrued fees. No health provider either, so the exchange is reported healthy.
        this(config, marketDataCollector, indicatorEngine, signalEngine, aiDecisionEngine, riskManager, executionEngine, positionManager, syncEngine, executionHistoryStore, null, null);
    }

    /**
     * Creates an engine with execution history and exchange-health access.
     *
     * @param exchangeHealthProvider optional exchange-health source; {@code null} reports a healthy exchange
     */
    public Engine(
            AgentConfig config,
            MarketDataCollector marketDataCollector,
            IndicatorEngine indicatorEngine,
            SignalEngine signalEngine,
            AIDecisionEngine aiDecisionEngine,
            RiskManager riskManager,
            ExecutionEngine executionEngine,
            PositionManager positionManager,
            SyncEngine syncEngine,
            ExecutionHistoryStore executionHistoryStore,
            ExchangeHealthProvider exchangeHealthProvider
    ) {
        // Same as the full constructor but without a trade-history store. Performance snapshots
        // stay null, and the lifecycle service also receives a null trade store.
        this(config, marketDataCollector, indicatorEngine, signalEngine, aiDecisionEngine, riskManager, executionEngine, positionManager, syncEngine, executionHistoryStore, null, exchangeHealthProvider);
    }

    /**
     * Canonical constructor used by tests and {@link #createDefault(AgentConfig)}; also builds the position
     * lifecycle service from the given collaborators.
     *
     * @param tradeHistoryStore optional performance store; {@code null} disables performance snapshots
     */
    public Engine(
            AgentConfig config,
            MarketDataCollector marketDataCollector,
            IndicatorEngine indicatorEngine,
            SignalEngine signalEngine,
            AIDecisionEngine aiDecisionEngine,
            RiskManager riskManager,
            ExecutionEngine executionEngine,
            PositionManager positionManager,
            SyncEngine syncEngine,
            ExecutionHistoryStore executionHistoryStore,
            TradeHistoryStore tradeHistoryStore,
            ExchangeHealthProvider exchangeHealthProvider
    ) {
        this.config = config;
        this.marketDataCollector = marketDataCollector;
        this.indicatorEngine = indicatorEngine;
        this.signalEngine = signalEngine;
        this.aiDecisionEngine = aiDecisionEngine;
        this.riskManager = riskManager;
        this.executionEngine = executionEngine;
        this.positionManager = positionManager;
        this.syncEngine = syncEngine;
        this.executionHistoryStore = executionHistoryStore;
        this.tradeHistoryStore = tradeHistoryStore;
        this.exchangeHealthProvider = exchangeHealthProvider;
        // The lifecycle service shares every collaborator with the engine, including null stores.
        // Order handling and the engine's own gating therefore see the same position and execution
        // state.
        this.positionLifecycleService = new PositionLifecycleService(
                config.getSymbol(),
                riskManager,
                positionManager,
                executionEngine,
                syncEngine,
                executionHistoryStore,
                tradeHistoryStore
        );
    }

    /**
     * Builds the production default wiring, including Bybit clients, stores, margin repositories, and startup readiness.
     *
     * <p>Throws {@link IllegalStateException} when the live readiness report is not ready.
     *
     * @param config complete runtime configuration
     * @return configured engine
     */
    public static Engine createDefault(AgentConfig config) {
        // Creates the data directories first. The margin operation and liability files, and the
        // readiness reports directory, come from these storage paths.
        StoragePaths storagePaths = DataDirectoryManager.defaults().initialize();
        // One Jackson mapper, with any modules found on the classpath registered, is shared by
        // every client, parser, store and repository built below.
        ObjectMapper objectMapper = new ObjectMapper().findAndRegisterModules();
        StartupLogArchiver.prepareForStartup(config);
        // The single HTTP client, with a 10-second call timeout, is used for market data and
        // trading REST calls. resolveAiClient derives its own copy with the AI timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(10))
                .build();

        // Market data uses its own HTTP wrapper on the configured base URL. Signed trading calls
        // go through the REST client created right after it.
        BybitMarketHttpClient bybitMarketHttpClient = new BybitMarketHttpClient(httpClient, config.getBybitBaseUrl());
        BybitMarketDataService bybitMarketDataService = new BybitMarketDataService(bybitMarketHttpClient, objectMapper);
        BybitRestClient bybitRestClient = new BybitRestClient(httpClient, objectMapper, config);
        BybitExecutionService bybitExecutionService = new BybitExecutionService(bybitRestClient, new BybitExecutionMapper(), objectMapper, config);

        // Each logger is named after the component class that uses it, so log categories match the
        // component even though all of them are built in this method.
        AgentLogger indicatorLogger = new Slf4jAgentLogger(TechnicalIndicatorEngine.class);
        AgentLogger signalLogger = new Slf4jAgentLogger(TechnicalSignalEngine.class);
        AgentLogger aiLogger = new Slf4jAgentLogger(PromptDrivenAIDecisionEngine.class);
        AgentLogger riskLogger = new Slf4jAgentLogger(DefaultRiskManager.class);
        AgentLogger executionLogger = new Slf4jAgentLogger(DefaultExecutionEngine.class);
        AgentLogger positionLogger = new Slf4jAgentLogger(DefaultPositionManager.class);
        AgentLogger syncLogger = new Slf4jAgentLogger(SyncEngine.class);
        AgentLogger historyLogger = new Slf4jAgentLogger(FileExecutionHistoryStore.class);
        AgentLogger positionAiLogger = new Slf4jAgentLogger(RuleBasedPositionAIDecisionEngine.class);
        AgentLogger memoryLogger = new Slf4jAgentLogger(FilePositionStore.class);

        // Candles come from the exchange market data service, and the same collector later backs
        // the readiness probe's recent-candle check.
        MarketDataCollector marketDataCollector = new BybitMarketDataCollector(config, bybitMarketDataService);
        IndicatorEngine indicatorEngine = new TechnicalIndicatorEngine(
                config,
                new ExponentialMovingAverageCalculator(),
                new RelativeStrengthIndexCalculator(),
                new VolumeAnalysisCalculator(),
                indicatorLogger
        );
        SignalEngine signalEngine = new TechnicalSignalEngine(config, signalLogger);
        AIClient aiClient = resolveAiClient(config, objectMapper, httpClient);
        // The anti-chop percentages are moved two decimal places left, turning percent into a
        // ratio. For example, a configured 0.15 for the EMA spread becomes 0.0015, and a range
        // limit of 1.2 becomes 0.012. The other relaxed-policy values are passed as they are.
        AIDecisionEngine aiDecisionEngine = new PromptDrivenAIDecisionEngine(
                aiClient,
                new AIPromptBuilder(objectMapper),
                new AIResponseParser(objectMapper),
                aiLogger,
                config.isAiRelaxedPolicyEnabled(),
                config.isAiRelaxedPolicyAllowInLiveSpotMargin(),
                config.isAiRelaxedPolicyAllowBuy(),
                config.isAiRelaxedPolicyAllowSell(),
                java.math.BigDecimal.valueOf(config.getAiRelaxedPolicyNormalMinVolumeRatio()),
                config.isAiRelaxedPolicyAggressiveAllowMedium(),
                config.isAiRelaxedPolicyBlockOnWeakTrend(),
                config.isAiRelaxedPolicyBlockOnUnclearStructure(),
                config.isAiRelaxedPolicySellAllowInLiveSpotMargin(),
                config.isPositionScaleInEnabled(),
                java.math.BigDecimal.valueOf(config.getPositionScaleInInitialPct()),
                config.isAntiChopEnabled(),
                java.math.BigDecimal.valueOf(config.getAntiChopMinEmaSpreadPct()).movePointLeft(2),
                java.math.BigDecimal.valueOf(config.getAntiChopRsiLow()),
                java.math.BigDecimal.valueOf(config.getAntiChopRsiHigh()),
                java.math.BigDecimal.valueOf(config.getAntiChopMinVolumeRatio()),
                config.getAntiChopRangeLookback(),
                java.math.BigDecimal.valueOf(config.getAntiChopMaxRangePct()).movePointLeft(2)
        );
        // The trade store wraps a file-backed store at the configured path and an in-memory store
        // seeded with the configured initial balance. Risk, execution and the lifecycle all share
        // this composed store.
        TradeHistoryStore tradeHistoryStore = new PersistentTradeHistoryStore(
                new FileTradeHistoryStore(Path.of(config.getTradeHistoryFilePath()), objectMapper, memoryLogger),
                new InMemoryTradeHistoryStore(BigDecimal.valueOf(config.getInitialBalance()))
        );
        // Execution history follows the same pattern: a file-backed store plus an in-memory store.
        // Every appendHistory record in this class lands here.
        ExecutionHistoryStore executionHistoryStore = new PersistentExecutionHistoryStore(
                new FileExecutionHistoryStore(Path.of(config.getExecutionHistoryFilePath()), objectMapper, historyLogger),
                new InMemoryExecutionHistoryStore()
        );
        PositionStore positionStore = new FilePositionStore(Path.of(config.getPositionStateFilePath()), objectMapper, memoryLogger);
        PositionAIDecisionEngine positionAIDecisionEngine = new RuleBasedPositionAIDecisionEngine(positionAiLogger, config);
        // One TradingContext instance is given to the position manager, the spot engines and the
        // mode-aware engine. It is built from trading mode, execution mode, margin level and the
        // margin flag.
        TradingContext tradingContext = new TradingContext(
                config.getTradingMode(),
                config.getExecutionMode(),
                BigDecimal.valueOf(config.getMarginLevel()),
                config.isMarginEnabled()
        );
        // The position manager persists through the file position store and asks the rule-based
        // position AI. It also owns a spot portfolio manager for the same symbol.
        PositionManager positionManager = new DefaultPositionManager(
                config.getSymbol(),
                positionStore,
                positionAIDecisionEngine,
                positionLogger,
                tradingContext,
                new DefaultSpotPortfolioManager(config.getSymbol()),
                config
        );
        // A single simulated engine is shared by the linear-perps and spot engines, so simulated
        // fills from either route update the same position manager and stores.
        SimulatedExecutionEngine simulatedExecutionEngine = new SimulatedExecutionEngine(
                config.getBybitBaseUrl(),
                config.getSymbol(),
                positionManager,
                executionHistoryStore,
                tradeHistoryStore,
                executionLogger,
                config
        );
        ExchangeRuleService exchangeRuleService = new BybitExchangeRuleService(bybitRestClient, config, executionLogger);
        ExecutionNormalizer executionNormalizer = new DefaultExecutionNormalizer(executionLogger);
        PositionSizer positionSizer = new DefaultPositionSizer(config, executionLogger);
        LeverageService leverageService = new BybitLeverageService(bybitRestClient, config, executionLogger);
        SpotAccountService spotAccountService = new SpotAccountService(bybitRestClient, config);
        BybitSpotMarginBorrowManager bybitSpotMarginBorrowManager = new BybitSpotMarginBorrowManager(
                bybitRestClient,
                new BybitSpotMarginMapper(),
                config.getSymbol()
        );
        // The risk manager also receives the margin borrow manager, alongside the trade history it
        // reads.
        RiskManager riskManager = new DefaultRiskManager(config, tradeHistoryStore, riskLogger, bybitSpotMarginBorrowManager);
        SpotOrderService spotOrderService = new SpotOrderService(bybitRestClient, new BybitExecutionMapper(), objectMapper, config);
        // The saga keeps margin operations and liabilities in the files under the storage paths.
        // The readiness probe reads both lists through it before trading starts.
        MarginExecutionSaga marginExecutionSaga = new MarginExecutionSaga(
                new FileMarginOperationRepository(storagePaths.marginOperationsFile(), objectMapper, historyLogger),
                new FileMarginLiabilityRepository(storagePaths.marginLiabilitiesFile(), objectMapper, historyLogger),
                executionLogger
        );

        // Readiness runs before any execution engine is built. The anonymous probe adapts
        // components created above so the check uses the same clients, rules, account, margin and
        // position state the engine will use.
        LiveReadinessReport readinessReport = new LiveReadinessService(objectMapper).check(
                config,
                new LiveReadinessProbe() {
                    @Override
                    public void checkExchangeReachable() throws Exception {
                        // Reachability is tested by syncing server time through the REST client,
                        // so any failure there fails the exchange check.
                        bybitRestClient.syncServerTime();
                    }

                    @Override
                    public java.util.List<com.quameno.smarttrade.sensor.model.MarketData> recentCandles(int limit) {
                        return marketDataCollector.getRecent(limit);
                    }

                    @Override
                    public void loadExchangeRules() throws Exception {
                        exchangeRuleService.requireRules();
                    }

                    @Override
                    public com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot() throws Exception {
                        return spotAccountService.getAccountSnapshot(0);
                    }

                    @Override
                    public com.quameno.smarttrade.executor.model.MarginAvailabilitySnapshot marginAvailability() {
                        return spotAccountService.marginAvailabilitySnapshot("startup-readiness");
                    }

                    @Override
                    public java.util.List<MarginLiabilityRecord> marginLiabilities() {
                        return marginExecutionSaga.liabilities();
                    }

                    @Override
                    public java.util.List<MarginOperationRecord> marginOperations() {
                        return marginExecutionSaga.activeOperations();
                    }

                    @Override
                    public BigDecimal repayableAmount(String asset) throws Exception {
                        return bybitSpotMarginBorrowManager.getRepayableAmount(asset, "startup-readiness");
                    }

                    @Override
                    public com.quameno.smarttrade.executor.model.Position currentPosition() {
                        return positionManager.getCurrentPosition();
                    }

                    @Override
                    public com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot exchangeHealth() {
                        return bybitRestClient.exchangeHealth();
                    }
                },
                storagePaths.reportsDir()
        );
        // The report is always printed. A failing report becomes an IllegalStateException with the
        // same text, so startup aborts before the Engine exists.
        System.out.print(readinessReport.toConsoleString());
        if (!readinessReport.isReady()) {
            throw new IllegalStateException(readinessReport.toConsoleString());
        }
        // Rules are refreshed only after readiness has passed and only when configured. Readiness
        // itself only requires the rules to be loadable.
        if (config.isRefreshExchangeRulesOnStartup()) {
            exchangeRuleService.refreshRules();
        }
        // The linear-perps engine combines real exchange execution with the shared simulated
        // engine, plus the rule, normalizer, sizing and leverage services.
        ExecutionEngine linearPerpsExecutionEngine = new DefaultExecutionEngine(
                config,
                bybitExecutionService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                tradeHistoryStore,
                executionLogger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                leverageService
        );
        ExecutionEngine spotExecutionEngine = new SpotExecutionEngine(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                tradeHistoryStore,
                executionLogger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                marginExecutionSaga,
                bybitSpotMarginBorrowManager
        );
        // The cast relies on spotExecutionEngine having been built as a SpotExecutionEngine just
        // above. If that construction changes, this line fails with a ClassCastException.
        ExecutionEngine spotMarginExecutionEngine = new SpotMarginExecutionEngine(tradingContext, (SpotExecutionEngine) spotExecutionEngine);
        // Routes calls to the spot, spot-margin or linear-perps engine according to the shared
        // trading context. Everything downstream talks only to this facade.
        ExecutionEngine executionEngine = new ModeAwareExecutionEngine(
                tradingContext,
                spotExecutionEngine,
                spotMarginExecutionEngine,
                linearPerpsExecutionEngine
        );
        // Sync compares exchange state from the mode-aware facade with the position manager and
        // records into execution history.
        SyncEngine syncEngine = new SyncEngine(executionEngine, positionManager, executionHistoryStore, syncLogger);
        // The REST client is passed as the ExchangeHealthProvider, so exchange circuit-breaker
        // state feeds isDegradedMode and the reset calls.
        Engine engine = new Engine(
                config,
                marketDataCollector,
                indicatorEngine,
                signalEngine,
                aiDecisionEngine,
                riskManager,
                executionEngine,
                positionManager,
                syncEngine,
                executionHistoryStore,
                tradeHistoryStore,
                bybitRestClient
        );
        // Mirrors the condition in resolveAiClient. If one changes, change the other, or audit
        // records will name the wrong provider. With OPENAI the fallback client may still answer
        // from the stub; the label does not track that.
        engine.aiProvider = config.isOpenAiEnabled() && config.getOpenAiApiKey() != null && !config.getOpenAiApiKey().isBlank() ? "OPENAI" : "STUB";
        return engine;
    }

    /**
     * Runs a startup sync, then the blocking engine loop until {@link #stop()} is called or the thread is interrupted.
     */
    public void run() {
        // Resets the flag so that a stop() issued before a restart does not end the new loop at
        // once.
        running = true;
        // The startup sync gets its own trace id in MDC, removed right after, so its logs are
        // separate from cycle trace ids.
        String startupTraceId = "startup-" + UUID.randomUUID();
        MDC.put("traceId", startupTraceId);
        lastSyncConsistent = syncAndTrack(startupTraceId, "startup");
        emitEvent(EventType.SYSTEM, "Startup sync completed");
        MDC.remove("traceId");
        LOGGER.info(
                "module=app action=engine_start data={{symbol={},interval={},simulationMode={},delayMs={}}}",
                config.getSymbol(),
                config.getBybitInterval(),
                config.isSimulationMode(),
                config.getCycleDelayMillis()
        );
        emitEvent(EventType.SYSTEM, "Engine started for " + config.getSymbol());
        // The loop also ends when the thread is interrupted. sleepQuietly restores the interrupt
        // flag and clears running, so either condition stops the loop.
        while (running && !Thread.currentThread().isInterrupted()) {
            // While paused, no cycle runs and cycleCount stays still. The sleep is capped at 250
            // ms so resume() takes effect quickly even with long cycle delays.
            if (paused) {
                sleepQuietly(Math.min(config.getCycleDelayMillis(), 250));
                continue;
            }
            long nextCycle = cycleCount + 1;
            LOGGER.info(
                    "module=app action=cycle_start data={{cycle={},running={},paused={}}}",
                    nextCycle,
                    running,
                    paused
            );
            trace("Cycle loop start #" + nextCycle);
            // runCycle turns any Exception into a skipped result, so a result always exists here.
            // updateExecutionHealth then folds it into the pending-confirmation and failure
            // counters.
            ExecutionResult result = runCycle();
            lastExecutionResult = result;
            updateExecutionHealth(result);
            LOGGER.info(
                    "module=app action=cycle_complete data={{cycle={},traceId={},executed={},status={},message={}}}",
                    cycleCount,
                    result.getTraceId(),
                    result.isExecuted(),
                    result.getStatus(),
                    result.getMessage()
            );
            // The full configured delay is applied after every cycle, including skipped ones, so a
            // cycle whose candle is still open is retried after one delay.
            sleepQuietly(config.getCycleDelayMillis());
        }
        LOGGER.info("module=app action=engine_stop data={{symbol={}}}", config.getSymbol());
        emitEvent(EventType.SYSTEM, "Engine stopped");
    }

    /**
     * Runs one complete trading iteration.
     *
     * <p>The cycle syncs state, acquires closed candles, calculates indicators,
     * derives market context and a technical signal, then either manages an open
     * position or runs AI review, position evaluation and risk review before
     * handing an entry to the position lifecycle.
     *
     * @return execution result, or a skipped result explaining a non-trading cycle
     */
    public ExecutionResult runCycle() {
        String traceId = UUID.randomUUID().toString();
        MDC.put("traceId", traceId);
        try {
            // Incremented before any early return, so warmup, duplicate-candle and failed cycles
            // all count.
            cycleCount++;
            // Cleared so that records appended before this cycle's context exists are not enriched
            // with the previous cycle's market context.
            lastMarketContext = null;
            trace("Cycle #" + cycleCount + " started");
            lastSyncConsistent = syncAndTrack(traceId, "before_cycle");
            trace("Exchange sync completed");
            // Checked only when this sync failed. With a maximum of 3, the third consecutive
            // failed sync trips the breaker. A successful sync resets the counter in syncAndTrack
            // but does not clear the breaker.
            if (!lastSyncConsistent && consecutiveSyncFailures >= config.getMaxConsecutiveSyncFailures()) {
                triggerCircuitBreaker("SYNC_FAILURE_THRESHOLD");
            }
            // Recovery is only tried while degraded. It is throttled and may clear the engine
            // breaker before this cycle's gates are evaluated.
            if (isDegradedMode()) {
                attemptAutomaticRecovery(traceId);
            }

            List<MarketData> recentCandles = marketDataCollector.getRecent(config.getBybitKlineLimit());
            if (recentCandles == null || recentCandles.isEmpty()) {
                LOGGER.warn("module=sensor action=market_data_missing data={{traceId={},reason={}}}", traceId, "no_market_data");
                emitEvent(EventType.ERROR, "No market data available");
                return ExecutionResult.skipped(traceId, "No market data available");
            }

            // Drops the newest candle when it is still forming, so indicators and decisions never
            // use a partial bar.
            List<MarketData> closedRecentCandles = closedCandlesOnly(recentCandles);
            if (closedRecentCandles.isEmpty()) {
                markWaitingForNewClosedCandle("Waiting for first closed candle from exchange");
                LOGGER.info(
                        "module=sensor action=closed_candle_pending data={{traceId={},reason={},totalCandles={}}}",
                        traceId,
                        "waiting_for_closed_candle",
                        recentCandles.size()
                );
                emitEvent(EventType.SYSTEM, "Waiting for current candle to close before making a trading decision");
                return ExecutionResult.skipped(traceId, "Waiting for closed candle before indicator computation");
            }

            MarketData latest = closedRecentCandles.get(closedRecentCandles.size() - 1);
            // A candle with a null timestamp never matches, so it is never treated as a duplicate.
            // A repeated timestamp marks the engine as waiting and skips the cycle.
            if (latest.getTimestamp() != null && latest.getTimestamp().equals(lastProcessedClosedCandleTimestamp)) {
                markWaitingForNewClosedCandle("Awaiting next closed candle after " + latest.getTimestamp());
                LOGGER.info(
                        "module=brain action=duplicate_closed_candle_skipped data={{traceId={},candleTimestamp={}}}",
                        traceId,
                        latest.getTimestamp()
                );
                emitEvent(EventType.SYSTEM, "Waiting for a new closed candle; latest closed candle already processed");
                return ExecutionResult.skipped(traceId, "Waiting for new closed candle");
            }
            clearWaitingForNewClosedCandle();
            // The candle is marked processed before any analysis. If a later step throws, the same
            // candle is not retried; the next decision waits for a new close.
            lastProcessedClosedCandleTimestamp = latest.getTimestamp();
            lastMarketData = latest;
            // Reprices the position at the closed candle's close and returns it. That position
            // feeds audit records and the management check below.
            Position currentPosition = positionManager.refreshCurrentPrice(latest.getClose());
            LOGGER.info(
                    "module=sensor action=market_data_received data={{timestamp={},open={},high={},low={},close={},volume={},candles={}}}",
                    latest.getTimestamp(),
                    latest.getOpen(),
                    latest.getHigh(),
                    latest.getLow(),
                    latest.getClose(),
                    latest.getVolume(),
                    closedRecentCandles.size()
            );
            emitEvent(EventType.MARKET, "Market data updated: price=" + latest.getClose());
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("MARKET_SNAPSHOT")
                    .source("ENGINE")
                    .symbol(config.getSymbol())
                    .side(currentPosition.getSide().name())
                    .price(latest.getClose())
                    .status("CAPTURED")
                    .marketData(latest)
                    .position(currentPosition)
                    .note("Latest closed market snapshot captured for cycle analysis"));
            trace("Market data fetched");

            // The required count is the largest of the slow EMA period, RSI period plus one, and
            // the average-volume period. A partial window is never passed to the indicator engine.
            int requiredCandles = requiredIndicatorCandles();
            if (closedRecentCandles.size() < requiredCandles) {
                // The cached results are cleared during warmup so status() does not show
                // indicators or decisions from an earlier, longer candle series.
                lastIndicatorResult = null;
                lastSignal = null;
                lastAIDecision = null;
                LOGGER.info(
                        "module=brain action=indicator_warmup data={{availableCandles={},requiredCandles={}}}",
                        closedRecentCandles.size(),
                        requiredCandles
                );
                emitEvent(EventType.SYSTEM, "Warming up indicators: " + closedRecentCandles.size() + "/" + requiredCandles + " candles");
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("INDICATOR_WARMUP")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(currentPosition.getSide().name())
                        .price(latest.getClose())
                        .status("SKIPPED")
                        .marketData(latest)
                        .position(currentPosition)
                        .note("Insufficient closed candles for indicator computation: " + closedRecentCandles.size() + "/" + requiredCandles));
                trace("Indicator warmup in progress");
                return ExecutionResult.skipped(traceId, "Waiting for enough candles before indicator computation");
            }

            IndicatorResult indicatorResult = indicatorEngine.calculate(closedRecentCandles);
            lastIndicatorResult = indicatorResult;
            LOGGER.info("module=brain action=indicator_result data={{emaFast={},emaSlow={},rsi={},volume={},avgVolume={}}}",
                    indicatorResult.getEmaFast(), indicatorResult.getEmaSlow(), indicatorResult.getRsi(), indicatorResult.getVolume(), indicatorResult.getAvgVolume());
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("INDICATOR_SNAPSHOT")
                    .source("ENGINE")
                    .symbol(config.getSymbol())
                    .side(currentPosition.getSide().name())
                    .price(latest.getClose())
                    .status("CALCULATED")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .position(currentPosition)
                    .note("Technical indicators calculated from recent candles"));
            trace("Indicators calculated");

            // Context is built from the same closed candles and indicator result, with the
            // configured execution mode. It is stored for audit enrichment before the signal is
            // generated.
            MarketContext marketContext = marketContextAnalyzer.analyze(closedRecentCandles, indicatorResult, config, config.getExecutionMode());
            lastMarketContext = marketContext;
            marketContextLogger.infoEvent("brain.context", "MARKET_CONTEXT_ANALYZED", traceId, marketContext);
            LOGGER.info(
                    "module=brain action=market_context data={{regime={},bias={},buyQuality={},sellQuality={},buyEntryScore={},sellEntryScore={},volumeRatio={},emaSpreadPct={},rangePct={},momentumPct={},antiChopPenalty={},spreadPenalty={},trendClassification={},trendStrength={},directionalConsensus={},entryWindowAge={},entryWindowState={},expectedMovePoints={},estimatedTradingCost={},costCoverageRatio={},feeAwareApproved={},vwap={},atrPoints={},rangeExpansionRatio={},microRangeHigh={},microRangeLow={},expansionEdgeLongApproved={},expansionEdgeShortApproved={},expansionEdgeLongReason={},expansionEdgeShortReason={},warnings={}}}",
                    marketContext.getMarketRegime(),
                    marketContext.getDirectionBias(),
                    marketContext.getBuyQuality(),
                    marketContext.getSellQuality(),
                    marketContext.getBuyEntryScore(),
                    marketContext.getSellEntryScore(),
                    marketContext.getVolumeRatio(),
                    marketContext.getEmaSpreadPct(),
                    marketContext.getRangePct(),
                    marketContext.getRecentMomentumPct(),
                    marketContext.getAntiChopPenalty(),
                    marketContext.getSpreadPenalty(),
                    marketContext.getTrendClassification(),
                    marketContext.getTrendStrength() == null ? null : marketContext.getTrendStrength().getScore(),
                    marketContext.getDirectionalConsensus(),
                    marketContext.getEntryWindowAge(),
                    marketContext.getEntryWindowState(),
                    marketContext.getExpectedMovePoints(),
                    marketContext.getEstimatedTradingCost(),
                    marketContext.getCostCoverageRatio(),
                    marketContext.isFeeAwareApproved(),
                    marketContext.getVwap(),
                    marketContext.getAtrPoints(),
                    marketContext.getRangeExpansionRatio(),
                    marketContext.getMicroRangeHigh(),
                    marketContext.getMicroRangeLow(),
                    marketContext.isExpansionEdgeLongApproved(),
                    marketContext.isExpansionEdgeShortApproved(),
                    marketContext.getExpansionEdgeLongReason(),
                    marketContext.getExpansionEdgeShortReason(),
                    marketContext.getWarnings()
            );
            // Engines that implement MarketAwareSignalEngine get the market context as well. Plain
            // signal engines see only the indicator result.
            Signal signal = signalEngine instanceof MarketAwareSignalEngine marketAwareSignalEngine
                    ? marketAwareSignalEngine.generate(indicatorResult, marketContext)
                    : signalEngine.generate(indicatorResult);
            lastSignal = signal;
            LOGGER.info("module=brain action=signal_generated data={{type={},strength={},reason={}}}",
                    signal.getSignalType(), signal.getStrength(), signal.getReason());
            emitEvent(EventType.SIGNAL, "Signal generated: " + signal.getSignalType());
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("SIGNAL_GENERATED")
                    .source("ENGINE")
                    .symbol(config.getSymbol())
                    .side(signal.getSignalType().name())
                    .price(latest.getClose())
                    .status("GENERATED")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .marketContext(marketContext)
                    .position(currentPosition)
                    .note(signal.getReason()));
            trace("Signal generated: " + signal.getSignalType());
            // The aggregate exposure is read once here. It is read again only if a spot portfolio
            // sync changes the position below.
            AggregateExposure aggregateExposure = positionManager.currentAggregateExposure();
            // Management runs when the persisted position is open with a side and a positive size,
            // or when aggregate exposure is above dust. The refreshed-position argument is passed
            // as null, so it never contributes here.
            if (shouldRunPositionManagement(currentPosition, null, aggregateExposure, latest)) {
                // Allows at most one management pass per candle timestamp. This check runs before
                // the timestamp is recorded, so a later exception still marks the candle as
                // managed.
                if (latest.getTimestamp() != null && latest.getTimestamp().equals(lastPositionManagementCandleTimestamp)) {
                    return ExecutionResult.skipped(traceId, "Position management already processed for candle");
                }
                Position managementPosition = positionManager.getCurrentPosition();
                lastPositionManagementCandleTimestamp = latest.getTimestamp();
                // The freshly loaded position is preferred. The repriced one from earlier is kept
                // only if the manager returns null.
                currentPosition = managementPosition == null ? currentPosition : managementPosition;
                SpotPortfolioSnapshot spotPortfolio = currentSpotPortfolioSnapshot();
                // In spot-like modes the local position is synced with the exchange portfolio
                // first, and both position and exposure are re-read. Management and audit then use
                // exchange-confirmed size and PnL.
                if (spotPortfolio != null && executionEngine.tradingMode() != null && executionEngine.tradingMode().isSpotLike()) {
                    positionManager.syncWithSpotPortfolio(spotPortfolio);
                    currentPosition = positionManager.getCurrentPosition();
                    aggregateExposure = positionManager.currentAggregateExposure();
                    appendHistory(ExecutionRecord.builder()
                            .traceId(traceId)
                            .timestamp(System.currentTimeMillis())
                            .event("POSITION_PNL_CONFIRMED_FROM_EXCHANGE")
                            .source("ENGINE")
                            .symbol(config.getSymbol())
                            .side(currentPosition.getSide() == null ? SignalType.NONE.name() : currentPosition.getSide().name())
                            .price(latest.getClose())
                            .qty(currentPosition.getSize())
                            .status("CONFIRMED")
                            .marketData(latest)
                            .indicatorResult(indicatorResult)
                            .signal(signal)
                            .position(currentPosition)
                            .note("Spot portfolio synced before position management; pnl=" + String.valueOf(spotPortfolio.getExposure() == null ? null : spotPortfolio.getExposure().getUnrealizedPnl())));
                }
                // When the technical signal is NONE and the open position is losing against broken
                // structure, this substitutes an opposite-side candidate. The identity comparison
                // detects whether a substitution happened.
                Signal managementSignal = reversalCandidateForPosition(currentPosition, signal, indicatorResult, latest.getClose());
                if (managementSignal != signal) {
                    appendHistory(ExecutionRecord.builder()
                            .traceId(traceId)
                            .timestamp(System.currentTimeMillis())
                            .event(managementSignal.getSignalType() == SignalType.SELL ? "REVERSAL_SHORT_CANDIDATE" : "REVERSAL_LONG_CANDIDATE")
                            .source("ENGINE")
                            .symbol(config.getSymbol())
                            .side(managementSignal.getSignalType().name())
                            .price(latest.getClose())
                            .status("CANDIDATE")
                            .marketData(latest)
                            .indicatorResult(indicatorResult)
                            .signal(managementSignal)
                            .position(currentPosition)
                            .note(managementSignal.getReason()));
                }
                com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot = executionEngine.getAccountSnapshot();
                // Classifies the position from persisted state, aggregate exposure, spot
                // portfolio, account and the emergency breaker. The result decides whether
                // Position AI runs at all.
                PositionTruthSnapshot truthSnapshot = new PositionTruthClassifier().classify(
                        currentPosition,
                        aggregateExposure,
                        spotPortfolio,
                        accountSnapshot,
                        executionEngine.hasEmergencyCircuitBreaker()
                );
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("POSITION_TRUTH_CLASSIFIED")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(currentPosition == null || currentPosition.getSide() == null ? SignalType.NONE.name() : currentPosition.getSide().name())
                        .price(latest.getClose())
                        .qty(currentPosition == null ? BigDecimal.ZERO : currentPosition.getSize())
                        .status(truthSnapshot.getTruthState().name())
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .position(currentPosition)
                        .note(truthSnapshot.getReason()
                                + "; baseLiability=" + truthSnapshot.getBaseLiability()
                                + "; quoteLiability=" + truthSnapshot.getQuoteLiability()
                                + "; totalLiabilityNotional=" + truthSnapshot.getTotalLiabilityNotional()
                                + "; liveBaseExposure=" + truthSnapshot.getLiveBaseExposure()
                                + "; liveExposureNotional=" + truthSnapshot.getLiveExposureNotional()
                                + "; materialLiability=" + truthSnapshot.isMaterialLiability()
                                + "; requiresReconciliation=" + truthSnapshot.isRequiresReconciliation()
                                + "; blocking=" + truthSnapshot.isBlocking()
                                + "; circuitBreaker=" + truthSnapshot.isCircuitBreaker()));
                // In a liability-only state, management is skipped entirely. A recovery pass is
                // run instead, and the cycle ends with a skipped result that names the recovery
                // status and the count of recovered operations.
                if (truthSnapshot.getTruthState() == TruthState.LIABILITY_ONLY_RECOVERY) {
                    LiabilityRecoveryEngine.LiabilityRecoveryResult recovery =
                            new LiabilityRecoveryEngine(executionEngine).recover(traceId);
                    ExecutionResult skipped = ExecutionResult.skipped(
                            traceId,
                            "Liability-only state bypassed Position AI; recoveryStatus="
                                    + recovery.status()
                                    + "; recoveredOperations="
                                    + recovery.recoveredOperations()
                    );
                    appendExecutionStageRecord(
                            traceId,
                            "ENGINE",
                            skipped,
                            SignalType.NONE,
                            latest.getClose(),
                            BigDecimal.ZERO,
                            signal,
                            null,
                            null,
                            null,
                            currentPosition,
                            "POSITION_AI_SKIPPED_LIABILITY_ONLY_RECOVERY"
                    );
                    return skipped;
                }
                MarginStatus marginStatus = executionEngine.marginStatus();
                BorrowingStatus aiBorrowingStatus = executionEngine.borrowingStatus();
                TradePerformanceSnapshot performanceSnapshot = performanceSnapshot();
                PositionManagementContext managementContext = buildPositionManagementContext(currentPosition, aggregateExposure, accountSnapshot, spotPortfolio, truthSnapshot, marketContext, aiBorrowingStatus);
                // The management prompt is built only for the audit record. The AI review below
                // receives the structured request, not this text.
                appendPositionAiAudit(traceId, "POSITION_AI_PROMPT", currentPosition, latest, indicatorResult, managementSignal,
                        buildPositionManagementPrompt(currentPosition, aggregateExposure, accountSnapshot, spotPortfolio, latest, managementContext));
                // The AI reviewer is called only when there is a directional management signal;
                // otherwise evaluatePosition gets a null decision. Unlike the entry path,
                // executionAllowed here is canOpenNewEntries, so margin and emergency-breaker
                // blocks are reported to the AI as well.
                AIDecision managementAiDecision = managementSignal.getSignalType() == SignalType.NONE ? null : aiDecisionEngine.review(AIDecisionRequest.builder()
                        .traceId(traceId)
                        .signal(managementSignal)
                        .indicatorResult(indicatorResult)
                        .marketContext(marketContext)
                        .recentCandles(closedRecentCandles)
                        .currentPrice(latest.getClose())
                        .tradingMode(executionEngine.tradingMode())
                        .executionMode(executionEngine.executionMode())
                        .marginEnabled(marginStatus != null && marginStatus.isEnabled())
                        .marginLevel(marginStatus == null ? null : marginStatus.getConfiguredLevel())
                        .accountSnapshot(accountSnapshot)
                        .spotExposure(spotPortfolio == null ? null : spotPortfolio.getExposure())
                        .aggregateExposure(aggregateExposure)
                        .performanceSnapshot(performanceSnapshot)
                        .realizedPnl(aggregateExposure == null ? BigDecimal.ZERO : aggregateExposure.getRealizedPnl())
                        .accruedFees(performanceSnapshot == null ? BigDecimal.ZERO : performanceSnapshot.getTotalFees())
                        .accruedInterest(totalAccruedInterest(accountSnapshot, latest.getClose()))
                        .baseRiskPerTrade(config.getBaseRiskPerTrade())
                        .maxRiskPerTrade(config.getMaxRiskPerTrade())
                        .minStopDistancePct(config.getMinStopDistancePct())
                        .maxStopDistancePct(config.getMaxStopDistancePct())
                        .minRiskReward(config.getAiMinRiskReward())
                        .minApprovalConfidence(config.getAiMinConfidence())
                        .maxPositionSize(config.getMaxPositionSize())
                        .allowStackingEntries(config.isAllowStackingEntries())
                        .executionAllowed(Boolean.valueOf(canOpenNewEntries()))
                        .borrowingAvailable(borrowingAvailable(aiBorrowingStatus))
                        .borrowingStatus(borrowingStatus(aiBorrowingStatus))
                        .maxBorrowableBase(maxBorrowableBase(aiBorrowingStatus))
                        .maxBorrowableQuote(maxBorrowableQuote(aiBorrowingStatus))
                        .effectiveBaseBuyingPower(effectiveBaseBuyingPower(accountSnapshot, aiBorrowingStatus))
                        .effectiveQuoteBuyingPower(effectiveQuoteBuyingPower(accountSnapshot, aiBorrowingStatus))
                        .exchangeMinOrderQty(ExchangeExecutionFloorPolicy.effectiveMinQty(config.getSymbol(), executionEngine.currentRules().orElse(null)))
                        .exchangeMinNotional(ExchangeExecutionFloorPolicy.effectiveMinNotional(config.getSymbol(), executionEngine.currentRules().orElse(null)))
                        .minimumBorrowBaseQty(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                                config.getSymbol(),
                                SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                        ))
                        .minimumBorrowQuoteQty(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                                config.getSymbol(),
                                SymbolResolver.resolve(config.getSymbol()).getQuoteAsset()
                        ))
                        .build());
                // The position manager makes the final management call, using the possibly
                // substituted signal, the AI decision (or null) and the management context.
                PositionAction action = positionManager.evaluatePosition(traceId, managementSignal, indicatorResult, managementAiDecision, closedRecentCandles, latest.getClose(), managementContext);
                appendPositionAiAudit(traceId, "POSITION_AI_RAW_RESPONSE", currentPosition, latest, indicatorResult, managementSignal,
                        buildPositionManagementRawResponse(action));
                LOGGER.info("module=executor action=position_action data={{action={},confidence={},reason={}}}",
                        action.getAction(), action.getConfidence(), action.getReason());
                emitEvent(EventType.ORDER, "Position action: " + action.getAction());
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("POSITION_ACTION")
                        .source("POSITION_AI")
                        .symbol(config.getSymbol())
                        .side(currentPosition.getSide().name())
                        .price(latest.getClose())
                        .qty(currentPosition.getSize())
                        .status(action.getAction().name())
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .positionAction(action)
                        .position(currentPosition)
                        .note(action.getReason()));
                if (action.requiresExecution()) {
                    // Scale-in is an entry, so it requires an approved AI plan, a risk approval
                    // for the added size and the full entry gate. A missing or rejected AI plan
                    // ends in a skipped result.
                    if (action.getAction() == PositionActionType.SCALE_IN) {
                        if (managementAiDecision != null && managementAiDecision.isApproved()) {
                            AIDecision scaleAiDecision = scaleInSizingDecision(managementAiDecision, currentPosition);
                            // Risk sizes the addition using the scale-in fraction, not the AI's
                            // original fraction, and judges it against the current position.
                            RiskDecision scaleDecision = riskManager.assess(
                                    scaleAiDecision,
                                    buildRiskContext(latest.getClose(), currentPosition)
                            );
                            if (!scaleDecision.isApproved()) {
                                ExecutionResult skipped = ExecutionResult.skipped(traceId, "Scale-in blocked by risk manager: " + scaleDecision.getReason());
                                appendExecutionStageRecord(traceId, "RISK", skipped, managementSignal.getSignalType(), latest.getClose(), scaleDecision.getPositionSize(), managementSignal, scaleAiDecision, scaleDecision, action, currentPosition, "Risk manager denied scale-in exposure");
                                return skipped;
                            }
                            // The entry gate is checked after risk approval so the audit record
                            // carries the approved size. Trace ids here come from the action
                            // rather than the cycle.
                            if (isEntryBlocked()) {
                                ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), entryBlockReason());
                                appendExecutionStageRecord(action.getTraceId(), "ENGINE", skipped, managementSignal.getSignalType(), latest.getClose(), scaleDecision.getPositionSize(), managementSignal, managementAiDecision, scaleDecision, action, currentPosition, "Entry gate blocked scale-in request");
                                return skipped;
                            }
                            TradeIntent scaleIntent = TradeIntent.builder()
                                    .traceId(action.getTraceId())
                                    .symbol(config.getSymbol())
                                    .origin(IntentOrigin.AI_POSITION_MANAGEMENT)
                                    .type(IntentType.OPEN)
                                    .requestedSide(managementSignal.getSignalType())
                                    .requestedSize(scaleDecision.getPositionSize())
                                    .referencePrice(latest.getClose())
                                    .marketSnapshot(latest)
                                    .recentCandles(closedRecentCandles)
                                    .indicatorResult(indicatorResult)
                                    .technicalSignal(managementSignal)
                                    .marketContext(marketContext)
                                    .aiDecision(scaleAiDecision)
                                    .riskDecision(scaleDecision)
                                    .riskContext(buildRiskContext(latest.getClose(), currentPosition))
                                    .executionMode(executionEngine.executionMode())
                                    .tradingMode(executionEngine.tradingMode())
                                    .bybitCategory(config.getBybitCategory())
                                    .repaymentPolicy(RepaymentPolicy.NONE_ON_OPEN)
                                    .requestedAction(action)
                                    .reason(action.getReason())
                                    .createdAt(Instant.now())
                                    .build();
                            // Scale-in opens through the lifecycle with NONE_ON_OPEN repayment. A
                            // missing execution result becomes a failure result so callers always
                            // get one.
                            PositionLifecycleResult scaleLifecycleResult = positionLifecycleService.processTradeIntent(scaleIntent);
                            ExecutionResult actionResult = safeExecutionResult(scaleLifecycleResult.getExecutionResult(), action.getTraceId(), "Scale-in execution returned no result");
                            LOGGER.info("module=executor action=scale_in_result data={{orderId={},status={},message={}}}",
                                    actionResult.getOrderId(), actionResult.getStatus(), actionResult.getMessage());
                            emitEvent(EventType.ORDER, "Position scale-in: " + actionResult.getStatus());
                            // A null sync result, or one that is consistent or corrected, counts
                            // as consistent.
                            lastSyncConsistent = scaleLifecycleResult.getSyncResult() == null
                                    || scaleLifecycleResult.getSyncResult().isConsistent()
                                    || scaleLifecycleResult.getSyncResult().isCorrected();
                            LOGGER.info("module=executor action=position_snapshot data={}", positionManager.getCurrentPosition());
                            return actionResult;
                        }
                        ExecutionResult skipped = ExecutionResult.skipped(traceId, "Scale-in unavailable without approved AI trade plan");
                        appendExecutionStageRecord(traceId, "ENGINE", skipped, managementSignal.getSignalType(), latest.getClose(), currentPosition.getSize(), managementSignal, managementAiDecision, null, action, currentPosition, "AI approved idea required before position scale-in can be executed");
                        return skipped;
                    }
                    // Closes and reductions use only the execution gate, which is weaker than the
                    // entry gate. An emergency breaker or an entry-blocking margin state therefore
                    // does not stop exits.
                    if (isExecutionBlocked()) {
                        ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), executionBlockReason());
                        appendExecutionStageRecord(action.getTraceId(), "ENGINE", skipped, managementSignal.getSignalType(), latest.getClose(), currentPosition.getSize(), managementSignal, managementAiDecision, null, action, currentPosition, "Execution gate blocked position action");
                        return skipped;
                    }
                    // Stop-loss, take-profit and trailing-stop audit events are written before the
                    // close intent is built, so they precede the lifecycle's own records.
                    appendHardCloseEvents(action, currentPosition, latest, managementSignal, indicatorResult);
                    // CLOSE_FULL maps to a full close with REPAY_ON_CLOSE. Every other executing
                    // action becomes REDUCE with proportional repayment. The requested size is
                    // always the whole current size, and the origin comes from the close policy.
                    TradeIntent closeIntent = TradeIntent.builder()
                            .traceId(action.getTraceId())
                            .symbol(config.getSymbol())
                            .origin(originFromClosePolicy(action.getClosePolicy()))
                            .type(action.getAction() == PositionActionType.CLOSE_FULL ? IntentType.CLOSE_FULL : IntentType.REDUCE)
                            .requestedSide(currentPosition.getSide())
                            .requestedSize(currentPosition.getSize())
                            .referencePrice(latest.getClose())
                            .marketSnapshot(latest)
                            .recentCandles(closedRecentCandles)
                            .indicatorResult(indicatorResult)
                            .technicalSignal(managementSignal)
                            .marketContext(marketContext)
                            .aiDecision(managementAiDecision)
                            .executionMode(executionEngine.executionMode())
                            .tradingMode(executionEngine.tradingMode())
                            .bybitCategory(config.getBybitCategory())
                            .closePolicy(action.getClosePolicy())
                            .repaymentPolicy(action.getAction() == PositionActionType.CLOSE_FULL ? RepaymentPolicy.REPAY_ON_CLOSE : RepaymentPolicy.REPAY_PROPORTIONAL_ON_REDUCE)
                            .requestedAction(action)
                            .reason(action.getReason())
                            .createdAt(Instant.now())
                            .build();
                    PositionLifecycleResult closeLifecycleResult = positionLifecycleService.processTradeIntent(closeIntent);
                    ExecutionResult actionResult = safeExecutionResult(closeLifecycleResult.getExecutionResult(), action.getTraceId(), "Position action execution returned no result");
                    LOGGER.info("module=executor action=position_execution_result data={{orderId={},status={},message={}}}",
                            actionResult.getOrderId(), actionResult.getStatus(), actionResult.getMessage());
                    emitEvent(EventType.ORDER, "Position execution: " + actionResult.getStatus());
                    lastSyncConsistent = closeLifecycleResult.getSyncResult() == null
                            || closeLifecycleResult.getSyncResult().isConsistent()
                            || closeLifecycleResult.getSyncResult().isCorrected();
                    LOGGER.info("module=executor action=position_snapshot data={}", positionManager.getCurrentPosition());
                    return actionResult;
                }
                trace("Position managed without execution");
                // A non-executing action is still applied to the position manager with a skipped
                // result. The audit record then reads the position back after that update.
                positionManager.updateFromPositionAction(action, ExecutionResult.skipped(traceId, "No execution required"));
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("POSITION_MONITOR")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(currentPosition.getSide().name())
                        .price(latest.getClose())
                        .qty(currentPosition.getSize())
                        .status(action.getAction().name())
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .positionAction(action)
                        .position(positionManager.getCurrentPosition())
                        .note("Position monitored without execution"));
                return ExecutionResult.skipped(traceId, "Position action=" + action.getAction());
            }
            // Reached only when no manageable position or real exposure exists. A NONE signal ends
            // the cycle with two audit records and no AI call.
            if (signal.getSignalType() == SignalType.NONE) {
                LOGGER.info("module=brain action=signal_rejected data={{reason=no_valid_signal,message={}}}", "No valid signal, skipping execution");
                emitEvent(EventType.SIGNAL, "No valid signal, skipping execution");
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("SIGNAL_REJECTED")
                        .source("SIGNAL")
                        .symbol(config.getSymbol())
                        .side(SignalType.NONE.name())
                        .price(latest.getClose())
                        .status("REJECTED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .position(currentPosition)
                        .note("Technical signal rejected: " + signal.getReason()));
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("TRADE_SKIPPED")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(SignalType.NONE.name())
                        .price(latest.getClose())
                        .status("NO_SIGNAL")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .position(currentPosition)
                        .note("No valid technical signal"));
                trace("No valid signal, skipping execution");
                return ExecutionResult.skipped(traceId, "No valid technical signal");
            }

            com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot = executionEngine.getAccountSnapshot();
            // The spot portfolio comes from the execution engine first and falls back to the
            // position manager's snapshot. It is null when neither has one.
            SpotPortfolioSnapshot spotPortfolio = executionEngine.currentSpotPortfolio().orElse(positionManager.currentSpotPortfolio().orElse(null));
            MarginStatus marginStatus = executionEngine.marginStatus();
            BorrowingStatus aiBorrowingStatus = executionEngine.borrowingStatus();
            TradePerformanceSnapshot performanceSnapshot = performanceSnapshot();
            // The entry request reports canExecuteOrders as executionAllowed, unlike the
            // management request, which uses canOpenNewEntries.
            AIDecisionRequest aiRequest = AIDecisionRequest.builder()
                    .traceId(traceId)
                    .signal(signal)
                    .indicatorResult(indicatorResult)
                    .marketContext(marketContext)
                    .recentCandles(closedRecentCandles)
                    .currentPrice(latest.getClose())
                    .tradingMode(executionEngine.tradingMode())
                    .executionMode(executionEngine.executionMode())
                    .marginEnabled(marginStatus != null && marginStatus.isEnabled())
                    .marginLevel(marginStatus == null ? null : marginStatus.getConfiguredLevel())
                    .accountSnapshot(accountSnapshot)
                    .spotExposure(spotPortfolio == null ? null : spotPortfolio.getExposure())
                    .aggregateExposure(aggregateExposure)
                    .performanceSnapshot(performanceSnapshot)
                    .realizedPnl(aggregateExposure == null ? BigDecimal.ZERO : aggregateExposure.getRealizedPnl())
                    .accruedFees(performanceSnapshot == null ? BigDecimal.ZERO : performanceSnapshot.getTotalFees())
                    .accruedInterest(totalAccruedInterest(accountSnapshot, latest.getClose()))
                    .baseRiskPerTrade(config.getBaseRiskPerTrade())
                    .maxRiskPerTrade(config.getMaxRiskPerTrade())
                    .minStopDistancePct(config.getMinStopDistancePct())
                    .maxStopDistancePct(config.getMaxStopDistancePct())
                    .minRiskReward(config.getAiMinRiskReward())
                    .minApprovalConfidence(config.getAiMinConfidence())
                    .maxPositionSize(config.getMaxPositionSize())
                    .allowStackingEntries(config.isAllowStackingEntries())
                    .executionAllowed(canExecuteOrders())
                    .borrowingAvailable(borrowingAvailable(aiBorrowingStatus))
                    .borrowingStatus(borrowingStatus(aiBorrowingStatus))
                    .maxBorrowableBase(maxBorrowableBase(aiBorrowingStatus))
                    .maxBorrowableQuote(maxBorrowableQuote(aiBorrowingStatus))
                    .effectiveBaseBuyingPower(effectiveBaseBuyingPower(accountSnapshot, aiBorrowingStatus))
                    .effectiveQuoteBuyingPower(effectiveQuoteBuyingPower(accountSnapshot, aiBorrowingStatus))
                    .exchangeMinOrderQty(ExchangeExecutionFloorPolicy.effectiveMinQty(config.getSymbol(), executionEngine.currentRules().orElse(null)))
                    .exchangeMinNotional(ExchangeExecutionFloorPolicy.effectiveMinNotional(config.getSymbol(), executionEngine.currentRules().orElse(null)))
                    .minimumBorrowBaseQty(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                            config.getSymbol(),
                            SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                    ))
                    .minimumBorrowQuoteQty(ExchangeExecutionFloorPolicy.minimumBorrowForAsset(
                            config.getSymbol(),
                            SymbolResolver.resolve(config.getSymbol()).getQuoteAsset()
                    ))
                    .build();
            AIDecision aiDecision = aiDecisionEngine.review(aiRequest);
            lastAIDecision = aiDecision;
            // Provider prompt and raw-response records are written before the AI_DECISION record,
            // so the audit reads in request-then-result order.
            appendAiProviderAudit(traceId, signal, latest, indicatorResult, currentPosition, aiDecision);
            LOGGER.info("module=brain action=ai_decision data={{decision={},confidence={},entry={},stopLoss={},takeProfit={},reason={}}}",
                    aiDecision.getDecision(), aiDecision.getConfidence(), aiDecision.getEntryPrice(), aiDecision.getStopLoss(), aiDecision.getTakeProfit(), aiDecision.getReason());
            emitEvent(EventType.AI, "AI decision: " + aiDecision.getDecision());
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("AI_DECISION")
                    .source(aiProvider)
                    .symbol(config.getSymbol())
                    .side(signal.getSignalType().name())
                    .price(latest.getClose())
                    .status(aiDecision.getDecision().name())
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .aiDecision(aiDecision)
                    .position(currentPosition)
                    .note("Normalized AI decision used by system: " + aiDecision.getReason()));
            // A rejection is recorded but does not end the cycle. The position manager still
            // evaluates the idea below.
            if (aiDecision == null || !aiDecision.isApproved()) {
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("AI_REJECTED")
                        .source(aiProvider)
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .status("REJECTED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(aiDecision)
                        .position(currentPosition)
                        .note("AI rejected setup: " + (aiDecision == null ? "missing decision" : aiDecision.getReason())));
            }
            trace("AI decision: " + aiDecision.getDecision());

            // The entry context has no truth snapshot. Only the management branch classifies
            // position truth.
            PositionManagementContext entryManagementContext = buildPositionManagementContext(currentPosition, aggregateExposure, accountSnapshot, spotPortfolio, null, marketContext, aiBorrowingStatus);
            PositionAction positionAction = positionManager.evaluatePosition(traceId, signal, indicatorResult, aiDecision, closedRecentCandles, latest.getClose(), entryManagementContext);
            LOGGER.info("module=executor action=position_action data={{action={},confidence={},reason={}}}",
                    positionAction.getAction(), positionAction.getConfidence(), positionAction.getReason());
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("ENTRY_POSITION_ACTION")
                    .source("ENGINE")
                    .symbol(config.getSymbol())
                    .side(signal.getSignalType().name())
                    .price(latest.getClose())
                    .status(positionAction.getAction().name())
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .aiDecision(aiDecision)
                    .positionAction(positionAction)
                    .position(currentPosition)
                    .note(positionAction.getReason()));
            // The idea is declined only when the position manager does not return OPEN and the AI
            // did not approve. An OPEN action continues to risk even after an AI rejection, and an
            // approved AI with any other action continues with a warning.
            if (positionAction.getAction() != PositionActionType.OPEN && (aiDecision == null || !aiDecision.isApproved())) {
                emitEvent(EventType.ORDER, "Position manager declined new position");
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("POSITION_MANAGER_REJECTED")
                        .source("POSITION_MANAGER")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .qty(BigDecimal.ZERO)
                        .status("REJECTED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(aiDecision)
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note("Position manager rejected setup: " + positionAction.getReason()));
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("TRADE_SKIPPED")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .status("POSITION_DECLINED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(aiDecision)
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note("Position manager declined new position"));
                ExecutionResult skipped = ExecutionResult.skipped(traceId, "Position manager declined new position");
                appendExecutionStageRecord(traceId, "POSITION_MANAGER", skipped, signal.getSignalType(), latest.getClose(), BigDecimal.ZERO, signal, aiDecision, null, positionAction, currentPosition, "Position manager mirrored non-approved trade idea into HOLD");
                return skipped;
            }
            if (positionAction.getAction() != PositionActionType.OPEN) {
                LOGGER.warn("module=executor action=position_action_override data={{traceId={},action={},reason={}}}",
                        traceId, positionAction.getAction(), positionAction.getReason());
            }
            // Caps the AI's position fraction by the lifecycle fraction that came with an OPEN
            // action. Risk below sizes from the result.
            AIDecision entryAiDecision = entrySizingDecision(aiDecision, positionAction);

            // Risk assesses the capped decision against a freshly built risk context. The intent
            // later builds another context, so the two may reflect slightly different account
            // reads.
            RiskDecision riskDecision = riskManager.assess(entryAiDecision, buildRiskContext(latest.getClose(), currentPosition));
            LOGGER.info("module=risk action=risk_decision data={{approved={},category={},positionSize={},riskAmount={},reason={}}}",
                    riskDecision.isApproved(), riskDecision.getCategory(), riskDecision.getPositionSize(), riskDecision.getRiskAmount(), riskDecision.getReason());
            emitEvent(EventType.RISK, "Risk decision: " + (riskDecision.isApproved() ? "APPROVED" : "REJECTED"));
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("RISK_DECISION")
                    .source("RISK")
                    .symbol(config.getSymbol())
                    .side(signal.getSignalType().name())
                    .price(latest.getClose())
                    .qty(riskDecision.getPositionSize())
                    .status(riskDecision.isApproved() ? "APPROVED" : "REJECTED")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .aiDecision(entryAiDecision)
                    .riskDecision(riskDecision)
                    .auditContext(riskDecision.getRiskAudit())
                    .position(currentPosition)
                    .note(riskDecision.getReason()));
            trace("Risk decision evaluated");

            if (!riskDecision.isApproved()) {
                LOGGER.info("module=risk action=execution_blocked data={{traceId={},reason={}}}", traceId, riskDecision.getReason());
                emitEvent(EventType.ORDER, "Trade blocked by risk manager");
                trace("Execution skipped by risk manager");
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("RISK_REJECTED")
                        .source("RISK")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .qty(riskDecision.getPositionSize())
                        .status("REJECTED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(entryAiDecision)
                        .riskDecision(riskDecision)
                        .auditContext(riskDecision.getRiskAudit())
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note("Risk rejected setup: " + riskDecision.getReason()));
                ExecutionResult skipped = ExecutionResult.skipped(traceId, "Risk manager denied execution");
                appendExecutionStageRecord(traceId, "RISK", skipped, signal.getSignalType(), latest.getClose(), riskDecision.getPositionSize(), signal, entryAiDecision, riskDecision, positionAction, currentPosition, "Risk manager denied exposure after approved AI trade idea");
                return skipped;
            }
            // The entry gate is checked only after risk approval so the blocked records carry the
            // approved size. Three records describe the block before the skipped result is
            // returned.
            if (isEntryBlocked()) {
                LOGGER.warn("module=executor action=entry_gated data={{traceId={},reason={}}}", traceId, entryBlockReason());
                emitEvent(EventType.SYSTEM, "New entry gated: " + entryBlockReason());
                ExecutionResult skipped = ExecutionResult.skipped(traceId, entryBlockReason());
                boolean liabilityBlock = entryBlockReason().startsWith("PENDING_LIABILITY_RECOVERY");
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("OPERATIONAL_GATE_CHECK")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .qty(riskDecision.getPositionSize())
                        .status("BLOCKED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(entryAiDecision)
                        .riskDecision(riskDecision)
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note(entryBlockReason()));
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("SIGNAL_VALID_BUT_OPERATION_BLOCKED")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .qty(riskDecision.getPositionSize())
                        .status(liabilityBlock ? "PENDING_LIABILITY_RECOVERY" : "BLOCKED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(entryAiDecision)
                        .riskDecision(riskDecision)
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note("reason=" + (liabilityBlock ? "PENDING_LIABILITY_RECOVERY; " : "") + entryBlockReason()));
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("OPERATION_BLOCKED")
                        .source("ENGINE")
                        .symbol(config.getSymbol())
                        .side(signal.getSignalType().name())
                        .price(latest.getClose())
                        .qty(riskDecision.getPositionSize())
                        .status("BLOCKED_NOT_FAILED")
                        .marketData(latest)
                        .indicatorResult(indicatorResult)
                        .signal(signal)
                        .aiDecision(entryAiDecision)
                        .riskDecision(riskDecision)
                        .positionAction(positionAction)
                        .position(currentPosition)
                        .note(liabilityBlock ? "TRADING_BLOCKED_PENDING_LIABILITY_RECOVERY" : "TRADING_BLOCKED"));
                appendExecutionStageRecord(traceId, "ENGINE", skipped, signal.getSignalType(), latest.getClose(), riskDecision.getPositionSize(), signal, entryAiDecision, riskDecision, positionAction, currentPosition, "Entry gate blocked order after risk approval");
                return skipped;
            }
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("EXECUTION_APPROVED")
                    .source("ENGINE")
                    .symbol(config.getSymbol())
                    .side(signal.getSignalType().name())
                    .price(latest.getClose())
                    .qty(riskDecision.getPositionSize())
                    .status("APPROVED")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .aiDecision(entryAiDecision)
                    .riskDecision(riskDecision)
                    .positionAction(positionAction)
                    .position(currentPosition)
                    .note("Execution approved by AI and risk; handing off to executor"));
            TradeIntent intent = TradeIntent.builder()
                    .traceId(traceId)
                    .symbol(config.getSymbol())
                    .origin(IntentOrigin.AUTO_SIGNAL)
                    .type(IntentType.OPEN)
                    .requestedSide(signal.getSignalType())
                    .requestedSize(riskDecision.getPositionSize())
                    .referencePrice(latest.getClose())
                    .marketSnapshot(latest)
                    .recentCandles(closedRecentCandles)
                    .indicatorResult(indicatorResult)
                    .technicalSignal(signal)
                    .marketContext(marketContext)
                    .aiDecision(entryAiDecision)
                    .riskDecision(riskDecision)
                    .riskContext(buildRiskContext(latest.getClose(), currentPosition))
                    .executionMode(executionEngine.executionMode())
                    .tradingMode(executionEngine.tradingMode())
                    .bybitCategory(config.getBybitCategory())
                    .repaymentPolicy(RepaymentPolicy.NONE_ON_OPEN)
                    .requestedAction(positionAction)
                    .reason("Execution approved by AI and risk; handing off to position lifecycle")
                    .createdAt(Instant.now())
                    .build();
            // The lifecycle service executes and syncs the opening intent. Its execution result is
            // stored as lastExecutionResult, and run() stores it again after the cycle.
            PositionLifecycleResult lifecycleResult = positionLifecycleService.processTradeIntent(intent);
            ExecutionResult executionResult = safeExecutionResult(lifecycleResult.getExecutionResult(), traceId, "Execution engine returned no result");
            lastExecutionResult = executionResult;
            LOGGER.info("module=executor action=execution_result data={{orderId={},status={},message={}}}",
                    executionResult.getOrderId(), executionResult.getStatus(), executionResult.getMessage());
            emitEvent(EventType.ORDER, "Execution result: " + executionResult.getStatus());
            trace("Order execution completed");
            lastSyncConsistent = lifecycleResult.getSyncResult() == null || lifecycleResult.getSyncResult().isConsistent() || lifecycleResult.getSyncResult().isCorrected();
            LOGGER.info("module=executor action=position_snapshot data={}", positionManager.getCurrentPosition());
            return executionResult;
        } catch (Exception exception) {
            LOGGER.error("module=app action=cycle_failure data={{traceId={},message={}}}", traceId, exception.getMessage(), exception);
            emitEvent(EventType.ERROR, "Cycle failed: " + exception.getMessage());
            return ExecutionResult.skipped(traceId, "Cycle failed: " + exception.getMessage());
        } finally {
            // The trace id is removed on every exit path, including early returns and exceptions.
            MDC.remove("traceId");
        }
    }

    public void stop() {
        // Only clears the flag. The loop notices after its current cycle and sleep, so an
        // in-flight cycle completes.
        running = false;
    }

    /**
     * Sets the flag without starting the loop, so a status read before run() reports the engine as
     * running.
     */
    public void prepareForStart() {
        running = true;
    }

    /**
     * The loop keeps spinning with short sleeps. No cycles, syncs or recovery attempts happen
     * until resume().
     */
    public void pause() {
        paused = true;
        emitEvent(EventType.SYSTEM, "Engine paused");
    }

    public void resume() {
        paused = false;
        emitEvent(EventType.SYSTEM, "Engine resumed");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Combines cached volatile fields with live queries to the execution engine, position manager
     * and exchange health. Each call can therefore reach the exchange-facing components.
     */
    public EngineStatus status() {
        return EngineStatus.builder()
                .running(running)
                .paused(paused)
                .config(config)
                .currentPosition(positionManager.getCurrentPosition())
                .lastMarketData(lastMarketData)
                .lastIndicatorResult(lastIndicatorResult)
                .lastSignal(lastSignal)
                .lastAIDecision(lastAIDecision)
                .lastExecutionResult(lastExecutionResult)
                .cycleCount(cycleCount)
                .traceEnabled(traceEnabled)
                .lastSyncConsistent(lastSyncConsistent)
                .waitingForNewClosedCandle(waitingForNewClosedCandle)
                .waitingForNewClosedCandleReason(waitingForNewClosedCandleReason)
                .aiProvider(aiProvider)
                .executionMode(executionEngine.executionMode())
                .tradingMode(executionEngine.tradingMode())
                .marginEnabled(executionEngine.marginStatus().isEnabled())
                .marginLevel(executionEngine.marginStatus().getConfiguredLevel())
                .spotPortfolio(executionEngine.currentSpotPortfolio().orElse(null))
                .circuitBreakerActive(circuitBreakerActive)
                .circuitBreakerReason(circuitBreakerReason)
                .degradedMode(isDegradedMode())
                .degradedReason(currentDegradedReason())
                .executionAllowed(canOpenNewEntries())
                .aggregateExposure(positionManager.currentAggregateExposure())
                .exchangeHealth(exchangeHealth())
                .borrowingStatus(executionEngine.borrowingStatus())
                .build();
    }

    private void markWaitingForNewClosedCandle(String reason) {
        waitingForNewClosedCandle = true;
        // A null or blank reason is replaced with a generic message, so status() never shows an
        // empty waiting reason.
        waitingForNewClosedCandleReason = reason == null || reason.isBlank()
                ? "Waiting for new closed candle"
                : reason;
    }

    private void clearWaitingForNewClosedCandle() {
        waitingForNewClosedCandle = false;
        waitingForNewClosedCandleReason = "NONE";
    }

    public Position currentPosition() {
        return positionManager.getCurrentPosition();
    }

    public AgentConfig config() {
        return config;
    }

    public com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot() {
        return executionEngine.getAccountSnapshot();
    }

    public void setExecutionMode(ExecutionMode mode) {
        executionEngine.setExecutionMode(mode);
    }

    public ExecutionMode executionMode() {
        return executionEngine.executionMode();
    }

    public LeverageSettings setLeverage(BigDecimal leverage) {
        return executionEngine.setLeverage(leverage);
    }

    public LeverageSettings leverageStatus() {
        return executionEngine.leverageStatus();
    }

    public Optional<ExchangeInstrumentRules> currentRules() {
        return executionEngine.currentRules();
    }

    public Optional<ExchangeInstrumentRules> refreshRules() {
        return executionEngine.refreshRules();
    }

    public void setTradingMode(TradingMode tradingMode) {
        executionEngine.setTradingMode(tradingMode);
        positionManager.setTradingMode(tradingMode);
    }

    public TradingMode tradingMode() {
        return executionEngine.tradingMode();
    }

    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        return executionEngine.setMarginLevel(marginLevel);
    }

    public MarginStatus marginStatus() {
        return executionEngine.marginStatus();
    }

    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        return executionEngine.currentSpotPortfolio();
    }

    public void closeCurrentPosition() {
        // A fraction of one means a full close with REPAY_ON_CLOSE in the overload below.
        closeCurrentPosition(BigDecimal.ONE);
    }

    public void closeCurrentPosition(BigDecimal fraction) {
        Position currentPosition = positionManager.getCurrentPosition();
        // Liability-only recovery positions are excluded here as well, so a manual close cannot
        // target a state that holds only outstanding liabilities.
        if (currentPosition == null
                || currentPosition.getStatus() != PositionStatus.OPEN
                || currentPosition.isLiabilityOnlyRecovery()) {
            LOGGER.info("module=executor action=manual_close_skipped data={{reason=no_open_position}}");
            emitEvent(EventType.ORDER, "Manual close skipped: no open position");
            return;
        }
        // Manual close uses the execution gate, not the entry gate. A gated request is recorded as
        // MANUAL_CLOSE_BLOCKED and returns without an exception.
        if (!canExecuteOrders()) {
            LOGGER.warn("module=executor action=manual_close_gated data={{reason={}}}", executionBlockReason());
            emitEvent(EventType.SYSTEM, "Manual close gated: " + executionBlockReason());
            appendHistory(ExecutionRecord.builder()
                    .traceId("manual-close-gated-" + UUID.randomUUID())
                    .timestamp(System.currentTimeMillis())
                    .event("MANUAL_CLOSE_BLOCKED")
                    .source("CLI")
                    .symbol(config.getSymbol())
                    .side(currentPosition.getSide().name())
                    .price(currentPosition.getCurrentPrice())
                    .qty(currentPosition.getSize())
                    .status("GATED")
                    .position(currentPosition)
                    .note(executionBlockReason()));
            return;
        }
        // A null fraction means close all. The range check runs after the gates, so gated calls
        // never throw for a bad fraction. For example, 0.5 gives CLOSE_PARTIAL with proportional
        // repayment, while 0 or 1.2 throw.
        BigDecimal normalizedFraction = fraction == null ? BigDecimal.ONE : fraction;
        if (normalizedFraction.compareTo(BigDecimal.ZERO) <= 0 || normalizedFraction.compareTo(BigDecimal.ONE) > 0) {
            throw new IllegalArgumentException("Close percentage must be greater than 0 and at most 1");
        }
        TradeIntent intent = TradeIntent.builder()
                .traceId("manual-close-" + UUID.randomUUID())
                .symbol(config.getSymbol())
                .origin(IntentOrigin.MANUAL_CLOSE)
                .type(normalizedFraction.compareTo(BigDecimal.ONE) == 0 ? IntentType.CLOSE_FULL : IntentType.CLOSE_PARTIAL)
                .requestedSide(currentPosition.getSide())
                .requestedSize(currentPosition.getSize())
                .requestedFraction(normalizedFraction)
                .referencePrice(currentPosition.getCurrentPrice())
                .executionMode(executionEngine.executionMode())
                .tradingMode(executionEngine.tradingMode())
                .closePolicy(PositionClosePolicy.MANUAL_CLOSE)
                .repaymentPolicy(normalizedFraction.compareTo(BigDecimal.ONE) == 0 ? RepaymentPolicy.REPAY_ON_CLOSE : RepaymentPolicy.REPAY_PROPORTIONAL_ON_REDUCE)
                .reason(normalizedFraction.compareTo(BigDecimal.ONE) == 0 ? "Manual close requested from CLI" : "Manual partial close requested from CLI")
                .createdAt(Instant.now())
                .build();
        // Manual close runs through the same lifecycle service as automatic exits. The result is
        // stored and logged, and lastSyncConsistent is not updated here.
        PositionLifecycleResult lifecycleResult = positionLifecycleService.processTradeIntent(intent);
        ExecutionResult result = lifecycleResult.getExecutionResult();
        lastExecutionResult = result;
        LOGGER.info("module=executor action=manual_close_result data={{orderId={},status={},message={}}}",
                result.getOrderId(), result.getStatus(), result.getMessage());
        emitEvent(EventType.ORDER, "Manual close result: " + result.getStatus());
    }

    private void appendHardCloseEvents(PositionAction action, Position currentPosition, MarketData latest, Signal signal, IndicatorResult indicatorResult) {
        // Only full closes that carry a close policy produce these records. Reductions and
        // policy-less closes write nothing here.
        if (action == null || action.getAction() != PositionActionType.CLOSE_FULL || action.getClosePolicy() == null) {
            return;
        }
        // Only the three hard-exit policies get a trigger event. Other policies still get the
        // close-requested record.
        String triggerEvent = switch (action.getClosePolicy()) {
            case HARD_STOP_LOSS -> "STOP_LOSS_TRIGGERED";
            case HARD_TAKE_PROFIT -> "TAKE_PROFIT_TRIGGERED";
            case TRAILING_STOP -> "TRAILING_STOP_TRIGGERED";
            default -> null;
        };
        if (triggerEvent != null) {
            appendHistory(ExecutionRecord.builder()
                    .traceId(action.getTraceId())
                    .timestamp(System.currentTimeMillis())
                    .event(triggerEvent)
                    .source("POSITION_MANAGER")
                    .symbol(config.getSymbol())
                    .side(currentPosition.getSide().name())
                    .price(latest.getClose())
                    .qty(currentPosition.getSize())
                    .status("TRIGGERED")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .positionAction(action)
                    .position(currentPosition)
                    .note(action.getReason()));
        }
        // Written for every full close with a policy, after any trigger event. Its status carries
        // the policy name.
        appendHistory(ExecutionRecord.builder()
                .traceId(action.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event("POSITION_CLOSE_REQUESTED")
                .source("POSITION_MANAGER")
                .symbol(config.getSymbol())
                .side(currentPosition.getSide().name())
                .price(latest.getClose())
                .qty(currentPosition.getSize())
                .status(action.getClosePolicy().name())
                .marketData(latest)
                .indicatorResult(indicatorResult)
                .signal(signal)
                .positionAction(action)
                .position(currentPosition)
                .note(action.getReason()));
    }

    /**
     * A null or unmapped policy counts as AI-driven management, so intents always carry a non-null
     * origin.
     */
    private IntentOrigin originFromClosePolicy(PositionClosePolicy closePolicy) {
        if (closePolicy == null) {
            return IntentOrigin.AI_POSITION_MANAGEMENT;
        }
        return switch (closePolicy) {
            case HARD_STOP_LOSS -> IntentOrigin.HARD_STOP_LOSS;
            case HARD_TAKE_PROFIT -> IntentOrigin.HARD_TAKE_PROFIT;
            case TRAILING_STOP -> IntentOrigin.TRAILING_STOP;
            case MANUAL_CLOSE -> IntentOrigin.MANUAL_CLOSE;
            case LIABILITY_RECOVERY_ONLY -> IntentOrigin.RECOVERY;
            default -> IntentOrigin.AI_POSITION_MANAGEMENT;
        };
    }

    public ExecutionResult openManualPosition(SignalType side) {
        if (side == null || side == SignalType.NONE) {
            // Rejects NONE and null before any trace id or MDC entry is created, using a fixed
            // trace id in the failure.
            return ExecutionResult.failure("manual-entry-invalid", "Manual order requires BUY or SELL");
        }
        String traceId = "manual-entry-" + UUID.randomUUID();
        MDC.put("traceId", traceId);
        try {
            // Manual entries use all recent candles, including one that may still be forming.
            // There is no closed-candle filter or duplicate-candle check here.
            List<MarketData> recentCandles = marketDataCollector.getRecent(config.getBybitKlineLimit());
            if (recentCandles == null || recentCandles.isEmpty()) {
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("MANUAL_ORDER_SKIPPED")
                        .source("CLI")
                        .symbol(config.getSymbol())
                        .side(side.name())
                        .status("NO_MARKET_DATA")
                        .note("Manual order skipped because no market data was available"));
                return ExecutionResult.failure(traceId, "Manual order failed: no market data available");
            }
            MarketData latest = recentCandles.get(recentCandles.size() - 1);
            lastMarketData = latest;

            // Indicators are computed only with enough candles. Otherwise the plan is built from
            // price structure alone and the signal strength defaults to MEDIUM.
            IndicatorResult indicators = recentCandles.size() >= requiredIndicatorCandles()
                    ? indicatorEngine.calculate(recentCandles)
                    : null;
            if (indicators != null) {
                lastIndicatorResult = indicators;
            }

            Signal manualSignal = Signal.builder()
                    .signalType(side)
                    .strength(indicators == null ? SignalStrength.MEDIUM : signalStrengthFromIndicators(side, indicators))
                    .confidence(BigDecimal.ONE.setScale(2))
                    .reason("Manual CLI " + side + " request")
                    .timestamp(latest.getTimestamp())
                    .build();
            lastSignal = manualSignal;
            AggregateExposure aggregateExposure = positionManager.currentAggregateExposure();
            // An existing exposure only changes the log label: scale-in when the side matches,
            // reversal-check otherwise. The order flow below is the same.
            if (aggregateExposure != null && aggregateExposure.isInMarket()) {
                String manualIntent = aggregateExposure.getDirection() == side ? "scale-in" : "reversal-check";
                LOGGER.info(
                        "module=executor action=manual_order_intent data={{traceId={},side={},intent={},aggregateDirection={},aggregateAvgEntry={},aggregateSize={}}}",
                        traceId,
                        side,
                        manualIntent,
                        aggregateExposure.getDirection(),
                        aggregateExposure.getAverageEntryPrice(),
                        aggregateExposure.getTotalSize()
                );
            }

            AIDecision manualDecision = manualTradePlan(traceId, side, latest, recentCandles, indicators);
            lastAIDecision = manualDecision;
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("MANUAL_ORDER_REQUESTED")
                    .source("CLI")
                    .symbol(config.getSymbol())
                    .side(side.name())
                    .price(latest.getClose())
                    .status("REQUESTED")
                    .marketData(latest)
                    .indicatorResult(indicators)
                    .signal(manualSignal)
                    .aiDecision(manualDecision)
                    .note("Manual order submitted from CLI and normalized into trade plan"));

            // Risk is advisory here. A rejection is recorded but replaced by an override decision,
            // so an operator order is not stopped by risk limits.
            RiskDecision advisoryRiskDecision = riskManager.assess(manualDecision, buildRiskContext(latest.getClose()));
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("MANUAL_RISK_DECISION")
                    .source("RISK")
                    .symbol(config.getSymbol())
                    .side(side.name())
                    .price(latest.getClose())
                    .qty(advisoryRiskDecision.getPositionSize())
                    .status(advisoryRiskDecision.isApproved() ? "APPROVED" : "ADVISORY_REJECTED")
                    .marketData(latest)
                    .indicatorResult(indicators)
                    .signal(manualSignal)
                    .aiDecision(manualDecision)
                    .riskDecision(advisoryRiskDecision)
                    .auditContext(advisoryRiskDecision.getRiskAudit())
                    .note(advisoryRiskDecision.isApproved()
                            ? advisoryRiskDecision.getReason()
                            : advisoryRiskDecision.getReason() + " | manual operator override will still submit the order"));

            // The override decision has a position size of zero, and that zero becomes the
            // intent's requested size. Sizing is then left to the lifecycle path.
            RiskDecision executionDecision = advisoryRiskDecision.isApproved()
                    ? advisoryRiskDecision
                    : manualExecutionDecision(traceId, side, manualDecision);

            // Unlike risk, the operational entry gate still applies to manual orders. A gated
            // request returns a failure result rather than a skipped one.
            if (!canOpenNewEntries()) {
                LOGGER.warn("module=executor action=manual_order_override data={{traceId={},reason={}}}", traceId, entryBlockReason());
                appendHistory(ExecutionRecord.builder()
                        .traceId(traceId)
                        .timestamp(System.currentTimeMillis())
                        .event("MANUAL_ORDER_BLOCKED")
                        .source("CLI")
                        .symbol(config.getSymbol())
                        .side(side.name())
                        .price(latest.getClose())
                        .qty(executionDecision.getPositionSize())
                        .status("GATED")
                        .marketData(latest)
                        .indicatorResult(indicators)
                        .signal(manualSignal)
                        .aiDecision(manualDecision)
                        .riskDecision(advisoryRiskDecision)
                        .note(entryBlockReason()));
                return ExecutionResult.failure(traceId, "Manual order gated: " + entryBlockReason());
            }

            TradeIntent intent = TradeIntent.builder()
                    .traceId(traceId)
                    .symbol(config.getSymbol())
                    .origin(IntentOrigin.MANUAL_ENTRY)
                    .type(IntentType.OPEN)
                    .requestedSide(side)
                    .requestedSize(executionDecision.getPositionSize())
                    .referencePrice(latest.getClose())
                    .marketSnapshot(latest)
                    .recentCandles(recentCandles)
                    .indicatorResult(indicators)
                    .technicalSignal(manualSignal)
                    .aiDecision(manualDecision)
                    .riskDecision(executionDecision)
                    .riskContext(buildRiskContext(latest.getClose()))
                    .executionMode(executionEngine.executionMode())
                    .tradingMode(executionEngine.tradingMode())
                    .repaymentPolicy(RepaymentPolicy.NONE_ON_OPEN)
                    .reason("manual " + side + " command")
                    .createdAt(Instant.now())
                    .build();
            PositionLifecycleResult lifecycleResult = positionLifecycleService.processTradeIntent(intent);
            ExecutionResult result = safeExecutionResult(lifecycleResult.getExecutionResult(), traceId, "Manual execution returned no result");
            lastExecutionResult = result;
            lastSyncConsistent = lifecycleResult.getSyncResult() == null
                    || lifecycleResult.getSyncResult().isConsistent()
                    || lifecycleResult.getSyncResult().isCorrected();
            return result;
        } catch (Exception exception) {
            // Failures are recorded with a null price and zero quantity. The position is read
            // fresh from the manager because the flow may have failed before any local copy
            // existed.
            ExecutionResult failed = ExecutionResult.failure(traceId, "Manual order failed: " + exception.getMessage());
            appendExecutionStageRecord(traceId, "ENGINE", failed, side, null, BigDecimal.ZERO, null, null, null, null, positionManager.getCurrentPosition(), "Manual order flow failed before executor completed");
            return failed;
        } finally {
            MDC.remove("traceId");
        }
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
        emitEvent(EventType.SYSTEM, "Trace " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * Returns true if either position argument is an open, sided, positive-size position, or if
     * aggregate exposure is above both dust thresholds.
     */
    private boolean shouldRunPositionManagement(
            Position persistedPosition,
            Position refreshedPosition,
            AggregateExposure aggregateExposure,
            MarketData latest
    ) {
        boolean persistedOpen = isManageableOpenPosition(persistedPosition);
        boolean refreshedOpen = isManageableOpenPosition(refreshedPosition);
        boolean realAggregateExposure = hasRealAggregateExposure(aggregateExposure, latest == null ? null : latest.getClose());
        return persistedOpen || refreshedOpen || realAggregateExposure;
    }

    private boolean isManageableOpenPosition(Position position) {
        if (position == null
                || position.getStatus() != PositionStatus.OPEN
                || position.isLiabilityOnlyRecovery()) {
            return false;
        }
        if (position.getSide() == null || position.getSide() == SignalType.NONE) {
            return false;
        }
        // A null size counts as zero, so a position without a size is never manageable.
        return safe(position.getSize()).compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * When the exposure reports no notional, it is rebuilt from size and mark price. For example,
     * 0.002 × 60000 = 120.00000000. Exposure counts only if the quantity is positive and neither
     * the quantity nor the notional is dust.
     */
    private boolean hasRealAggregateExposure(AggregateExposure aggregateExposure, BigDecimal markPrice) {
        if (aggregateExposure == null || !aggregateExposure.isInMarket()) {
            return false;
        }
        BigDecimal quantity = safe(aggregateExposure.getTotalSize()).abs();
        BigDecimal notional = safe(aggregateExposure.getTotalNotional()).abs();
        if (notional.compareTo(BigDecimal.ZERO) <= 0) {
            notional = quantity.multiply(safe(markPrice)).setScale(8, RoundingMode.HALF_UP);
        }
        return quantity.compareTo(BigDecimal.ZERO) > 0
                && !ExchangePrecisionPolicy.isUntradableBaseDust(config.getSymbol(), quantity)
                && !ExchangePrecisionPolicy.isEconomicDust(notional);
    }

    /**
     * Exchange data wins over the locally managed snapshot. Null Optionals from either side are
     * treated as absent.
     */
    private SpotPortfolioSnapshot currentSpotPortfolioSnapshot() {
        Optional<SpotPortfolioSnapshot> exchangeSnapshot = executionEngine.currentSpotPortfolio();
        if (exchangeSnapshot != null && exchangeSnapshot.isPresent()) {
            return exchangeSnapshot.get();
        }
        Optional<SpotPortfolioSnapshot> managedSnapshot = positionManager.currentSpotPortfolio();
        return managedSnapshot == null ? null : managedSnapshot.orElse(null);
    }

    private PositionManagementContext buildPositionManagementContext(
            Position currentPosition,
            AggregateExposure aggregateExposure,
            com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot,
            SpotPortfolioSnapshot spotPortfolio,
            PositionTruthSnapshot truthSnapshot,
            MarketContext marketContext,
            BorrowingStatus borrowingStatus
    ) {
        // Exchange-reported unrealized PnL is preferred. The internal estimate is used only when
        // the spot portfolio has none, and pnlSource records which one was used.
        BigDecimal confirmedPnl = spotPortfolio != null && spotPortfolio.getExposure() != null
                ? spotPortfolio.getExposure().getUnrealizedPnl()
                : null;
        return PositionManagementContext.builder()
                .accountSnapshot(accountSnapshot)
                .estimatedPnl(confirmedPnl == null ? estimatedManagementPnl(currentPosition, aggregateExposure) : confirmedPnl)
                .confirmedUnrealizedPnl(confirmedPnl)
                .pnlSource(confirmedPnl == null ? "INTERNAL_ESTIMATE" : "EXCHANGE_SPOT_PORTFOLIO")
                .riskState(positionManagementRiskState())
                .positionTruthSnapshot(truthSnapshot)
                .marketContext(marketContext)
                .borrowingStatus(borrowingStatus)
                .liabilityOutstanding(spotPortfolio == null ? BigDecimal.ZERO : totalLiability(spotPortfolio))
                .liabilityTruthLevel(spotPortfolio == null || spotPortfolio.getExposure() == null
                        ? TruthLevel.UNKNOWN
                        : liabilityTruthLevel(spotPortfolio.getExposure().getLiabilityState()))
                .liabilityTruthReason(spotPortfolio == null || spotPortfolio.getExposure() == null
                        ? "spot portfolio unavailable"
                        : spotPortfolio.getExposure().getLiabilityState())
                .executionAllowed(canExecuteOrders())
                .pendingConfirmation(hasPendingOrderConfirmation())
                .degradedModeActive(isDegradedMode())
                .build();
    }

    /**
     * Aggregate unrealized PnL wins over the single position's PnL. With neither, the result is
     * zero.
     */
    private BigDecimal estimatedManagementPnl(Position currentPosition, AggregateExposure aggregateExposure) {
        if (aggregateExposure != null && aggregateExposure.getUnrealizedPnl() != null) {
            return aggregateExposure.getUnrealizedPnl();
        }
        return currentPosition == null ? BigDecimal.ZERO : safe(currentPosition.getUnrealizedPnl());
    }

    private BigDecimal totalLiability(SpotPortfolioSnapshot spotPortfolio) {
        if (spotPortfolio == null || spotPortfolio.getExposure() == null) {
            return BigDecimal.ZERO;
        }
        // Values base liability at the last known close and adds quote liability, rounded to 8
        // places. A missing price values the base side at zero.
        BigDecimal markPrice = lastMarketData == null ? null : lastMarketData.getClose();
        BigDecimal baseLiability = safe(spotPortfolio.getExposure().getBaseBorrowed())
                .add(safe(spotPortfolio.getExposure().getBaseInterest()));
        return safe(spotPortfolio.getExposure().getQuoteBorrowed())
                .add(safe(spotPortfolio.getExposure().getQuoteInterest()))
                .add(baseLiability.multiply(safe(markPrice)))
                .setScale(8, RoundingMode.HALF_UP);
    }

    private TruthLevel liabilityTruthLevel(String liabilityState) {
        if (liabilityState == null || liabilityState.isBlank()) {
            return TruthLevel.UNKNOWN;
        }
        // Matching is by substring, so any state text containing the marker counts.
        // EXCHANGE_CONFIRMED is checked first and wins if both markers appear.
        if (liabilityState.contains("EXCHANGE_CONFIRMED")) {
            return TruthLevel.EXCHANGE_CONFIRMED;
        }
        if (liabilityState.contains("RECONSTRUCTED")) {
            return TruthLevel.BEST_EFFORT;
        }
        return TruthLevel.UNKNOWN;
    }

    private String positionManagementRiskState() {
        // Flattens the gate state into one semicolon-separated string that goes into the
        // management context and prompt audit. Each call re-reads the gates.
        return "executionAllowed=" + canExecuteOrders()
                + ";executionBlocked=" + isExecutionBlocked()
                + ";blockReason=" + currentDegradedReason()
                + ";degradedMode=" + isDegradedMode()
                + ";circuitBreaker=" + circuitBreakerActive
                + ";emergencyCircuitBreaker=" + (executionEngine != null && executionEngine.hasEmergencyCircuitBreaker())
                + ";emergencyCircuitReason=" + (executionEngine == null ? "NONE" : executionEngine.emergencyCircuitBreakerReason())
                + ";lastSyncConsistent=" + lastSyncConsistent
                + ";pendingConfirmation=" + hasPendingOrderConfirmation()
                + ";allowStackingEntries=" + config.isAllowStackingEntries();
    }

    private Signal reversalCandidateForPosition(
            Position position,
            Signal originalSignal,
            IndicatorResult indicators,
            BigDecimal currentPrice
    ) {
        // Substitution requires an open, sided position, indicators and a price. It also requires
        // that the original signal be NONE or missing, so a real technical signal is never
        // overridden.
        if (position == null
                || position.getStatus() != PositionStatus.OPEN
                || position.getSide() == null
                || position.getSide() == SignalType.NONE
                || indicators == null
                || currentPrice == null) {
            return originalSignal;
        }
        if (originalSignal != null && originalSignal.getSignalType() != null && originalSignal.getSignalType() != SignalType.NONE) {
            return originalSignal;
        }
        if (position.getEntryPrice() == null
                || position.getEntryPrice().compareTo(BigDecimal.ZERO) <= 0
                || position.getUnrealizedPnl() == null
                || position.getUnrealizedPnl().compareTo(BigDecimal.ZERO) >= 0) {
            return originalSignal;
        }
        if (indicators.getEmaFast() == null || indicators.getEmaSlow() == null || indicators.getRsi() == null) {
            return originalSignal;
        }
        // For example, a long entered at 100 and now at 97, with EMA fast 96.5 below slow 97.2 and
        // RSI 45 (at or below 48), becomes a SELL candidate. A short needs the mirror case: price
        // above entry, fast EMA above slow, and RSI at or above 52.
        boolean longBreakdown = position.getSide() == SignalType.BUY
                && currentPrice.compareTo(position.getEntryPrice()) < 0
                && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
                && indicators.getRsi().compareTo(new BigDecimal("48")) <= 0;
        boolean shortBreakdown = position.getSide() == SignalType.SELL
                && currentPrice.compareTo(position.getEntryPrice()) > 0
                && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                && indicators.getRsi().compareTo(new BigDecimal("52")) >= 0;
        if (!longBreakdown && !shortBreakdown) {
            return originalSignal;
        }
        SignalType reversalSide = position.getSide() == SignalType.BUY ? SignalType.SELL : SignalType.BUY;
        return Signal.builder()
                .signalType(reversalSide)
                .strength(SignalStrength.MEDIUM)
                .confidence(new BigDecimal("0.72"))
                .reason((reversalSide == SignalType.SELL ? "REVERSAL_SHORT_CANDIDATE" : "REVERSAL_LONG_CANDIDATE")
                        + ": open position is losing and market structure broke against it; originalSignal="
                        + (originalSignal == null ? "null" : originalSignal.getReason()))
                .timestamp(indicators.getTimestamp())
                .build();
    }

    private AIDecision scaleInSizingDecision(AIDecision decision, Position currentPosition) {
        if (decision == null) {
            return null;
        }
        // Uses the stored add count when present. Otherwise it infers adds as unit count minus
        // one, with a missing count treated as one unit. For example, unitCount 2 gives addCount
        // 1, which selects the second-add percentage.
        int addCount = currentPosition == null || currentPosition.getScaleInAddCount() == null
                ? Math.max(0, (currentPosition == null || currentPosition.getUnitCount() == null ? 1 : currentPosition.getUnitCount().intValue()) - 1)
                : Math.max(0, currentPosition.getScaleInAddCount().intValue());
        // The first add uses add-1, and any later add uses add-2. The value is clamped to between
        // 0.01 and 1, so a configured 0 still yields a 1% fraction.
        BigDecimal fraction = BigDecimal.valueOf(addCount <= 0
                        ? config.getPositionScaleInAdd1Pct()
                        : config.getPositionScaleInAdd2Pct())
                .max(new BigDecimal("0.01"))
                .min(BigDecimal.ONE);
        return decision.toBuilder()
                .positionFraction(fraction)
                .positionFractionSource(addCount <= 0 ? "SCALE_IN_ADD_1_POLICY" : "SCALE_IN_ADD_2_POLICY")
                .reason((decision.getReason() == null ? "" : decision.getReason())
                        + " | scale-in sizing applied: addCount=" + addCount + ",fraction=" + fraction)
                .build();
    }

    private AIDecision entrySizingDecision(AIDecision decision, PositionAction action) {
        // Sizing is adjusted only for an OPEN action with a positive recommended fraction. In
        // every other case the AI decision passes through unchanged.
        if (decision == null
                || action == null
                || action.getAction() != PositionActionType.OPEN
                || action.getRecommendedPositionFraction() == null
                || action.getRecommendedPositionFraction().compareTo(BigDecimal.ZERO) <= 0) {
            return decision;
        }
        // The lifecycle fraction is clamped to between 0.01 and 1 and rounded to two places. The
        // AI's own positive fraction can only lower it: lifecycle 0.456 becomes 0.46, and with an
        // AI fraction of 0.30 the result is 0.30.
        BigDecimal lifecycleFraction = action.getRecommendedPositionFraction()
                .max(new BigDecimal("0.01"))
                .min(BigDecimal.ONE)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal requestedFraction = decision.getPositionFraction() == null || decision.getPositionFraction().compareTo(BigDecimal.ZERO) <= 0
                ? lifecycleFraction
                : decision.getPositionFraction().min(lifecycleFraction).setScale(2, RoundingMode.HALF_UP);
        return decision.toBuilder()
                .positionFraction(requestedFraction)
                .positionFractionSource("POSITION_LIFECYCLE_" + (action.getLifecycleAction() == null ? "STARTER" : action.getLifecycleAction().name()))
                .reason((decision.getReason() == null ? "" : decision.getReason())
                        + " | lifecycle sizing applied: action=" + action.getLifecycleAction()
                        + ",fraction=" + requestedFraction
                        + ",policyReason=" + action.getReason())
                .build();
    }

    private void appendPositionAiAudit(
            String traceId,
            String event,
            Position currentPosition,
            MarketData latest,
            IndicatorResult indicatorResult,
            Signal signal,
            String payload
    ) {
        // The payload goes into the prompt or raw-response field only for the matching event name,
        // and is always copied into the note.
        appendHistory(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("POSITION_AI")
                .symbol(config.getSymbol())
                .side(currentPosition == null || currentPosition.getSide() == null ? SignalType.NONE.name() : currentPosition.getSide().name())
                .price(latest == null ? null : latest.getClose())
                .qty(currentPosition == null ? BigDecimal.ZERO : safe(currentPosition.getSize()))
                .status("AUDIT")
                .aiPrompt("POSITION_AI_PROMPT".equals(event) ? payload : null)
                .aiRawResponse("POSITION_AI_RAW_RESPONSE".equals(event) ? payload : null)
                .marketData(latest)
                .indicatorResult(indicatorResult)
                .signal(signal)
                .position(currentPosition)
                .note(payload));
    }

    private void appendAiProviderAudit(
            String traceId,
            Signal signal,
            MarketData latest,
            IndicatorResult indicatorResult,
            Position currentPosition,
            AIDecision normalizedDecision
    ) {
        // Only decision engines that keep an audit trail produce prompt and raw-response records.
        // Others return before even the normalized-decision record.
        if (!(aiDecisionEngine instanceof AIDecisionAuditTrail auditTrail)) {
            return;
        }
        // Prompt and raw response are looked up by trace id. Blank or missing values are left out
        // instead of written empty.
        String prompt = auditTrail.promptFor(traceId);
        if (prompt != null && !prompt.isBlank()) {
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("AI_PROMPT")
                    .source(aiProvider)
                    .symbol(config.getSymbol())
                    .side(signal == null || signal.getSignalType() == null ? SignalType.NONE.name() : signal.getSignalType().name())
                    .price(latest == null ? null : latest.getClose())
                    .status("AUDIT")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .position(currentPosition)
                    .aiPrompt(prompt)
                    .note("Prompt sent to AI provider for trade validation"));
        }
        String rawResponse = auditTrail.rawResponseFor(traceId);
        if (rawResponse != null && !rawResponse.isBlank()) {
            appendHistory(ExecutionRecord.builder()
                    .traceId(traceId)
                    .timestamp(System.currentTimeMillis())
                    .event("AI_RAW_RESPONSE")
                    .source(aiProvider)
                    .symbol(config.getSymbol())
                    .side(signal == null || signal.getSignalType() == null ? SignalType.NONE.name() : signal.getSignalType().name())
                    .price(latest == null ? null : latest.getClose())
                    .status("AUDIT")
                    .marketData(latest)
                    .indicatorResult(indicatorResult)
                    .signal(signal)
                    .aiDecision(normalizedDecision)
                    .position(currentPosition)
                    .aiRawResponse(rawResponse)
                    .note("Raw AI provider response before normalization"));
        }
        // Always written for auditing engines, even when the decision is null, with UNKNOWN as the
        // status.
        appendHistory(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(System.currentTimeMillis())
                .event("AI_NORMALIZED_DECISION")
                .source("ENGINE")
                .symbol(config.getSymbol())
                .side(signal == null || signal.getSignalType() == null ? SignalType.NONE.name() : signal.getSignalType().name())
                .price(latest == null ? null : latest.getClose())
                .status(normalizedDecision == null || normalizedDecision.getDecision() == null ? "UNKNOWN" : normalizedDecision.getDecision().name())
                .marketData(latest)
                .indicatorResult(indicatorResult)
                .signal(signal)
                .aiDecision(normalizedDecision)
                .position(currentPosition)
                .note("Normalized AI decision after parser, relaxation, confidence floor and fallback policies"));
    }

    private String buildPositionManagementPrompt(
            Position currentPosition,
            AggregateExposure aggregateExposure,
            com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot,
            SpotPortfolioSnapshot spotPortfolio,
            MarketData latest,
            PositionManagementContext managementContext
    ) {
        // A pipe-separated text snapshot of position, exposure, wallet, liabilities, truth state,
        // price, PnL and risk state, ending with a fixed instruction line.
        StringBuilder prompt = new StringBuilder();
        prompt.append("POSITION_MANAGEMENT_REVIEW");
        prompt.append(" | persistedPosition=").append(positionSummary(currentPosition));
        prompt.append(" | aggregateExposure=").append(aggregateSummary(aggregateExposure));
        prompt.append(" | wallet=").append(walletSummary(accountSnapshot, spotPortfolio));
        prompt.append(" | liabilities=").append(liabilitySummary(accountSnapshot, spotPortfolio, latest == null ? null : latest.getClose()));
        prompt.append(" | truthState=").append(truthSummary(currentPosition, aggregateExposure, spotPortfolio, accountSnapshot, managementContext));
        prompt.append(" | currentPrice=").append(latest == null ? null : latest.getClose());
        prompt.append(" | estimatedPnl=").append(managementContext == null ? BigDecimal.ZERO : managementContext.getEstimatedPnl());
        prompt.append(" | riskState=").append(managementContext == null ? "UNKNOWN" : managementContext.getRiskState());
        prompt.append(" | instruction=Treat this as position management only. Prefer HOLD/REDUCE/CLOSE over new directional entry unless explicit SCALE_IN is risk-approved.");
        return prompt.toString();
    }

    private String buildPositionManagementRawResponse(PositionAction action) {
        // Renders the manager's chosen action as a pseudo-response so the audit pairs it with the
        // prompt record.
        if (action == null) {
            return "POSITION_AI_RESPONSE action=null";
        }
        return "POSITION_AI_RESPONSE action=" + action.getAction()
                + " unitsToClose=" + action.getUnitsToClose()
                + " unitsToOpen=" + action.getUnitsToOpen()
                + " confidence=" + action.getConfidence()
                + " updatedStopLoss=" + action.getUpdatedStopLoss()
                + " updatedTakeProfit=" + action.getUpdatedTakeProfit()
                + " reason=" + action.getReason();
    }

    private String positionSummary(Position position) {
        if (position == null) {
            return "null";
        }
        return "{side=" + position.getSide()
                + ",size=" + position.getSize()
                + ",status=" + position.getStatus()
                + ",origin=" + position.getOrigin()
                + ",entry=" + position.getEntryPrice()
                + ",current=" + position.getCurrentPrice()
                + ",unrealizedPnl=" + position.getUnrealizedPnl()
                + "}";
    }

    private String aggregateSummary(AggregateExposure aggregateExposure) {
        if (aggregateExposure == null) {
            return "null";
        }
        return "{direction=" + aggregateExposure.getDirection()
                + ",size=" + aggregateExposure.getTotalSize()
                + ",notional=" + aggregateExposure.getTotalNotional()
                + ",avgEntry=" + aggregateExposure.getAverageEntryPrice()
                + ",current=" + aggregateExposure.getCurrentPrice()
                + ",unrealizedPnl=" + aggregateExposure.getUnrealizedPnl()
                + ",inMarket=" + aggregateExposure.isInMarket()
                + ",scalingEntries=" + aggregateExposure.getScalingEntryCount()
                + "}";
    }

    private String truthSummary(
            Position currentPosition,
            AggregateExposure aggregateExposure,
            SpotPortfolioSnapshot spotPortfolio,
            com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot,
            PositionManagementContext managementContext
    ) {
        // Reuses the truth snapshot stored in the management context. It classifies again only
        // when the context has none.
        PositionTruthSnapshot truth = managementContext == null ? null : managementContext.getPositionTruthSnapshot();
        if (truth == null) {
            truth = new PositionTruthClassifier().classify(
                    currentPosition,
                    aggregateExposure,
                    spotPortfolio,
                    accountSnapshot,
                    executionEngine != null && executionEngine.hasEmergencyCircuitBreaker()
            );
        }
        return "{state=" + truth.getTruthState()
                + ",reason=" + truth.getReason()
                + ",baseLiability=" + truth.getBaseLiability()
                + ",quoteLiability=" + truth.getQuoteLiability()
                + ",totalLiabilityNotional=" + truth.getTotalLiabilityNotional()
                + ",liveBaseExposure=" + truth.getLiveBaseExposure()
                + ",liveExposureNotional=" + truth.getLiveExposureNotional()
                + ",actionableLiability=" + truth.isActionableLiability()
                + ",materialLiability=" + truth.isMaterialLiability()
                + ",requiresReconciliation=" + truth.isRequiresReconciliation()
                + ",circuitBreaker=" + truth.isCircuitBreaker()
                + "}";
    }

    private String walletSummary(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot, SpotPortfolioSnapshot spotPortfolio) {
        // Account snapshot fields win. The spot portfolio's exposure balances are used only when
        // there is no account snapshot, and the text ends with its source.
        if (accountSnapshot != null) {
            return "{baseFree=" + accountSnapshot.getBaseFree()
                    + ",baseLocked=" + accountSnapshot.getBaseLocked()
                    + ",quoteFree=" + accountSnapshot.getQuoteFree()
                    + ",quoteLocked=" + accountSnapshot.getQuoteLocked()
                    + ",availableBalance=" + accountSnapshot.getAvailableBalance()
                    + ",source=" + accountSnapshot.getSource()
                    + "}";
        }
        if (spotPortfolio != null && spotPortfolio.getExposure() != null) {
            SpotExposure exposure = spotPortfolio.getExposure();
            return "{baseFree=" + exposure.getBaseFree()
                    + ",baseLocked=" + exposure.getBaseLocked()
                    + ",quoteFree=" + exposure.getQuoteFree()
                    + ",quoteLocked=" + exposure.getQuoteLocked()
                    + ",source=spotPortfolio}";
        }
        return "null";
    }

    private String liabilitySummary(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot, SpotPortfolioSnapshot spotPortfolio, BigDecimal markPrice) {
        BigDecimal baseBorrowed = BigDecimal.ZERO;
        BigDecimal baseInterest = BigDecimal.ZERO;
        BigDecimal quoteBorrowed = BigDecimal.ZERO;
        BigDecimal quoteInterest = BigDecimal.ZERO;
        String state = "UNKNOWN";
        if (accountSnapshot != null) {
            baseBorrowed = safe(accountSnapshot.getBaseBorrowed());
            baseInterest = safe(accountSnapshot.getBaseInterest());
            quoteBorrowed = safe(accountSnapshot.getQuoteBorrowed());
            quoteInterest = safe(accountSnapshot.getQuoteInterest());
            state = accountSnapshot.getSource();
        } else if (spotPortfolio != null && spotPortfolio.getExposure() != null) {
            SpotExposure exposure = spotPortfolio.getExposure();
            baseBorrowed = safe(exposure.getBaseBorrowed());
            baseInterest = safe(exposure.getBaseInterest());
            quoteBorrowed = safe(exposure.getQuoteBorrowed());
            quoteInterest = safe(exposure.getQuoteInterest());
            state = exposure.getLiabilityState();
        }
        // Liability per side is borrowed plus interest, and the notional adds quote liability to
        // base liability at mark price. For example, base 0.0101 at 60000 plus quote 5 gives
        // 611.00000000. A null mark price values the base side at zero.
        BigDecimal baseLiability = baseBorrowed.add(baseInterest);
        BigDecimal quoteLiability = quoteBorrowed.add(quoteInterest);
        BigDecimal notional = quoteLiability.add(baseLiability.multiply(safe(markPrice))).setScale(8, RoundingMode.HALF_UP);
        return "{baseLiability=" + baseLiability
                + ",quoteLiability=" + quoteLiability
                + ",notional=" + notional
                + ",state=" + state
                + "}";
    }

    private BigDecimal safe(BigDecimal value) {
        // Used throughout to treat a missing BigDecimal as zero, so sums and comparisons never
        // meet null.
        return value == null ? BigDecimal.ZERO : value;
    }

    private RiskContext buildRiskContext(BigDecimal markPrice) {
        // Uses the manager's current position as the persisted position. The manual-entry path
        // relies on this overload.
        return buildRiskContext(markPrice, positionManager.getCurrentPosition());
    }

    private RiskContext buildRiskContext(BigDecimal markPrice, Position persistedPosition) {
        // Every call re-reads the account, portfolio, margin and borrowing state from the
        // execution engine, so contexts built at different moments in one cycle may differ.
        com.quameno.smarttrade.executor.model.AccountSnapshot snapshot = executionEngine.getAccountSnapshot();
        SpotPortfolioSnapshot portfolio = currentSpotPortfolioSnapshot();
        MarginStatus marginStatus = executionEngine.marginStatus();
        BorrowingStatus borrowStatus = executionEngine.borrowingStatus();
        return RiskContext.builder()
                .tradingMode(executionEngine.tradingMode())
                .executionMode(executionEngine.executionMode())
                .accountSnapshot(snapshot)
                .persistedPosition(persistedPosition)
                .spotExposure(portfolio == null ? null : portfolio.getExposure())
                .aggregateExposure(positionManager.currentAggregateExposure())
                .markPrice(markPrice)
                .marginLevel(marginStatus == null ? null : marginStatus.getConfiguredLevel())
                .marginEnabled(marginStatus != null && marginStatus.isEnabled())
                .executionSimulationMode(config.isExecutionSimulationMode())
                .executionAllowed(canExecuteOrders())
                .borrowingAvailable(borrowStatus != null && borrowStatus.isAvailable())
                .borrowingStatus(borrowStatus == null ? "UNKNOWN" : borrowStatus.getStatus())
                .borrowingDetails(borrowStatus)
                .build();
    }

    public void resetCircuitBreakers() {
        // Clears the engine breaker, both failure counters and the local pending flag, and resets
        // the exchange breaker when a provider exists. Forced degraded mode and the execution
        // engine's own pending confirmations are left unchanged.
        circuitBreakerActive = false;
        circuitBreakerReason = "MANUAL_RESET";
        consecutiveExecutionFailures = 0;
        consecutiveSyncFailures = 0;
        pendingOrderConfirmationActive = false;
        if (exchangeHealthProvider != null) {
            exchangeHealthProvider.resetExchangeCircuitBreaker();
        }
        emitEvent(EventType.SYSTEM, "Circuit breakers reset");
    }

    public void setDegradedMode(boolean enabled, String reason) {
        // Disabling also resets the reason to NONE. While enabled, the given reason takes priority
        // in every block message.
        degradedModeForced = enabled;
        degradedModeReason = enabled ? reason : "NONE";
        emitEvent(EventType.SYSTEM, enabled ? "Degraded mode enabled: " + degradedModeReason : "Degraded mode disabled");
    }

    public boolean isDegradedMode() {
        // Degraded when forced, when the engine breaker is active, or when exchange health blocks
        // execution. The last check reaches the health provider on every call.
        return degradedModeForced || circuitBreakerActive || exchangeHealth().isExecutionBlocked();
    }

    public String degradedReason() {
        return currentDegradedReason();
    }

    public void attachEventLogger(EventLogger eventLogger) {
        this.eventLogger = eventLogger;
    }

    private void sleepQuietly(long delayMillis) {
        try {
            // An interrupt during sleep restores the thread's interrupt flag and clears running,
            // which ends the run() loop.
            Thread.sleep(delayMillis);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
            running = false;
            LOGGER.info("module=app action=engine_interrupted data={{reason={}}}", "thread_interrupt");
            emitEvent(EventType.ERROR, "Engine interrupted");
        }
    }

    private void emitEvent(EventType type, String message) {
        // Reads the volatile field once into a local, so a concurrent attach or detach cannot
        // change it between the null check and the call.
        EventLogger logger = eventLogger;
        if (logger != null) {
            logger.log(type, message);
        }
    }

    private void trace(String message) {
        if (traceEnabled) {
            emitEvent(EventType.TRACE, message);
        }
    }

    private int requiredIndicatorCandles() {
        // For example, a slow EMA of 21, RSI of 14 and average volume of 20 give max(21, max(15,
        // 20)) = 21. RSI needs one extra candle for its first price change.
        return Math.max(config.getEmaSlowPeriod(), Math.max(config.getRsiPeriod() + 1, config.getAvgVolumePeriod()));
    }

    private List<MarketData> closedCandlesOnly(List<MarketData> candles) {
        if (candles == null || candles.isEmpty()) {
            return List.of();
        }
        MarketData latest = candles.get(candles.size() - 1);
        // Only the newest candle can still be open, so it alone is checked. When it is open the
        // rest is returned as a subList view of the collector's list.
        if (isClosedCandle(latest)) {
            return candles;
        }
        if (candles.size() == 1) {
            return List.of();
        }
        return candles.subList(0, candles.size() - 1);
    }

    private boolean isClosedCandle(MarketData candle) {
        if (candle == null || candle.getTimestamp() == null) {
            return false;
        }
        // A candle counts as closed once its open time plus the interval is not after now. For
        // example, a 5-minute candle stamped 10:00 closes at 10:05:00. A null timestamp is never
        // closed.
        Instant closeTime = "M".equals(config.getBybitInterval())
                ? candle.getTimestamp().atZone(java.time.ZoneOffset.UTC).plusMonths(1).toInstant()
                : candle.getTimestamp().plus(candleInterval());
        return !closeTime.isAfter(Instant.now());
    }

    private Duration candleInterval() {
        try {
            // The interval text is read as minutes with a floor of one. Daily and weekly codes map
            // to one and seven days; the monthly code is handled in isClosedCandle.
            long minutes = Long.parseLong(config.getBybitInterval());
            return Duration.ofMinutes(Math.max(1L, minutes));
        } catch (NumberFormatException exception) {
            String interval = config.getBybitInterval();
            if ("D".equals(interval)) {
                return Duration.ofDays(1);
            }
            if ("W".equals(interval)) {
                return Duration.ofDays(7);
            }
            return Duration.ofMinutes(1);
        }
    }

    private boolean syncAndTrack(String traceId, String trigger) {
        try {
            SyncResult result = syncEngine.sync(traceId, trigger);
            // A null sync result counts as success. Failures, including thrown runtime exceptions,
            // add one to the consecutive counter, and success resets it to zero.
            boolean healthy = result == null || result.isSuccess();
            consecutiveSyncFailures = healthy ? 0 : consecutiveSyncFailures + 1;
            return healthy;
        } catch (RuntimeException exception) {
            consecutiveSyncFailures++;
            LOGGER.warn(
                    "module=executor action=sync_tracking_failure data={{traceId={},trigger={},message={}}}",
                    traceId,
                    trigger,
                    exception.getMessage()
            );
            return false;
        }
    }

    private void updateExecutionHealth(ExecutionResult result) {
        // Pending confirmation is set only for UNKNOWN or PENDING_CONFIRMATION results whose
        // message also says PENDING_CONFIRMATION. It is cleared only by a result with another
        // status and no such message text, so gate skips that mention it keep the flag.
        boolean pendingConfirmation = result != null
                && (result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.UNKNOWN
                || result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.PENDING_CONFIRMATION)
                && result.getMessage() != null
                && result.getMessage().contains("PENDING_CONFIRMATION");
        boolean pendingGateSkip = result != null
                && result.getMessage() != null
                && result.getMessage().contains("PENDING_CONFIRMATION");
        if (pendingConfirmation) {
            pendingOrderConfirmationActive = true;
        } else if (!pendingGateSkip && result != null && result.getStatus() != com.quameno.smarttrade.executor.model.OrderStatus.UNKNOWN && result.getStatus() != com.quameno.smarttrade.executor.model.OrderStatus.PENDING_CONFIRMATION) {
            pendingOrderConfirmationActive = false;
        }
        // A null result, or an unexecuted one whose message contains "failed" in any case, counts
        // as a failure. Any other result resets the streak. For example, with a maximum of 3, the
        // third failed cycle in a row trips the breaker.
        boolean failed = result == null
                || (!result.isExecuted() && result.getMessage() != null && result.getMessage().toLowerCase().contains("failed"));
        consecutiveExecutionFailures = failed ? consecutiveExecutionFailures + 1 : 0;
        if (consecutiveExecutionFailures >= config.getMaxConsecutiveExecutionFailures()) {
            triggerCircuitBreaker("EXECUTION_FAILURE_THRESHOLD");
        }
    }

    private void triggerCircuitBreaker(String reason) {
        // Only sets state and emits an event. Clearing needs resetCircuitBreakers or a successful
        // automatic recovery.
        circuitBreakerActive = true;
        circuitBreakerReason = reason;
        emitEvent(EventType.ERROR, "Circuit breaker triggered: " + reason);
    }

    private boolean isExecutionBlocked() {
        // Execution is blocked when degraded or when any order confirmation is pending, from
        // either the engine flag or the execution engine.
        return isDegradedMode() || hasPendingOrderConfirmation();
    }

    public boolean canExecuteOrders() {
        return !isExecutionBlocked() && !hasPendingOrderConfirmation();
    }

    public boolean canOpenNewEntries() {
        // Entries need everything exits need, plus no emergency breaker, no entry-blocking margin
        // state, and a position that is not in liability-only recovery.
        com.quameno.smarttrade.executor.model.Position position =
                positionManager == null ? null : positionManager.getCurrentPosition();
        return canExecuteOrders()
                && (executionEngine == null || !executionEngine.hasEmergencyCircuitBreaker())
                && !hasEntryBlockingMarginState()
                && (position == null || !position.isLiabilityOnlyRecovery());
    }

    private String executionBlockReason() {
        return "Execution disabled: " + currentDegradedReason();
    }

    private String currentDegradedReason() {
        // Reasons follow a fixed priority: forced degraded, engine breaker, pending confirmation,
        // then exchange breaker. The first that applies is reported.
        if (degradedModeForced) {
            return degradedModeReason;
        }
        if (circuitBreakerActive) {
            return "ENGINE_BREAKER_" + circuitBreakerReason;
        }
        if (hasPendingOrderConfirmation()) {
            return "PENDING_CONFIRMATION";
        }
        com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot health = exchangeHealth();
        if (health.isExecutionBlocked()) {
            return "EXCHANGE_BREAKER_" + health.getCircuitBreakerReason();
        }
        return "NONE";
    }

    private boolean hasPendingOrderConfirmation() {
        return pendingOrderConfirmationActive
                || (executionEngine != null && executionEngine.hasPendingConfirmations());
    }

    private boolean isEntryBlocked() {
        return !canOpenNewEntries();
    }

    private boolean hasEntryBlockingMarginState() {
        return executionEngine != null && executionEngine.hasEntryBlockingMarginState();
    }

    private String entryBlockReason() {
        // Checks in the same order as canOpenNewEntries, so the reason given matches the first
        // gate that fails. Margin and liability-only blocks both report
        // PENDING_LIABILITY_RECOVERY.
        if (!canExecuteOrders()) {
            return executionBlockReason();
        }
        if (executionEngine != null && executionEngine.hasEmergencyCircuitBreaker()) {
            return "EMERGENCY_CLOSE_CIRCUIT_BREAKER: " + executionEngine.emergencyCircuitBreakerReason();
        }
        if (hasEntryBlockingMarginState()) {
            return "PENDING_LIABILITY_RECOVERY: " + executionEngine.entryBlockingReason();
        }
        com.quameno.smarttrade.executor.model.Position position =
                positionManager == null ? null : positionManager.getCurrentPosition();
        if (position != null && position.isLiabilityOnlyRecovery()) {
            return "PENDING_LIABILITY_RECOVERY: position state is " + position.getStatus();
        }
        return "Execution disabled: NONE";
    }

    private com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot exchangeHealth() {
        // With no provider, a fixed all-clear snapshot is built, so exchange health never blocks
        // execution or degrades the engine.
        if (exchangeHealthProvider == null) {
            return com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot.builder()
                    .degraded(false)
                    .executionBlocked(false)
                    .circuitBreakerOpen(false)
                    .circuitBreakerReason("NONE")
                    .consecutiveTransientFailures(0)
                    .serverTimeOffsetMillis(0L)
                    .lastServerTimeSyncEpochMillis(0L)
                    .lastError("NONE")
                    .build();
        }
        return exchangeHealthProvider.exchangeHealth();
    }

    private void attemptAutomaticRecovery(String traceId) {
        // Recovery needs auto-recovery enabled, no forced degraded mode, and at least the
        // configured interval since the last attempt. The attempt time is recorded before probing,
        // so failed probes are throttled too.
        if (!config.isAutoRecoveryEnabled()) {
            return;
        }
        if (degradedModeForced) {
            return;
        }
        long now = System.currentTimeMillis();
        if ((now - lastRecoveryAttemptMillis) < config.getRecoveryCheckIntervalMillis()) {
            return;
        }
        lastRecoveryAttemptMillis = now;
        LOGGER.info("module=app action=recovery_attempt data={{traceId={},reason={}}}", traceId, currentDegradedReason());
        try {
            com.quameno.smarttrade.executor.client.ExchangeHealthSnapshot health = exchangeHealth();
            // An open exchange breaker defers recovery. Otherwise the account must report a source
            // other than UNAVAILABLE, and a fresh sync must succeed.
            if (health.isCircuitBreakerOpen()) {
                return;
            }
            com.quameno.smarttrade.executor.model.AccountSnapshot snapshot = executionEngine.getAccountSnapshot();
            boolean accountHealthy = snapshot != null
                    && snapshot.getSource() != null
                    && !"UNAVAILABLE".equalsIgnoreCase(snapshot.getSource());
            boolean syncHealthy = syncAndTrack(traceId, "recovery_probe");
            if (accountHealthy && syncHealthy) {
                // Success clears the engine breaker, both counters and the exchange breaker. The
                // local pending-confirmation flag is not cleared, so a pending confirmation still
                // blocks execution.
                circuitBreakerActive = false;
                circuitBreakerReason = "RECOVERED";
                if (!degradedModeForced) {
                    degradedModeReason = "RECOVERED";
                }
                consecutiveExecutionFailures = 0;
                consecutiveSyncFailures = 0;
                if (exchangeHealthProvider != null) {
                    exchangeHealthProvider.resetExchangeCircuitBreaker();
                }
                LOGGER.info("module=app action=recovery_success data={{traceId={}}}", traceId);
                emitEvent(EventType.SYSTEM, "Automatic recovery succeeded; execution re-enabled");
            }
        } catch (Exception exception) {
            LOGGER.warn(
                    "module=app action=recovery_deferred data={{traceId={},message={}}}",
                    traceId,
                    exception.getMessage()
            );
        }
    }

    private Boolean borrowingAvailable() {
        // Each no-argument overload fetches borrowing status anew and delegates to its parameter
        // version. A missing status becomes false, UNKNOWN or zero.
        BorrowingStatus status = executionEngine.borrowingStatus();
        return borrowingAvailable(status);
    }

    private Boolean borrowingAvailable(BorrowingStatus status) {
        return status != null && status.isAvailable();
    }

    private String borrowingStatus() {
        BorrowingStatus status = executionEngine.borrowingStatus();
        return borrowingStatus(status);
    }

    private String borrowingStatus(BorrowingStatus status) {
        return status == null ? "UNKNOWN" : status.getStatus();
    }

    private BigDecimal maxBorrowableBase() {
        BorrowingStatus status = executionEngine.borrowingStatus();
        return maxBorrowableBase(status);
    }

    private BigDecimal maxBorrowableBase(BorrowingStatus status) {
        return status == null ? BigDecimal.ZERO : safe(status.getMaxBorrowableBase());
    }

    private BigDecimal maxBorrowableQuote() {
        BorrowingStatus status = executionEngine.borrowingStatus();
        return maxBorrowableQuote(status);
    }

    private BigDecimal maxBorrowableQuote(BorrowingStatus status) {
        return status == null ? BigDecimal.ZERO : safe(status.getMaxBorrowableQuote());
    }

    private BigDecimal effectiveBaseBuyingPower(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot) {
        return effectiveBaseBuyingPower(accountSnapshot, executionEngine.borrowingStatus());
    }

    private BigDecimal effectiveBaseBuyingPower(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot, BorrowingStatus status) {
        // Buying power is free balance plus maximum borrowable for the same asset. For example,
        // 0.5 base free plus 0.2 borrowable gives 0.7. A missing snapshot or status contributes
        // zero.
        return safe(accountSnapshot == null ? null : accountSnapshot.getBaseFree()).add(maxBorrowableBase(status));
    }

    private BigDecimal effectiveQuoteBuyingPower(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot) {
        return effectiveQuoteBuyingPower(accountSnapshot, executionEngine.borrowingStatus());
    }

    private BigDecimal effectiveQuoteBuyingPower(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot, BorrowingStatus status) {
        return safe(accountSnapshot == null ? null : accountSnapshot.getQuoteFree()).add(maxBorrowableQuote(status));
    }

    private TradePerformanceSnapshot performanceSnapshot() {
        if (tradeHistoryStore == null) {
            return null;
        }
        // Snapshot taken as of now. Without a trade store the requests report zero accrued fees.
        return tradeHistoryStore.snapshot(Instant.now());
    }

    private BigDecimal totalAccruedInterest(com.quameno.smarttrade.executor.model.AccountSnapshot accountSnapshot, BigDecimal markPrice) {
        if (accountSnapshot == null) {
            return BigDecimal.ZERO.setScale(8, java.math.RoundingMode.HALF_UP);
        }
        BigDecimal quoteInterest = accountSnapshot.getQuoteInterest() == null ? BigDecimal.ZERO : accountSnapshot.getQuoteInterest();
        BigDecimal baseInterest = accountSnapshot.getBaseInterest() == null ? BigDecimal.ZERO : accountSnapshot.getBaseInterest();
        // Base interest is valued at mark price and added to quote interest, then rounded to 8
        // places. For example, 0.001 base at 60000 plus 0.5 quote gives 60.50000000.
        BigDecimal baseInterestValue = markPrice == null ? BigDecimal.ZERO : baseInterest.multiply(markPrice);
        return quoteInterest.add(baseInterestValue).setScale(8, java.math.RoundingMode.HALF_UP);
    }

    private void appendHistory(com.quameno.smarttrade.memory.store.ExecutionRecord.ExecutionRecordBuilder builder) {
        if (executionHistoryStore == null) {
            return;
        }
        // Without a store, records are never built, so enrichment costs nothing. Otherwise every
        // record is enriched before it is appended.
        executionHistoryStore.append(enrichAuditRecord(builder.build()));
    }

    private com.quameno.smarttrade.memory.store.ExecutionRecord enrichAuditRecord(com.quameno.smarttrade.memory.store.ExecutionRecord record) {
        if (record == null) {
            return null;
        }
        // The record's own context wins, otherwise the cycle's last context is used. Derived
        // fields are filled only when the record left them null, so explicit values are never
        // overwritten.
        com.quameno.smarttrade.brain.context.MarketContext context = record.getMarketContext() == null
                ? lastMarketContext
                : record.getMarketContext();
        Signal signal = record.getSignal();
        com.quameno.smarttrade.model.AIDecision aiDecision = record.getAiDecision();
        com.quameno.smarttrade.model.RiskDecision riskDecision = record.getRiskDecision();
        com.quameno.smarttrade.executor.model.PositionAction positionAction = record.getPositionAction();
        com.quameno.smarttrade.memory.store.ExecutionRecord.ExecutionRecordBuilder builder = record.toBuilder();
        if (record.getBybitCategory() == null || record.getBybitCategory().isBlank()) {
            builder.bybitCategory(config.getBybitCategory());
        }
        if (context != null) {
            builder.marketContext(context);
            if (record.getMarketRegime() == null) {
                builder.marketRegime(context.getMarketRegime() == null ? null : context.getMarketRegime().name());
            }
            if (record.getBuyEntryScore() == null) {
                builder.buyEntryScore(context.getBuyEntryScore());
            }
            if (record.getSellEntryScore() == null) {
                builder.sellEntryScore(context.getSellEntryScore());
            }
        }
        if (record.getSignalReason() == null && signal != null) {
            builder.signalReason(signal.getReason());
        }
        if (record.getAiReason() == null && aiDecision != null) {
            // The AI reason prefers the technical reason and falls back to the general reason when
            // the technical one is blank.
            builder.aiReason(firstNonBlank(aiDecision.getTechnicalReason(), aiDecision.getReason()));
        }
        if (record.getRiskReason() == null && riskDecision != null) {
            builder.riskReason(riskDecision.getReason());
        }
        if (record.getLifecycleAction() == null && positionAction != null && positionAction.getLifecycleAction() != null) {
            builder.lifecycleAction(positionAction.getLifecycleAction().name());
        }
        // The status is copied as the executor result for records from the EXECUTOR source or with
        // an event containing EXECUTION. APPROVED on EXECUTION_APPROVED is an example.
        if (record.getExecutorResult() == null
                && record.getStatus() != null
                && ("EXECUTOR".equals(record.getSource()) || (record.getEvent() != null && record.getEvent().contains("EXECUTION")))) {
            builder.executorResult(record.getStatus());
        }
        return builder.build();
    }

    private String firstNonBlank(String preferred, String fallback) {
        return preferred == null || preferred.isBlank() ? fallback : preferred;
    }

    private void appendExecutionStageRecord(
            String traceId,
            String source,
            ExecutionResult result,
            SignalType side,
            java.math.BigDecimal price,
            java.math.BigDecimal quantity,
            Signal signal,
            com.quameno.smarttrade.model.AIDecision aiDecision,
            com.quameno.smarttrade.model.RiskDecision riskDecision,
            com.quameno.smarttrade.executor.model.PositionAction positionAction,
            Position position,
            String note
    ) {
        String context = operationalContextSummary(aiDecision, riskDecision, positionAction);
        // The timestamp comes from the result rather than the clock, and market data and
        // indicators come from the cached last values. For manual flows these may differ from the
        // data the decision used.
        appendHistory(ExecutionRecord.builder()
                .traceId(traceId)
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(terminalExecutionEvent(result, source, riskDecision, positionAction))
                .source(source)
                .symbol(config.getSymbol())
                .side(side == null ? SignalType.NONE.name() : side.name())
                .price(price)
                .qty(quantity == null ? java.math.BigDecimal.ZERO : quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .marketData(lastMarketData)
                .indicatorResult(lastIndicatorResult)
                .signal(signal)
                .aiDecision(aiDecision)
                .riskDecision(riskDecision)
                .auditContext(riskDecision == null ? null : riskDecision.getRiskAudit())
                .positionAction(positionAction)
                .position(position)
                .note(note + " | " + context + " | " + result.getMessage()));
    }

    private String operationalContextSummary(
            com.quameno.smarttrade.model.AIDecision aiDecision,
            com.quameno.smarttrade.model.RiskDecision riskDecision,
            com.quameno.smarttrade.executor.model.PositionAction positionAction
    ) {
        String aiApproved = aiDecision == null ? "null" : Boolean.toString(aiDecision.isApproved());
        String aiConfidence = aiDecision == null || aiDecision.getConfidence() == null
                ? "null"
                : aiDecision.getConfidence().setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
        String riskApproved = riskDecision == null ? "null" : Boolean.toString(riskDecision.isApproved());
        String riskQty = riskDecision == null || riskDecision.getPositionSize() == null
                ? "null"
                : riskDecision.getPositionSize().setScale(8, java.math.RoundingMode.HALF_UP).toPlainString();
        String action = positionAction == null || positionAction.getAction() == null
                ? "null"
                : positionAction.getAction().name();
        // Confidence is shown with 2 decimal places and risk quantity with 8. Missing parts print
        // "null" so the summary always has all six fields.
        return "executionMode=" + executionEngine.executionMode()
                + "; aiApproved=" + aiApproved
                + "; aiConfidence=" + aiConfidence
                + "; riskApproved=" + riskApproved
                + "; riskQty=" + riskQty
                + "; positionAction=" + action;
    }

    private String terminalExecutionEvent(
            ExecutionResult result,
            String source,
            com.quameno.smarttrade.model.RiskDecision riskDecision,
            com.quameno.smarttrade.executor.model.PositionAction positionAction
    ) {
        // Statuses are checked before message text. Pending or UNKNOWN results map to pending
        // confirmation first, and executed results map by fill status.
        if (result == null) {
            return "EXECUTION_FAILED";
        }
        if (result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.UNKNOWN
                || result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.PENDING_CONFIRMATION) {
            return "EXECUTION_PENDING_CONFIRMATION";
        }
        if (result.isExecuted()) {
            if (result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.FILLED) {
                return "EXECUTION_FILLED";
            }
            if (result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.PARTIALLY_FILLED) {
                return "PARTIAL_FILL";
            }
            return "EXECUTION_SUBMITTED";
        }
        String message = result.getMessage() == null ? "" : result.getMessage().toLowerCase();
        // Source-specific meanings come before generic keyword matching. For example, an ENGINE
        // result whose message contains "gated" becomes OPERATION_BLOCKED, not EXECUTION_SKIPPED.
        if ("RISK".equals(source) && riskDecision != null && !riskDecision.isApproved()) {
            return "TRADE_REJECTED_BY_RISK";
        }
        if ("POSITION_MANAGER".equals(source) && positionAction != null && !positionAction.requiresExecution()) {
            return "POSITION_DECLINED";
        }
        if ("ENGINE".equals(source) && (message.contains("blocked")
                || message.contains("pending")
                || message.contains("gated"))) {
            return "OPERATION_BLOCKED";
        }
        if (result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.CANCELED
                || result.getStatus() == com.quameno.smarttrade.executor.model.OrderStatus.REJECTED) {
            return "EXECUTOR".equals(source) ? "EXECUTION_REJECTED_BY_LIFECYCLE" : "TRADE_DECLINED";
        }
        if (message.contains("blocked") || message.contains("disabled") || message.contains("skipped")) {
            return "EXECUTION_SKIPPED";
        }
        if (message.contains("failed")) {
            return "EXECUTION_FAILED";
        }
        return "EXECUTION_REJECTED";
    }

    private ExecutionResult safeExecutionResult(ExecutionResult result, String traceId, String fallbackMessage) {
        // Replaces a missing lifecycle result with a failure that carries the caller's message, so
        // logging and status never see null.
        return result == null ? ExecutionResult.failure(traceId, fallbackMessage) : result;
    }

    private com.quameno.smarttrade.model.RiskDecision manualExecutionDecision(String traceId, SignalType side, com.quameno.smarttrade.model.AIDecision manualDecision) {
        // An approved decision with zero size and zero risk amount. It keeps the manual plan's
        // prices and confidence so the lifecycle sees the stop and target.
        return com.quameno.smarttrade.model.RiskDecision.builder()
                .traceId(traceId)
                .approved(true)
                .signalType(side)
                .positionSize(BigDecimal.ZERO)
                .riskAmount(BigDecimal.ZERO)
                .entryPrice(manualDecision.getEntryPrice())
                .adjustedStopLoss(manualDecision.getStopLoss())
                .adjustedTakeProfit(manualDecision.getTakeProfit())
                .confidence(manualDecision.getConfidence())
                .reason("Manual operator override: bypassing advisory risk rejection")
                .aiDecision(manualDecision)
                .build();
    }

    private com.quameno.smarttrade.model.AIDecision manualTradePlan(String traceId, SignalType side, MarketData latest, List<MarketData> recentCandles, IndicatorResult indicators) {
        BigDecimal entryPrice = latest.getClose().setScale(4, java.math.RoundingMode.HALF_UP);
        BigDecimal reference = structuralReference(side, recentCandles);
        // For example, with entry 100, a lowest recent low of 98.5, a 0.5% minimum and a 3%
        // maximum: the raw distance 1.5 lies inside 0.5 to 3, so the stop is 98.5. A risk-reward
        // of max(configured, 2) = 2 gives a target of 3, a take-profit of 103 and riskReward
        // 2.0000.
        BigDecimal minStopDistance = entryPrice.multiply(BigDecimal.valueOf(config.getMinStopDistancePct())).setScale(4, java.math.RoundingMode.HALF_UP);
        BigDecimal maxStopDistance = entryPrice.multiply(BigDecimal.valueOf(config.getMaxStopDistancePct())).setScale(4, java.math.RoundingMode.HALF_UP);
        BigDecimal rawDistance = entryPrice.subtract(reference).abs();
        BigDecimal stopDistance = rawDistance.max(minStopDistance).min(maxStopDistance);
        if (stopDistance.compareTo(BigDecimal.ZERO) <= 0) {
            // A zero distance is possible only when the minimum stop distance is zero. The
            // fallback is then 0.3% of entry, for example 0.3 at 100, which also keeps the
            // riskReward division above from dividing by zero.
            stopDistance = minStopDistance.max(entryPrice.multiply(BigDecimal.valueOf(0.003)).setScale(4, java.math.RoundingMode.HALF_UP));
        }
        BigDecimal stopLoss = side == SignalType.BUY
                ? entryPrice.subtract(stopDistance).setScale(4, java.math.RoundingMode.HALF_UP)
                : entryPrice.add(stopDistance).setScale(4, java.math.RoundingMode.HALF_UP);
        BigDecimal targetDistance = stopDistance.multiply(BigDecimal.valueOf(Math.max(config.getAiMinRiskReward(), 2.0))).setScale(4, java.math.RoundingMode.HALF_UP);
        BigDecimal takeProfit = side == SignalType.BUY
                ? entryPrice.add(targetDistance).setScale(4, java.math.RoundingMode.HALF_UP)
                : entryPrice.subtract(targetDistance).setScale(4, java.math.RoundingMode.HALF_UP);
        return com.quameno.smarttrade.model.AIDecision.builder()
                .traceId(traceId)
                .decision(com.quameno.smarttrade.model.AIDecisionStatus.APPROVE)
                .signalType(side)
                .entryPrice(entryPrice)
                .stopLoss(stopLoss)
                .takeProfit(takeProfit)
                .riskReward(targetDistance.divide(stopDistance, 4, java.math.RoundingMode.HALF_UP))
                .confidence(BigDecimal.valueOf(0.99))
                .reason("Manual operator entry with system-generated stop/take plan" + (indicators == null ? "" : " and indicator context"))
                .build();
    }

    private BigDecimal structuralReference(SignalType side, List<MarketData> recentCandles) {
        // Looks at up to the last 10 candles. The caller has already rejected an empty list, so
        // the window always has at least one candle. BUY uses the lowest low and SELL the highest
        // high.
        int fromIndex = Math.max(0, recentCandles.size() - 10);
        List<MarketData> window = recentCandles.subList(fromIndex, recentCandles.size());
        BigDecimal reference = side == SignalType.BUY
                ? window.stream().map(MarketData::getLow).min(BigDecimal::compareTo).orElse(window.get(window.size() - 1).getLow())
                : window.stream().map(MarketData::getHigh).max(BigDecimal::compareTo).orElse(window.get(window.size() - 1).getHigh());
        return reference.setScale(4, java.math.RoundingMode.HALF_UP);
    }

    private SignalStrength signalStrengthFromIndicators(SignalType side, IndicatorResult indicators) {
        if (indicators == null) {
            return SignalStrength.MEDIUM;
        }
        // STRONG needs the EMAs aligned with the side and RSI not stretched: below 70 for buys and
        // above 30 for sells. Any other case is MEDIUM.
        boolean strongBuy = side == SignalType.BUY
                && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) > 0
                && indicators.getRsi().compareTo(BigDecimal.valueOf(70)) < 0;
        boolean strongSell = side == SignalType.SELL
                && indicators.getEmaFast().compareTo(indicators.getEmaSlow()) < 0
                && indicators.getRsi().compareTo(BigDecimal.valueOf(30)) > 0;
        return strongBuy || strongSell ? SignalStrength.STRONG : SignalStrength.MEDIUM;
    }

    private static AIClient resolveAiClient(AgentConfig config, ObjectMapper objectMapper, OkHttpClient httpClient) {
        // The stub is always built, so it serves both as the only client and as the fallback
        // behind the remote client.
        AIClient stubClient = new StubAIClient(objectMapper, config);
        if (config.isOpenAiEnabled() && config.getOpenAiApiKey() != null && !config.getOpenAiApiKey().isBlank()) {
            // The AI client gets its own timeout from the configuration while sharing the base
            // HTTP client's other settings.
            OkHttpClient aiHttpClient = httpClient.newBuilder()
                    .callTimeout(Duration.ofMillis(config.getOpenAiTimeoutMillis()))
                    .build();
            return new FallbackAIClient(
                    new OpenAiChatCompletionClient(
                            new com.quameno.smarttrade.integration.OpenAiDecisionClient(
                                    aiHttpClient,
                                    objectMapper,
                                    config.getOpenAiBaseUrl()
                            ),
                            objectMapper,
                            config
                    ),
                    stubClient,
                    new com.quameno.smarttrade.memory.log.Slf4jAgentLogger(FallbackAIClient.class)
            );
        }
        return stubClient;
    }
}
