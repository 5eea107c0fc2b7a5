/*
 * Spot-market implementation of ExecutionEngine that collects its collaborators and builds its own
 * portfolio, borrow, margin and emergency-close helpers when constructed. Five convenience
 * constructors each fill in defaults and hand off, directly or through one another, to the full
 * constructor. The full constructor is the only place fields are assigned: it first stores the
 * injected services, then derives the helpers from them. The borrow manager gets the same config,
 * account service, saga, history store and logger instances as the engine, plus a reference to
 * this engine's safeAccountSnapshot method. That way it calls back into the engine instead of
 * owning that logic.
 */
package com.quameno.smarttrade.executor.spot;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SimulatedExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.PositionSizer;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.safety.EmergencyCloseEngine;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginLiabilityRepository;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginOperationRepository;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionOrchestrator;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * Every dependency is final and set once in the full constructor, so an instance's collaborators
 * cannot be swapped after it is built.
 */
public class SpotExecutionEngine implements ExecutionEngine {

    /**
     * These decimals are built from strings so their scale stays exactly as written.
     * SPOT_MARGIN_OPEN_QUOTE_BUFFER has scale 8, so BigDecimal.equals treats it as different from
     * a plain 1 even though the values match. Comparisons against these constants should therefore
     * use compareTo.
     */
    private static final BigDecimal BTC_DUST_QTY = new BigDecimal("0.000001");
    private static final BigDecimal MIN_ECONOMIC_NOTIONAL = new BigDecimal("0.01");
    private static final BigDecimal SPOT_MARGIN_OPEN_QUOTE_BUFFER = new BigDecimal("1.00000000");
    private static final BigDecimal AGGRESSIVE_MAX_ACCOUNT_RISK = new BigDecimal("0.10");
    /**
     * Set.of yields an immutable set and throws at class initialisation on a null or repeated
     * element. Adding an action type here must not repeat one already listed, or the class fails
     * to load.
     */
    private static final Set<PositionActionType> PROTECTION_ACTIONS = Set.of(
            PositionActionType.HOLD,
            PositionActionType.MAINTAIN_NO_ADD,
            PositionActionType.TIGHTEN_STOP,
            PositionActionType.TRAILING_ADJUST
    );

    private final AgentConfig config;
    private final TradingContext tradingContext;
    private final SpotOrderService spotOrderService;
    private final SpotAccountService spotAccountService;
    private final SimulatedExecutionEngine simulatedExecutionEngine;
    private final PositionManager positionManager;
    private final ExecutionHistoryStore executionHistoryStore;
    /**
     * This is null whenever the engine is built through a constructor without a TradeHistoryStore
     * parameter, so any use of it has to allow for that.
     */
    private final TradeHistoryStore tradeHistoryStore;
    private final AgentLogger logger;
    private final ExchangeRuleService exchangeRuleService;
    private final ExecutionNormalizer executionNormalizer;
    private final PositionSizer positionSizer;
    /**
     * Always a DefaultSpotPortfolioManager, created here rather than injected, for the symbol the
     * config returned at construction.
     */
    private final SpotPortfolioManager exchangePortfolioManager;
    /**
     * The same saga instance is also handed to the borrow manager, so both work with one set of
     * margin operation and liability repositories.
     */
    private final MarginExecutionSaga marginExecutionSaga;
    /**
     * Built internally from the injected services, so tests or callers cannot supply their own
     * instance.
     */
    private final SpotBorrowManager borrowManager;
    /**
     * This is null when the engine is built through the first two constructors; the borrow manager
     * receives the same possibly-null value.
     */
    private final BybitSpotMarginBorrowManager spotMarginBorrowManager;
    private final MarginExecutionOrchestrator marginExecutionOrchestrator;
    private final EmergencyCloseEngine emergencyCloseEngine;

    /**
     * This is the shortest overload: it has no saga, no exchange borrow manager, no trade history
     * store and no delays.
     */
    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer) {
        // Every engine built this way gets a fresh saga over new in-memory operation and liability
        // repositories, so no two such engines share margin records. The spot margin borrow
        // manager is passed as null.
        this(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                logger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                new MarginExecutionSaga(new InMemoryMarginOperationRepository(), new InMemoryMarginLiabilityRepository(), logger),
                null
        );
    }

    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer,
                               MarginExecutionSaga marginExecutionSaga) {
        // Uses the caller's saga but passes null for the exchange borrow manager.
        this(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                logger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                marginExecutionSaga,
                null
        );
    }

    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer,
                               MarginExecutionSaga marginExecutionSaga,
                               BybitSpotMarginBorrowManager spotMarginBorrowManager) {
        // Fills the TradeHistoryStore slot with null and supplies the default repay retry delays
        // of 1000, 3000 and 5000 ms.
        this(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                null,
                logger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                marginExecutionSaga,
                spotMarginBorrowManager,
                List.of(1000L, 3000L, 5000L)
        );
    }

    /**
     * Same defaults as the overload above, except that the given TradeHistoryStore is kept.
     */
    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               TradeHistoryStore tradeHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer,
                               MarginExecutionSaga marginExecutionSaga,
                               BybitSpotMarginBorrowManager spotMarginBorrowManager) {
        // List.of makes the default delay list immutable; a list passed through the overloads that
        // accept one is forwarded exactly as given.
        this(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                tradeHistoryStore,
                logger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                marginExecutionSaga,
                spotMarginBorrowManager,
                List.of(1000L, 3000L, 5000L)
        );
    }

    /**
     * Lets the caller choose the repay retry delays while leaving tradeHistoryStore null.
     */
    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer,
                               MarginExecutionSaga marginExecutionSaga,
                               BybitSpotMarginBorrowManager spotMarginBorrowManager,
                               List<Long> repayRetryDelaysMs) {
        // The null here sits in the TradeHistoryStore position; the logger follows it, so argument
        // order matters when editing these calls.
        this(
                config,
                tradingContext,
                spotOrderService,
                spotAccountService,
                simulatedExecutionEngine,
                positionManager,
                executionHistoryStore,
                null,
                logger,
                exchangeRuleService,
                executionNormalizer,
                positionSizer,
                marginExecutionSaga,
                spotMarginBorrowManager,
                repayRetryDelaysMs
        );
    }

    /**
     * This is the only constructor that assigns fields; every other overload ends here. The config
     * must be non-null, because getSymbol is called on it twice below and would throw otherwise.
     */
    public SpotExecutionEngine(AgentConfig config,
                               TradingContext tradingContext,
                               SpotOrderService spotOrderService,
                               SpotAccountService spotAccountService,
                               SimulatedExecutionEngine simulatedExecutionEngine,
                               PositionManager positionManager,
                               ExecutionHistoryStore executionHistoryStore,
                               TradeHistoryStore tradeHistoryStore,
                               AgentLogger logger,
                               ExchangeRuleService exchangeRuleService,
                               ExecutionNormalizer executionNormalizer,
                               PositionSizer positionSizer,
                               MarginExecutionSaga marginExecutionSaga,
                               BybitSpotMarginBorrowManager spotMarginBorrowManager,
                               List<Long> repayRetryDelaysMs) {
        this.config = config;
        this.tradingContext = tradingContext;
        this.spotOrderService = spotOrderService;
        this.spotAccountService = spotAccountService;
        this.simulatedExecutionEngine = simulatedExecutionEngine;
        this.positionManager = positionManager;
        this.executionHistoryStore = executionHistoryStore;
        this.tradeHistoryStore = tradeHistoryStore;
        this.logger = logger;
        this.exchangeRuleService = exchangeRuleService;
        this.executionNormalizer = executionNormalizer;
        this.positionSizer = positionSizer;
        // Depends only on config, so its place among the assignments does not matter.
        this.exchangePortfolioManager = new DefaultSpotPortfolioManager(config.getSymbol());
        this.marginExecutionSaga = marginExecutionSaga;
        this.spotMarginBorrowManager = spotMarginBorrowManager;
        // The method reference is bound to this before construction finishes. If SpotBorrowManager
        // invoked it inside its own constructor, marginExecutionOrchestrator and
        // emergencyCloseEngine would still be null at that moment. The borrow manager must be
        // created after the saga and spotMarginBorrowManager fields are set only if the callback
        // reads them. The delay list is passed through unchanged.
        this.borrowManager = new SpotBorrowManager(
                config,
                spotAccountService,
                marginExecutionSaga,
                executionHistoryStore,
                logger,
                this::safeAccountSnapshot,
                spotMarginBorrowManager,
                repayRetryDelaysMs
        );
        // Built for the same symbol as the portfolio manager and given the same
        // executionHistoryStore instance the borrow manager received.
        this.marginExecutionOrchestrator = new MarginExecutionOrchestrator(config.getSymbol(), executionHistoryStore);
        // Takes no dependencies, so nothing above has to be initialised first.
        this.emergencyCloseEngine = new EmergencyCloseEngine();
    }

}
