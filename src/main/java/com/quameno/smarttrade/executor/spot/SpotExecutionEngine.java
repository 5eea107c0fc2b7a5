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
import com.quameno.smarttrade.config.ExecutionMode;
import com.quameno.smarttrade.config.TradingContext;
import com.quameno.smarttrade.config.TradingMode;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.PositionManager;
import com.quameno.smarttrade.executor.SimulatedExecutionEngine;
import com.quameno.smarttrade.executor.exchange.ExchangeExecutionFloorPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangeInstrumentRules;
import com.quameno.smarttrade.executor.exchange.ExchangePrecisionPolicy;
import com.quameno.smarttrade.executor.exchange.ExchangeRuleService;
import com.quameno.smarttrade.executor.exchange.ExecutionNormalizer;
import com.quameno.smarttrade.executor.exchange.ExecutionPolicy;
import com.quameno.smarttrade.executor.exchange.NormalizedExecutionRequest;
import com.quameno.smarttrade.executor.exchange.PositionSizer;
import com.quameno.smarttrade.executor.exchange.PositionSizingResult;
import com.quameno.smarttrade.executor.exchange.QuantityNormalizer;
import com.quameno.smarttrade.executor.model.AccountSnapshot;
import com.quameno.smarttrade.executor.model.BorrowRules;
import com.quameno.smarttrade.executor.model.BorrowingStatus;
import com.quameno.smarttrade.executor.model.BorrowingStatusClassification;
import com.quameno.smarttrade.executor.model.EmergencyState;
import com.quameno.smarttrade.executor.model.ExecutableOrderPlan;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.executor.model.ExecutionSizingPlan;
import com.quameno.smarttrade.executor.model.MarginAccountDiagnostic;
import com.quameno.smarttrade.executor.model.MarginExecutionContract;
import com.quameno.smarttrade.executor.model.MarginIntent;
import com.quameno.smarttrade.executor.model.MarginLifecycleResult;
import com.quameno.smarttrade.executor.model.MarginOperationRecord;
import com.quameno.smarttrade.executor.model.MarginOperationStep;
import com.quameno.smarttrade.executor.model.MarginStatus;
import com.quameno.smarttrade.executor.model.MinRuleType;
import com.quameno.smarttrade.executor.model.OrderRequest;
import com.quameno.smarttrade.executor.model.OrderResponse;
import com.quameno.smarttrade.executor.model.OrderRole;
import com.quameno.smarttrade.executor.model.OrderStatus;
import com.quameno.smarttrade.executor.model.Position;
import com.quameno.smarttrade.executor.model.PositionAction;
import com.quameno.smarttrade.executor.model.PositionActionPlan;
import com.quameno.smarttrade.executor.model.PositionActionType;
import com.quameno.smarttrade.executor.model.PositionClosePolicy;
import com.quameno.smarttrade.executor.model.Quantity;
import com.quameno.smarttrade.executor.model.QuantityUnit;
import com.quameno.smarttrade.executor.model.RepayAmountPolicy;
import com.quameno.smarttrade.executor.model.SpotBorrowCheckResult;
import com.quameno.smarttrade.executor.model.TruthLevel;
import com.quameno.smarttrade.executor.safety.EmergencyCloseEngine;
import com.quameno.smarttrade.executor.safety.EmergencyCloseQuantityPolicy;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowManager;
import com.quameno.smarttrade.executor.spot.margin.BybitSpotMarginBorrowReadiness;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginLiabilityRepository;
import com.quameno.smarttrade.executor.spot.margin.InMemoryMarginOperationRepository;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionOrchestrator;
import com.quameno.smarttrade.executor.spot.margin.MarginExecutionSaga;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.memory.store.ExecutionHistoryStore;
import com.quameno.smarttrade.memory.store.ExecutionRecord;
import com.quameno.smarttrade.memory.store.TradeHistoryStore;
import com.quameno.smarttrade.memory.store.TradeOutcome;
import com.quameno.smarttrade.memory.store.TradeRecord;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.BorrowReadinessResult;
import com.quameno.smarttrade.storage.StoragePaths;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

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

    /*
     * Turns an approved risk decision into one live spot market order, with optional margin borrowing,
     * and records every stage of the attempt. The execute path runs in a fixed order. It checks
     * approval and simulation, reads the portfolio and classifies the action, then sizes against a
     * budgeted account snapshot. With margin active it builds and validates a margin contract. It then
     * normalizes and prechecks the order, borrows, submits, reconciles and repays, and finally updates
     * positions and writes audit records. The two nested records carry precheck and margin-plan state
     * between those steps. The injected collaborators in final fields are the only shared state.
     */
    /*
     * Each rejection returns early through reject with the quantity known at that stage. Before sizing
     * that is the requested size, after sizing the normalized plan quantity, and once the order is
     * checked the precheck quantity.
     */
    /**
     * Every exit returns an ExecutionResult rather than throwing. IllegalArgumentException and
     * IllegalStateException become a "rejected" failure, and any other exception becomes an
     * "execution failed" failure. Both catch paths record a terminal execution with the decision's
     * original position size and no order response.
     */
    @Override
    public ExecutionResult execute(RiskDecision riskDecision) {
        // An unapproved decision is recorded as skipped with its own size and no response, before
        // any account, portfolio or exchange read.
        if (!riskDecision.isApproved()) {
            ExecutionResult result = ExecutionResult.skipped(
                    riskDecision.getTraceId(),
                    "Execution blocked: " + riskDecision.getReason()
            );
            recordTerminalExecution(
                    riskDecision,
                    result,
                    null,
                    riskDecision.getPositionSize(),
                    "spot executor preflight denied request"
            );
            return result;
        }

        // Simulation mode hands the whole decision to the simulated engine, so none of the live
        // steps, audit events or position updates below run.
        if (isSimulation()) {
            return simulatedExecutionEngine.execute(riskDecision);
        }

        try {
            // Read once so the margin branches below agree. Operation start at the later margin
            // check queries the mode again instead of using this value.
            boolean marginActive = isMarginActive();
            // The portfolio is valued at the decision's entry price. When none is present,
            // beforePortfolio is null and every before-exposure field logged later falls back to
            // zero.
            SpotPortfolioSnapshot beforePortfolio = currentSpotPortfolio(riskDecision.getEntryPrice()).orElse(null);
            // The action type depends on existing exposure as well as the signal, so a BUY against
            // a short reads differently from a BUY on a flat book. It drives the margin command,
            // the reduce-or-close test and the position update route.
            String actionType = classifyActionType(beforePortfolio, riskDecision.getSignalType(), riskDecision.getPositionSize());
            MarginExecutionOrchestrator.MarginCommand marginCommand = marginActive
                    ? marginExecutionOrchestrator.commandFor(riskDecision.getSignalType(), actionType)
                    : null;
            // Reduce and close actions bypass the emergency pause and the pre-trade margin
            // diagnostic, since they shrink exposure rather than add to it.
            boolean reduceOrClose = isReduceOrCloseAction(actionType, riskDecision);
            if (!reduceOrClose && emergencyCloseEngine.shouldPauseNewEntries()) {
                appendExecutionEvent(
                        riskDecision,
                        "EMERGENCY_CLOSE_PAUSE_NEW_ENTRIES",
                        "EMERGENCY_CLOSE",
                        riskDecision.getPositionSize(),
                        "REJECTED",
                        "New entries are paused because an emergency close circuit is active; close/sync/repay/recovery remain allowed."
                );
                return reject(riskDecision, "Emergency close circuit is active; new entries paused until position risk is reduced", null, riskDecision.getPositionSize(), "emergency close circuit paused new entry");
            }
            // Sizing sees the budgeted snapshot widened with margin buying power when margin is
            // active. The contract, risk validation and repay steps keep the unwidened budgeted
            // snapshot.
            AccountSnapshot accountSnapshot = applyCapitalBudget(getAccountSnapshot());
            AccountSnapshot sizingSnapshot = marginActive
                    ? withMarginBuyingPower(accountSnapshot, riskDecision)
                    : accountSnapshot;
            ExchangeInstrumentRules rules = exchangeRuleService.requireRules();
            // One policy built from the execution mode, the two reserve percentages and the
            // auto-adjust flags serves both sizing and normalization, so both apply the same
            // limits.
            ExecutionPolicy policy = ExecutionPolicy.fromMode(
                    tradingContext.executionMode(),
                    BigDecimal.valueOf(config.getMinBalanceReservePct()),
                    BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                    marginActive,
                    config.isAutoAdjustQuantity(),
                    config.isAutoAdjustPrice(),
                    config.isAllowMinQtyBumpInAggressiveMode()
            );
            // The sizing result also supplies the executable units that later go into the executed
            // decision copy.
            PositionSizingResult sizing = positionSizer.size(sizingSnapshot, riskDecision, riskDecision.getAiDecision(), rules, policy);
            if (!sizing.isExecutable()) {
                return reject(riskDecision, sizing.getRejectionReason(), null, sizing.getRequestedQuantity(), "position sizing rejected request");
            }
            // The plain sizing plan carries the normalized quantity and the executable order plan.
            // With margin active it is only the starting point for the margin executable plan,
            // which may replace it.
            ExecutionSizingPlan executionSizingPlan = activeSizingPlan(riskDecision, sizing, rules);
            MarginExecutablePlan marginExecutablePlan = marginActive
                    ? buildMarginExecutablePlan(riskDecision, accountSnapshot, beforePortfolio, executionSizingPlan, rules)
                    : null;
            // A null plan and a non-executable plan are both rejected. The null case gets a fixed
            // reason, and both report the plain plan's normalized quantity.
            if (marginActive && (marginExecutablePlan == null || !marginExecutablePlan.executable())) {
                String reason = marginExecutablePlan == null ? "spot margin executable plan unavailable" : marginExecutablePlan.rejectionReason();
                return reject(riskDecision, reason, null, executionSizingPlan.getNormalizedQty(), "spot margin executable sizing rejected request");
            }
            ExecutionSizingPlan activeExecutionPlan = marginActive
                    ? marginExecutablePlan.executionSizingPlan()
                    : executionSizingPlan;
            SpotMarginExecutionPlan marginPlan = marginActive
                    ? marginExecutablePlan.marginPlan()
                    : null;
            MarginExecutionContract contract = marginActive
                    ? buildMarginContract(riskDecision, actionType, activeExecutionPlan, marginPlan, accountSnapshot)
                    : null;
            // The contract overrides the margin plan field by field. The borrow coin changes only
            // when a borrow is required, and the borrow amount and order quantity only when the
            // contract sets them. For example, a contract with borrowRequired false and orderQty
            // 0.01 keeps the plan's borrow coin and amount but sets orderQty to 0.01.
            if (marginActive && marginPlan != null && contract != null) {
                marginPlan = marginPlan.toBuilder()
                        .borrowCoin(contract.isBorrowRequired() ? contract.getBorrowAsset() : marginPlan.getBorrowCoin())
                        .borrowAmount(contract.getBorrowAmount() == null ? marginPlan.getBorrowAmount() : contract.getBorrowAmount().amount())
                        .orderQty(contract.getOrderQty() == null ? marginPlan.getOrderQty() : contract.getOrderQty().amount())
                        .executionContract(contract)
                        .build();
                marginExecutablePlan = marginExecutablePlan.withMarginPlan(marginPlan).withContract(contract);
                appendContractEvent(riskDecision, contract, "CONTRACT_CREATED", "CREATED", "Margin execution contract created from diagnostic/execution plan");
            }
            // Builds an immediate-or-cancel market order. With margin, the market unit and
            // quantity come from the contract, the filter is "Order" and borrow is enabled.
            // Without margin, it is a baseCoin order for the plan's normalized quantity. The
            // client order id is the decision key, which ties the exchange order to this decision.
            OrderRequest request = OrderRequest.builder()
                    .marketUnit(marginActive ? contract.getMarketUnit() : "baseCoin")
                    .traceId(riskDecision.getTraceId())
                    .symbol(config.getSymbol())
                    .side(riskDecision.getSignalType())
                    .quantity(marginActive ? contract.getOrderQty().amount() : activeExecutionPlan.getNormalizedQty())
                    .orderType("Market")
                    .orderFilter(marginActive ? "Order" : null)
                    .timeInForce("IOC")
                    .clientOrderId(buildDecisionKey(riskDecision))
                    .marginBorrowEnabled(marginActive)
                    .executableOrderPlan(activeExecutionPlan.getExecutableOrderPlan())
                    .build();
            // Normalization can reject before any check runs, for example when the quantity cannot
            // be fitted to the instrument rules under the policy. The reject then reports the
            // pre-normalization quantity.
            NormalizedExecutionRequest normalized = executionNormalizer.normalize(request, rules, riskDecision.getEntryPrice(), policy);
            if (!normalized.isExecutable()) {
                return reject(riskDecision, normalized.getRejectionReason(), null, normalized.getOriginalQuantity(), "execution normalization rejected request");
            }
            // The plain precheck runs on every live path, but its verdict is applied only after
            // the diagnostic and margin preflight. A failing plain precheck therefore does not
            // stop the margin diagnostic from running.
            OrderPrecheckResult precheck = precheckOrder(normalized.getRequest(), rules, riskDecision.getEntryPrice(), riskDecision.getTraceId(), "entry", activeExecutionPlan);
            MarginAccountDiagnostic diagnostic = null;
            // Only new margin entries run the pre-trade diagnostic. If it returns its own
            // contract, that contract replaces the current one and the margin plan is rebuilt from
            // it with the same field-by-field rules as above.
            if (marginActive && !reduceOrClose) {
                diagnostic = runPreTradeDiagnostic(riskDecision, accountSnapshot, marginPlan, marginExecutablePlan, contract);
                contract = diagnostic.getExecutionContract() == null ? contract : diagnostic.getExecutionContract();
                // A null margin plan stays null here. The contract is still attached to the
                // executable plan by the chained with-calls below.
                marginPlan = marginPlan == null ? null : marginPlan.toBuilder()
                        .borrowCoin(contract.isBorrowRequired() ? contract.getBorrowAsset() : marginPlan.getBorrowCoin())
                        .borrowAmount(contract.getBorrowAmount() == null ? marginPlan.getBorrowAmount() : contract.getBorrowAmount().amount())
                        .orderQty(contract.getOrderQty() == null ? marginPlan.getOrderQty() : contract.getOrderQty().amount())
                        .executionContract(contract)
                        .build();
                marginExecutablePlan = marginExecutablePlan.withMarginPlan(marginPlan).withContract(contract);
                // BUY is checked against buy operability. Every other signal type, including
                // anything that is not SELL, is checked against sell operability.
                boolean operable = riskDecision.getSignalType() == SignalType.BUY
                        ? diagnostic.operableForBuy()
                        : diagnostic.operableForSell();
                appendPreTradeDiagnosticEvents(riskDecision, diagnostic, operable);
                appendMarginDiagnosticReport(riskDecision, diagnostic, null, null, null, operable ? "OPERABLE" : "BLOCKED_PRE_TRADE");
                if (!operable) {
                    // An INCONCLUSIVE blocking reason gets an extra event first. The rejection
                    // reason then joins all blocking reasons with semicolons after a
                    // MARGIN_BUY_BLOCKED or MARGIN_SELL_BLOCKED prefix.
                    if (diagnostic.getBlockingReasons().stream().anyMatch(blockingReason -> blockingReason.contains("INCONCLUSIVE"))) {
                        appendExecutionEvent(riskDecision, "BORROWABILITY_INCONCLUSIVE_BLOCKED", "EXECUTOR", precheck.quantity(), "REJECTED", "Bybit returned partial/missing max borrowable amount; real margin trade blocked.");
                    }
                    return reject(
                            riskDecision,
                            (riskDecision.getSignalType() == SignalType.BUY
                                    ? "MARGIN_BUY_BLOCKED: " : "MARGIN_SELL_BLOCKED: ")
                                    + String.join("; ", diagnostic.getBlockingReasons()),
                            null,
                            precheck.quantity(),
                            "pre-trade margin diagnostic blocked request"
                    );
                }
            }
            // With margin active, the margin preflight result replaces the plain precheck and
            // alone decides. Without margin, the plain precheck decides.
            if (marginActive) {
                precheck = preflightMarginExecution(riskDecision, precheck, activeExecutionPlan, rules, marginExecutablePlan.borrowReadiness(), marginExecutablePlan.borrowCheck(), contract);
                if (!precheck.executable()) {
                    appendContractEvent(riskDecision, contract, "CONTRACT_INVALID", "REJECTED", precheck.rejectionReason());
                    return reject(riskDecision, precheck.rejectionReason(), null, precheck.quantity(), "spot margin preflight rejected request");
                }
                appendContractEvent(riskDecision, contract, "CONTRACT_VALIDATED", "VALIDATED", "Margin execution contract passed preflight validation");
            } else if (!precheck.executable()) {
                return reject(riskDecision, precheck.rejectionReason(), null, precheck.quantity(), "order precheck rejected request");
            }

            if (marginActive) {
                borrowManager.logBorrowingDiagnostics(riskDecision.getTraceId(), "pre_execution_validation");
            }
            if (marginActive) appendContractEvent(riskDecision, contract, "CONTRACT_EXECUTION_STARTED", "STARTED", "Executor is translating validated contract to Bybit requests");
            logExecutionAttempt(riskDecision, activeExecutionPlan, precheck, marginPlan, marginExecutablePlan, true);
            appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_REQUEST_BUILT", "Bybit order payload built locally");
            if (marginActive && reduceOrClose && riskDecision.getSignalType() == SignalType.BUY) {
                appendExecutionEvent(riskDecision, "COVER_BUY_BUILT", "EXECUTOR", precheck.request().getQuantity(), "REQUEST_BUILT", "Short cover BUY built with baseCoin quantity rounded up to cover BTC liability");
            }
            // The risk validation returns nothing, so a failure can only surface as an exception.
            // The outer catch turns it into a failed result before any operation record, borrow or
            // order exists.
            validateSpotRisk(
                    precheck.request(),
                    precheck.expectedNotional(),
                    accountSnapshot,
                    riskDecision.getSignalType(),
                    riskDecision.getEntryPrice(),
                    riskDecision.getAdjustedStopLoss(),
                    marginPlan,
                    marginExecutablePlan == null ? null : marginExecutablePlan.borrowCheck()
            );
            // The operation record started here carries the borrow, order and liability state from
            // now on. It is started from a copy of the decision with the action type attached.
            MarginOperationRecord operation = isMarginActive()
                    ? borrowManager.startOperation(riskDecisionWithActionAudit(riskDecision, actionType), beforePortfolio, precheck.quantity(), precheck.expectedNotional(), marginPlan)
                    : null;
            // Only new entries rewrite the decision to carry the margin plan and operation. Every
            // later event and record for an entry uses that rewritten decision.
            if (marginActive && operation != null && !reduceOrClose) {
                riskDecision = riskDecisionWithMarginContract(riskDecision, marginPlan, operation);
            }
            if (marginActive && contract != null && contract.isBorrowRequired()) {
                appendContractEvent(riskDecision, contract, "BORROW_REQUEST_BUILT", "REQUEST_BUILT", "Borrow request built from margin execution contract");
            }
            // The borrow happens before the order so the borrowed coin is in the wallet when the
            // order executes. The null checks that follow allow for no borrow result at all.
            MarginLifecycleResult borrowResult = maybeBorrowBeforeOrder(riskDecision, marginPlan, beforePortfolio, operation);
            if (operation != null) operation = borrowManager.refreshOperation(operation);
            // A failed borrow marks the operation as a recoverable failure with UNKNOWN truth,
            // since the exchange's liability state is not confirmed, and the order is never sent.
            if (borrowResult != null && borrowResult.isFailed()) {
                if (operation != null) {
                    marginExecutionSaga.markRecoverableFailure(operation, "Borrow failed: " + borrowResult.getReason(), TruthLevel.UNKNOWN);
                }
                return reject(riskDecision, "Spot margin borrow failed: " + borrowResult.getReason(), null, precheck.quantity(), "spot margin borrow failed");
            }
            AccountSnapshot walletAfterBorrow = null;
            // Only a confirmed borrow for a new margin entry waits for the borrowed coin to become
            // usable. A null snapshot means it never did. In that case the borrow is compensated,
            // the liability is recorded with UNKNOWN truth, and a failure is returned without
            // sending the order.
            if (marginActive && !reduceOrClose && marginPlan != null && marginPlan.requiresBorrow()
                    && borrowResult != null && borrowResult.isConfirmed()) {
                walletAfterBorrow = waitForBorrowedAssetUsable(riskDecision, marginPlan, precheck.request());
                if (walletAfterBorrow == null) {
                    appendExecutionEvent(riskDecision, "BORROW_CONFIRMED_BUT_NOT_USABLE", "EXECUTOR", precheck.quantity(), "DEGRADED_RECOVERY", "Borrow was confirmed but wallet sync did not expose usable " + marginPlan.getBorrowCoin());
                    operation = compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, "borrow confirmed but not usable after wallet sync");
                    if (operation != null) borrowManager.recordLiability(operation, safeAccountSnapshot(), "ENGINE", TruthLevel.UNKNOWN);
                    appendMarginDiagnosticReport(riskDecision, diagnostic, null, null, walletAfterBorrow, "BORROWED_BUT_NOT_USABLE");
                    ExecutionResult blocked = ExecutionResult.failure(riskDecision.getTraceId(), "Spot margin borrow confirmed but " + marginPlan.getBorrowCoin() + " was not usable after wallet sync");
                    recordTerminalExecution(riskDecision, blocked, null, precheck.quantity(), "borrow confirmed but not usable");
                    return blocked;
                }
            }
            if (marginActive) marginExecutionOrchestrator.recordBorrowConfirmed(riskDecision.getTraceId(), marginCommand, borrowResult, riskDecision.getEntryPrice());

            // LinkedHashMap keeps insertion order, so the logged fields appear in the order they
            // are put.
            Map<String, Object> executionData = new LinkedHashMap<>();
            executionData.put("mode", tradingMode());
            executionData.put("actionType", actionType);
            executionData.put("side", riskDecision.getSignalType());
            executionData.put("quantity", precheck.quantity());
            executionData.put("beforeNetBase", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().netBase());
            executionData.put("beforeAvgEntry", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getAvgEntryPrice());
            executionData.put("beforeAvgShortEntry", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getAvgShortEntryPrice());
            executionData.put("beforeBaseBorrowed", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getBaseBorrowed());
            executionData.put("beforeQuoteBorrowed", beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getQuoteBorrowed());
            executionData.put("borrowCoin", marginPlan == null ? null : marginPlan.getBorrowCoin());
            executionData.put("borrowAmount", marginPlan == null ? BigDecimal.ZERO : marginPlan.getBorrowAmount());
            executionData.put("repaymentIntent", marginPlan == null ? null : marginPlan.getRepaymentIntent());
            executionData.put("operationId", operation == null ? null : operation.getOperationId());
            logger.infoEvent("spot_executor", "execution_request", riskDecision.getTraceId(), executionData);

            OrderResponse response;
            // Set when the response came from the emergency close fallback. That response skips
            // attaching the request identity but otherwise goes through reconciliation like a
            // normal one.
            boolean emergencySubmitted = false;
            try {
                appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_SEND_ATTEMPTED", "HTTP order create attempt started");
                response = spotOrderService.createOrder(precheck.request());
            } catch (Exception exception) {
                appendOrderAuditEvent(riskDecision, precheck.request(), null, "ORDER_REJECTED_BY_EXCHANGE", exception.getMessage());
                OrderResponse emergencyResponse = tryEmergencyCloseFallback(
                        riskDecision,
                        precheck.request(),
                        rules,
                        accountSnapshot,
                        beforePortfolio,
                        marginActive,
                        reduceOrClose,
                        exception
                );
                if (emergencyResponse == null) {
                    compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, exception.getMessage());
                    throw exception;
                }
                response = emergencyResponse;
                emergencySubmitted = true;
            }
            if (!emergencySubmitted) {
                response = attachRequestIdentity(response, precheck.request());
            }
            appendOrderAuditEvent(riskDecision, precheck.request(), response, "ORDER_ACCEPTED_BY_EXCHANGE", "Bybit create-order ack received; awaiting terminal execution status");
            // The operation is marked once with the raw acknowledgement and again with the
            // reconciled state, so both stages appear in its history.
            if (operation != null) operation = marginExecutionSaga.markOrderSubmitted(operation, response);
            response = reconcileUnknownOrder(riskDecision, precheck.request(), response);
            if (operation != null) operation = marginExecutionSaga.markOrderState(operation, response);

            if (marginActive) {
                // The recorded price is the average fill price when it is above zero, otherwise
                // the decision's entry price. An average of 0 therefore records the entry price.
                marginExecutionOrchestrator.recordOrderFilled(riskDecision.getTraceId(), marginCommand, response,
                        value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0 ? response.getAveragePrice() : riskDecision.getEntryPrice());
                if (reduceOrClose && riskDecision.getSignalType() == SignalType.BUY
                        && (response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED)) {
                    appendExecutionEvent(riskDecision, "COVER_BUY_FILLED", "EXECUTOR", response.getExecutedQty(), response.getStatus().name(), "Short cover BUY execution confirmed by exchange reconciliation");
                }
            }

            // A reconciled failure compensates any borrow and records the liability with
            // EXCHANGE_CONFIRMED truth. It returns a non-executed result without repay, exposure
            // checks or a position update.
            if (isFailedOrder(response)) {
                appendOrderAuditEvent(riskDecision, precheck.request(), response, "ORDER_TERMINAL_CANCELLED", "Exchange terminal status=" + response.getStatus());
                operation = compensateBorrowAfterSubmitFailure(riskDecision, marginPlan, borrowResult, operation, "order reconciled as " + response.getStatus());
                AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
                if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);
                ExecutionResult result = ExecutionResult.builder()
                        .traceId(riskDecision.getTraceId())
                        .executed(false)
                        .orderId(response.getOrderId())
                        .status(response.getStatus())
                        .message("Spot order failed after reconciliation status=" + response.getStatus())
                        .timestamp(Instant.now())
                        .build();
                appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, "ORDER_REJECTED_BY_EXCHANGE");
                appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, "ORDER_REJECTED");
                recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot order reconciled as failed");
                return result;
            }

            // A status still UNKNOWN after reconciliation becomes PENDING_CONFIRMATION rather than
            // a failure. The borrow is not compensated, the liability is recorded with UNKNOWN
            // truth, and the result is reported as not executed.
            if (response.getStatus() == OrderStatus.UNKNOWN) {
                response = response.toBuilder()
                        .status(OrderStatus.PENDING_CONFIRMATION)
                        .rawStatus("PENDING_CONFIRMATION")
                        .build();
                if (operation != null) operation = marginExecutionSaga.markOrderPendingConfirmation(operation, response);
                AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
                if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.UNKNOWN);
                ExecutionResult result = ExecutionResult.builder()
                        .traceId(riskDecision.getTraceId())
                        .executed(false)
                        .orderId(response.getOrderId())
                        .status(OrderStatus.PENDING_CONFIRMATION)
                        .message("PENDING_CONFIRMATION: exchange order status unresolved after reconciliation")
                        .timestamp(Instant.now())
                        .build();
                appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, "ORDER_ACCEPTED_BY_EXCHANGE");
                appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, "ORDER_ACCEPTED");
                recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot order pending confirmation");
                return result;
            }

            MarginLifecycleResult repayResult = null;
            // Repay runs only when the orchestrator says the command needs it. The requested event
            // uses the liability asset when a margin plan exists, otherwise null, and the executed
            // quantity from the reconciled response.
            if (marginActive && marginExecutionOrchestrator.shouldRepayAfterOrder(marginCommand)) {
                marginExecutionOrchestrator.recordRepayRequested(riskDecision.getTraceId(), marginCommand,
                        marginPlan == null ? null : borrowManager.liabilityAssetFor(marginPlan, beforePortfolio),
                        riskDecision.getEntryPrice(), response.getExecutedQty());
                repayResult = maybeRepayAfterOrder(riskDecision, response, marginPlan, beforePortfolio, accountSnapshot, operation);
                marginExecutionOrchestrator.recordRepayConfirmed(riskDecision.getTraceId(), marginCommand, repayResult, riskDecision.getEntryPrice());
            }

            if (operation != null) operation = borrowManager.refreshOperation(operation);
            // This post-trade snapshot feeds the exposure checks, the remaining-liability lookup,
            // the liability record and every record written below.
            AccountSnapshot afterAccountSnapshot = safeAccountSnapshot();
            // Entries verify that exposure opened and then record position-opened and protection
            // events. Reduce and close actions verify that exposure fell. For a close command with
            // liability still above zero they enter liability-only recovery. For example, a close
            // that leaves 0.002 of borrowed coin owed records 0.002 as remaining.
            if (marginActive && !reduceOrClose) {
                verifyMarginExposureOpened(riskDecision, response, marginPlan, borrowResult, afterAccountSnapshot, operation);
                marginExecutionOrchestrator.recordPositionOpened(riskDecision.getTraceId(), marginCommand, response,
                        value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0 ? response.getAveragePrice() : riskDecision.getEntryPrice());
                marginExecutionOrchestrator.recordProtectionPlaced(riskDecision.getTraceId(), marginCommand, riskDecision.getEntryPrice(), response.getExecutedQty(), "Timeframe point stop/take contract persisted by PositionManager");
            } else if (marginActive) {
                verifyMarginExposureReduced(riskDecision, response, beforePortfolio, actionType);
                // Without a margin plan, the liability asset is inferred from the signal and the
                // prior portfolio rather than from the borrow manager.
                String liabilityAsset = marginPlan == null ? liabilityAssetFor(riskDecision.getSignalType(), beforePortfolio) : borrowManager.liabilityAssetFor(marginPlan, beforePortfolio);
                BigDecimal remainingLiability = currentLiabilityForAsset(afterAccountSnapshot, liabilityAsset);
                if (marginCommand != null && marginCommand.isClose() && remainingLiability.compareTo(BigDecimal.ZERO) > 0) {
                    marginExecutionOrchestrator.recordLiabilityOnlyRecoveryEntered(riskDecision.getTraceId(), marginCommand, liabilityAsset, riskDecision.getEntryPrice(), remainingLiability, "Directional close completed but margin liability remains");
                }
            }
            if (operation != null) borrowManager.recordLiability(operation, afterAccountSnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);

            // The result counts as executed only for FILLED or PARTIALLY_FILLED. Any other
            // non-failed status, such as a pending-confirmation response from the fallback, is
            // returned as not executed.
            ExecutionResult result = ExecutionResult.builder()
                    .traceId(riskDecision.getTraceId())
                    .executed(response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED)
                    .orderId(response.getOrderId())
                    .status(response.getStatus())
                    .message(buildMarginAwareMessage(marginActive ? "Spot margin" : "Spot", actionType, response, borrowResult, repayResult))
                    .timestamp(Instant.now())
                    .build();
            recordSpotTradeOutcomeIfRealized(riskDecision, response, beforePortfolio, result, actionType);

            // The position size becomes the executed quantity when it is above zero, otherwise the
            // plan's normalized quantity. For example, executedQty 0.004 on a 0.005 plan records
            // 0.004, while executedQty 0 records 0.005.
            RiskDecision executedDecision = riskDecision.toBuilder()
                    .positionUnits(sizing.getExecutableUnits())
                    .positionSize(value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0
                            ? value(response.getExecutedQty())
                            : activeExecutionPlan.getNormalizedQty())
                    .executionSizingPlan(activeExecutionPlan)
                    .executableOrderPlan(activeExecutionPlan.getExecutableOrderPlan())
                    .build();
            PositionAction positionAction = positionActionFromRiskDecision(executedDecision, actionType);
            // Exactly one position route runs. Margin reduce or close syncs from the live
            // portfolio. A non-partial result with a position action updates from that action. Any
            // other reduce or close syncs from the portfolio, and everything else updates from the
            // executed decision.
            if (marginActive && reduceOrClose) {
                // The response variable is reassigned above, so an effectively final copy is
                // needed inside the lambda.
                OrderResponse finalResponse = response;
                currentSpotPortfolio().ifPresent(portfolio -> positionManager.syncWithSpotPortfolio(portfolio, finalResponse == null ? List.of() : List.of(finalResponse)));
                appendContractEvent(riskDecision, contract, "SYNC_RECONCILED_WITH_CONTRACT", "RECONCILED", "Reduce/cover fill reconciled using original margin execution contract");
            } else if (positionAction != null && result.getStatus() != OrderStatus.PARTIALLY_FILLED) {
                positionManager.updateFromPositionAction(positionAction, result);
            } else if (reduceOrClose) {
                OrderResponse finalResponse = response;
                currentSpotPortfolio().ifPresent(portfolio -> positionManager.syncWithSpotPortfolio(portfolio, finalResponse == null ? List.of() : List.of(finalResponse)));
            } else {
                positionManager.updateFromExecution(executedDecision, result);
            }
            appendSpotOrderRecord(riskDecision, result, response, precheck.request().getQuantity(), beforePortfolio, afterAccountSnapshot, operation, terminalOrderEvent(response));
            // The report label is FILLED_POSITION_OPENED even when the fill reduced or closed a
            // position. Every status other than FILLED and PARTIALLY_FILLED maps to
            // MANUAL_REQUIRED.
            String reportDecision = response.getStatus() == OrderStatus.FILLED ? "FILLED_POSITION_OPENED"
                    : response.getStatus() == OrderStatus.PARTIALLY_FILLED ? "ORDER_TERMINAL_PARTIAL" : "MANUAL_REQUIRED";
            appendMarginDiagnosticReport(riskDecision, diagnostic, precheck.request(), response, afterAccountSnapshot, reportDecision);
            recordTerminalExecution(riskDecision, result, response, precheck.request().getQuantity(), "spot executor completed");
            return result;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            logger.warnEvent("spot_executor", "execution_rejected", riskDecision.getTraceId(), Map.of(
                    "reason", exception.getMessage(),
                    "side", riskDecision.getSignalType(),
                    "qty", riskDecision.getPositionSize()
            ));
            ExecutionResult result = ExecutionResult.failure(riskDecision.getTraceId(), "Spot execution rejected: " + exception.getMessage());
            recordTerminalExecution(riskDecision, result, null, riskDecision.getPositionSize(), "spot executor rejected request");
            return result;
        } catch (Exception exception) {
            logger.errorEvent("spot_executor", "execution_failure", riskDecision.getTraceId(), riskDecision, exception);
            ExecutionResult result = ExecutionResult.failure(riskDecision.getTraceId(), "Spot execution failed: " + exception.getMessage());
            recordTerminalExecution(riskDecision, result, null, riskDecision.getPositionSize(), "spot executor failure");
            return result;
        }
    }

    /*
     * Checks, routes and runs order work for a spot trading agent, switching between a simulated
     * engine and live exchange services based on the trading mode held in the shared TradingContext.
     * Position actions pass through a fixed series of gates: existing exposure, simulation, exchange
     * rules, protection actions, planning and then dust assessment. A surviving action becomes an
     * approved synthetic RiskDecision that is passed to execute. Portfolio snapshots are rebuilt from
     * the account, the open orders, the trades and a price chosen through a chain of fallbacks, then
     * normalized for dust and stored back. validateSpotRisk accepts an order by returning normally and
     * rejects it by throwing an IllegalStateException that carries the reason.
     */
    @Override
    public ExecutionResult executePositionAction(PositionAction action) {
        Position currentPosition = positionManager.getCurrentPosition();
        // Zero or negative size means there is nothing to act on; the skip is recorded with a zero
        // quantity.
        if (currentPosition.getSize().compareTo(BigDecimal.ZERO) <= 0) {
            ExecutionResult skipped = ExecutionResult.skipped(action.getTraceId(), "No spot exposure to manage");
            recordTerminalExecution(null, skipped, null, BigDecimal.ZERO, "spot position action skipped because there is no exposure");
            return skipped;
        }

        // Simulation returns before the exchange rules lookup, so simulated actions never need
        // rules to be loaded.
        if (isSimulation()) {
            // Protection actions are handled here even in simulation; everything else goes to the simulator.
            if (isProtectionAction(action)) {
                return executeProtectionAction(action, currentPosition);
            }
            return simulatedExecutionEngine.executePositionAction(action);
        }

        ExchangeInstrumentRules rules;
        try {
            // requireRules signals unavailable rules with an IOException; this failure is recorded
            // with the current position size, while a planning rejection below records zero.
            rules = exchangeRuleService.requireRules();
        } catch (IOException exception) {
            ExecutionResult failed = ExecutionResult.failure(action.getTraceId(), "Missing exchange rules: " + exception.getMessage());
            recordTerminalExecution(null, failed, null, currentPosition.getSize(), "spot position action missing exchange rules");
            return failed;
        }

        // In live mode, protection actions still need rules to have loaded, but they bypass
        // planning and dust assessment entirely.
        if (isProtectionAction(action)) {
            return executeProtectionAction(action, currentPosition);
        }

        PositionActionPlan plan = positionManager.planPositionAction(action);
        if (!plan.isExecutable()) {
            ExecutionResult rejected = ExecutionResult.failure(action.getTraceId(), plan.getRejectionReason());
            recordTerminalExecution(null, rejected, null, BigDecimal.ZERO, "spot position action planning rejected request");
            return rejected;
        }

        // The assessment runs only after planning succeeds because it needs the plan; when the
        // normalized quantity cannot meet exchange minimums, the dust cleanup path replaces a
        // normal order.
        DustAssessment dust = assessDustAction(action, currentPosition, rules, plan);
        if (dust.cleanupRequired()) {
            return executeDustCleanup(action, currentPosition, dust);
        }

        // Closing existing exposure carries no new risk, so risk amount, stop loss and take profit
        // are zero. The position size is the dust-normalized quantity rather than the plan's
        // units. The audit labels only CLOSE_FULL as CLOSE; every other action type is reported as
        // REDUCE.
        RiskDecision synthetic = RiskDecision.builder()
                .traceId(action.getTraceId())
                .approved(true)
                .signalType(plan.getExecutionSide())
                .positionUnits(plan.getUnitsToExecute())
                .positionSize(dust.normalizedQty())
                .riskAmount(BigDecimal.ZERO)
                .entryPrice(currentPosition.getCurrentPrice())
                .adjustedStopLoss(BigDecimal.ZERO)
                .adjustedTakeProfit(BigDecimal.ZERO)
                .confidence(action.getConfidence())
                .reason(action.getReason())
                .executionSizingPlan(ExecutionSizingPlan.fromExecutableOrderPlan(dust.executableOrderPlan(), "position_action_close_plan"))
                .executableOrderPlan(dust.executableOrderPlan())
                .riskAudit(Map.of(
                        "positionActionType", action.getAction().name(),
                        "detectedAction", action.getAction() == PositionActionType.CLOSE_FULL ? "CLOSE" : "REDUCE",
                        "executionIntent", "POSITION_ACTION"
                ))
                .build();
        // The synthetic decision goes through the same execute path as a normal approved signal.
        return execute(synthetic);
    }

    @Override
    public void cancelOrder(String orderId) {
        try {
            // Failures are logged and swallowed, so callers get no signal that the cancel did not
            // happen.
            spotOrderService.cancelOrder(orderId);
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "cancel_failure", null, orderId, exception);
        }
    }

    @Override
    public Position getCurrentPosition() {
        return positionManager.getCurrentPosition();
    }

    @Override
    public OrderStatus getOrderStatus(String orderId) {
        // Only open orders are searched, so an order that has already filled or been cancelled, or
        // that could not be fetched, reports UNKNOWN.
        return getOpenOrders().stream()
                .filter(order -> orderId.equals(order.getOrderId()))
                .map(OrderResponse::getStatus)
                .findFirst()
                .orElse(OrderStatus.UNKNOWN);
    }

    @Override
    public List<OrderResponse> getOpenOrders() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getOpenOrders();
        }
        try {
            // On an IOException the result is an empty list, which callers cannot tell apart from
            // having no open orders.
            return spotOrderService.getOpenOrders();
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "open_orders_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public List<OrderResponse> getRecentTrades() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getRecentTrades();
        }
        try {
            return spotOrderService.getRecentExecutions();
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "recent_trades_failure", null, config.getSymbol(), exception);
            return List.of();
        }
    }

    @Override
    public AccountSnapshot getAccountSnapshot() {
        if (isSimulation()) {
            return simulatedExecutionEngine.getAccountSnapshot();
        }
        try {
            // The open-order count is fetched through getOpenOrders, which adds a second exchange
            // call to each live snapshot.
            return spotAccountService.getAccountSnapshot(getOpenOrders().size());
        } catch (IOException exception) {
            logger.errorEvent("spot_executor", "account_snapshot_failure", null, config.getSymbol(), exception);
            // The fallback reports zero for every balance and marks the source UNAVAILABLE, so
            // balance checks that use it see no funds; the asset names are still resolved from the
            // configured symbol.
            return AccountSnapshot.builder()
                    .totalBalance(BigDecimal.ZERO)
                    .availableBalance(BigDecimal.ZERO)
                    .usedMargin(BigDecimal.ZERO)
                    .unrealizedPnl(BigDecimal.ZERO)
                    .baseAsset(SymbolResolver.resolve(config.getSymbol()).getBaseAsset())
                    .quoteAsset(SymbolResolver.resolve(config.getSymbol()).getQuoteAsset())
                    .baseFree(BigDecimal.ZERO)
                    .baseLocked(BigDecimal.ZERO)
                    .baseBorrowed(BigDecimal.ZERO)
                    .baseInterest(BigDecimal.ZERO)
                    .quoteFree(BigDecimal.ZERO)
                    .quoteLocked(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .quoteInterest(BigDecimal.ZERO)
                    .openOrdersCount(0)
                    .source("UNAVAILABLE")
                    .build();
        }
    }

    @Override
    public TradingMode tradingMode() {
        return tradingContext.tradingMode();
    }

    @Override
    public void setTradingMode(TradingMode tradingMode) {
        tradingContext.setTradingMode(tradingMode);
    }

    @Override
    public MarginStatus setMarginLevel(BigDecimal marginLevel) {
        // Accepts levels from 1 to 10 inclusive and rejects null. Exactly 1 is stored but leaves
        // margin disabled; for example, 1.0 gives enabled false and 2.5 gives enabled true.
        if (marginLevel == null || marginLevel.compareTo(BigDecimal.ONE) < 0) {
            throw new IllegalArgumentException("Margin level must be at least 1.0");
        }
        if (marginLevel.compareTo(BigDecimal.TEN) > 0) {
            throw new IllegalArgumentException("Margin level must be at most 10.0");
        }
        tradingContext.setMarginLevel(marginLevel);
        tradingContext.setMarginEnabled(marginLevel.compareTo(BigDecimal.ONE) > 0);
        return marginStatus();
    }

    @Override
    public MarginStatus marginStatus() {
        // Margin is supported only in SPOT_MARGIN mode, and active only when that mode is combined
        // with an enabled level above 1. The message strips trailing zeros, so a level of 3.00 is
        // shown as "3".
        boolean spotMargin = tradingContext.tradingMode() == TradingMode.SPOT_MARGIN;
        boolean enabled = tradingContext.marginEnabled() && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0;
        return MarginStatus.builder()
                .configuredLevel(tradingContext.marginLevel())
                .enabled(enabled)
                .active(spotMargin && enabled)
                .supported(spotMargin)
                .message(spotMargin
                        ? enabled
                        ? "Spot margin active with borrowing factor " + tradingContext.marginLevel().stripTrailingZeros().toPlainString()
                        : "Spot margin mode selected without borrowing; set margin level above 1.0 to enable borrowing"
                        : "Margin level stored but inactive outside SPOT_MARGIN mode")
                .build();
    }

    @Override
    public Optional<ExchangeInstrumentRules> currentRules() {
        return exchangeRuleService.currentRules();
    }

    @Override
    public Optional<ExchangeInstrumentRules> refreshRules() {
        return exchangeRuleService.refreshRules();
    }

    @Override
    public Optional<SpotPortfolioSnapshot> currentSpotPortfolio() {
        // In simulation the simulated book is the exchange, as getCurrentPosition is for the other engines.
        if (isSimulation()) {
            return positionManager.currentSpotPortfolio();
        }
        // With a zero fallback price, the snapshot is rebuilt at price zero if every other price
        // source is empty.
        return currentSpotPortfolio(BigDecimal.ZERO);
    }

    private Optional<SpotPortfolioSnapshot> currentSpotPortfolio(BigDecimal fallbackPrice) {
        // The price is chosen from the first positive value in this order: the managed portfolio
        // price, the position's current price, the latest canonical execution price (live mode
        // only), and finally the caller's fallback.
        List<OrderResponse> canonicalTrades = canonicalTrades();
        BigDecimal currentPrice = latestManagedSpotPrice();
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = value(positionManager.getCurrentPosition().getCurrentPrice());
        }
        if (!isSimulation() && currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = latestExecutionPrice(canonicalTrades);
        }
        if (currentPrice.compareTo(BigDecimal.ZERO) <= 0) {
            currentPrice = value(fallbackPrice);
        }
        // getAccountSnapshot fetches open orders itself, so each rebuild reads the open orders
        // twice.
        SpotPortfolioSnapshot snapshot = exchangePortfolioManager.rebuild(
                getAccountSnapshot(),
                getOpenOrders(),
        canonicalTrades,
                currentPrice
        );
                SpotPortfolioSnapshot dustNormalized =
                    normalizeDustSnapshot(snapshot, exchangeRuleService.currentRules().orElse(null));
                exchangePortfolioManager.replaceSnapshot(dustNormalized);
                snapshot = dustNormalized;
        return Optional.of(snapshot);
    }

    private BigDecimal latestManagedSpotPrice() {
        // Returns zero when the position manager holds no portfolio snapshot, which lets the
        // caller move on to the next price source.
        return positionManager.currentSpotPortfolio()
                .map(SpotPortfolioSnapshot::getExposure)
                .map(SpotExposure::getCurrentPrice)
                .map(this::value)
                .orElse(BigDecimal.ZERO);
    }

    @Override
    public BorrowingStatus borrowingStatus() {
        // Diagnostics are logged on every poll whose classification is not CONFIRMED_ENABLED; a
        // null status is returned without logging.
        BorrowingStatus status = borrowManager.borrowingStatus();
        if (status != null && status.resolvedClassification() != BorrowingStatusClassification.CONFIRMED_ENABLED) {
            borrowManager.logBorrowingDiagnostics("none", "status_poll");
        }
        return status;
    }

    /**
     * Only BUY and SELL are checked, and any other side returns without a check. The order of
     * checks decides which reason is reported when several limits are breached at once.
     */
    private void validateSpotRisk(OrderRequest request,
                                  BigDecimal expectedNotional,
                                  AccountSnapshot accountSnapshot,
                                  SignalType side,
                                  BigDecimal referencePrice,
                                  BigDecimal stopLoss,
                                  SpotMarginExecutionPlan marginPlan,
                                  SpotBorrowCheckResult borrowCheck) {
        // Calling currentSpotPortfolio rebuilds the snapshot and stores it as a side effect, so
        // each validation also refreshes the stored portfolio.
        SpotExposure exposure = currentSpotPortfolio().map(SpotPortfolioSnapshot::getExposure).orElse(null);
        boolean marginActive = isMarginActive();
        BigDecimal leverageCap = marginLeverageCap(referencePrice, stopLoss);
        // Borrowing status is queried, and possibly logged, only when margin is active.
        BorrowingStatus borrowStatus = marginActive ? borrowingStatus() : null;

        if (side == SignalType.BUY) {
            if (!config.isAllowStackingEntries() && exposure != null && exposure.isInMarket() && exposure.netBase().compareTo(BigDecimal.ZERO) > 0) {
                throw new IllegalStateException("spot exposure already open");
            }
            if (getOpenOrders().size() >= config.getMaxConcurrentSpotOrders()) {
                throw new IllegalStateException("max concurrent spot orders reached");
            }
            BigDecimal required = value(expectedNotional);
            BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
            BigDecimal quoteLocked = value(accountSnapshot.getQuoteLocked());
            BigDecimal quoteLiabilities = value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest()));
                // Equity is the free plus locked quote minus borrowed quote and interest, with a
                // floor of zero. For example, free 1000, locked 200, borrowed 300 and interest 5
                // give 895.
                BigDecimal quoteEquity = quoteFree.add(quoteLocked).subtract(quoteLiabilities).max(BigDecimal.ZERO);
            BigDecimal buyingPower = marginActive ? marginBuyingPower(accountSnapshot, borrowStatus, leverageCap) : quoteFree;
            // Example: with free 1000, locked 200 and a reserve share of 0.1, the reserve is
            // 120.00000000. It applies only to non-margin buys, so 1000 minus required must stay
            // at or above 120, which allows at most 880.
            BigDecimal reserve = value(accountSnapshot.getQuoteFree())
                    .add(value(accountSnapshot.getQuoteLocked()))
                    .multiply(BigDecimal.valueOf(config.getMinQuoteReservePct()))
                    .setScale(8, RoundingMode.HALF_UP);
            if (buyingPower.compareTo(required) < 0) {
                // Under margin, the exchange-side amount is the free quote plus the planned
                // borrow. For example, free 500 and a borrow of 600 cover a required 1000 even
                // when marginBuyingPower falls short.
                BigDecimal exchangeExecutableBuyingPower = marginActive && marginPlan != null
                    ? quoteFree.add(value(marginPlan.getBorrowAmount())).setScale(8, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
                if (!marginActive || exchangeExecutableBuyingPower.compareTo(required) < 0) {
                throw new IllegalStateException(marginActive ? "insufficient spot margin buying power" : "insufficient quote asset free balance");
                }
            }
            // Borrow readiness is checked only when the margin plan actually needs a loan.
            if (marginActive && marginPlan != null && marginPlan.requiresBorrow()) {
                String borrowingIssue = borrowValidationIssue(marginPlan, borrowStatus, request == null ? null : request.getTraceId());
                if (borrowingIssue != null) {
                    throw new IllegalStateException(borrowingIssue);
                }
            }
            if (!marginActive && quoteFree.subtract(required).compareTo(reserve) < 0) {
                throw new IllegalStateException("quote reserve threshold breach");
            }
            BigDecimal netBase = exposure == null ? BigDecimal.ZERO : exposure.netBase();
            // The absolute value makes a short position count toward exposure as well, valued at
            // the reference price.
            BigDecimal currentExposure = netBase.abs().multiply(value(referencePrice));
            BigDecimal accountValue = quoteEquity.add(currentExposure);
            // Example: account value 1000, exposure share 0.5 and leverage cap 3 give 1500 with
            // margin active and 500 without it.
            BigDecimal maxExposure = accountValue.multiply(BigDecimal.valueOf(config.getMaxSpotExposurePct()))
                    .multiply(marginActive ? leverageCap : BigDecimal.ONE)
                    .setScale(8, RoundingMode.HALF_UP);
            if (marginActive) {
                // With margin active, the cap is raised to at least the exposure this buy would reach.
                maxExposure = maxExposure.max(currentExposure.add(required));
            }
            // Only non-margin buys can fail this check, because with margin active maxExposure was
            // already raised to at least this sum.
            if (currentExposure.add(required).compareTo(maxExposure) > 0) {
                throw new IllegalStateException("spot exposure cap exceeded");
            }
            return;
        }

        if (side == SignalType.SELL) {
            // Locked base counts as available along with free base.
            BigDecimal baseAvailable = value(accountSnapshot.getBaseFree()).add(value(accountSnapshot.getBaseLocked()));
            BigDecimal quantity = value(request == null ? null : request.getQuantity());
            BigDecimal netBase = exposure == null ? BigDecimal.ZERO : exposure.netBase();
            // Example: with a short of -2 open and stacking disallowed, a sell of 3 and a sell of
            // 2 are both rejected.
            if (!config.isAllowStackingEntries() && exposure != null && exposure.isInMarket() && netBase.compareTo(BigDecimal.ZERO) < 0 && quantity.compareTo(BigDecimal.ZERO) > 0) {
                throw new IllegalStateException("spot short exposure already open");
            }
            // Without margin, a sell can never exceed the base already held.
            if (!marginActive && baseAvailable.compareTo(quantity) < 0) {
                throw new IllegalStateException("insufficient base asset free balance");
            }
            if (marginActive && marginPlan != null && marginPlan.requiresBorrow()) {
                String borrowingIssue = borrowValidationIssue(marginPlan, borrowStatus, request == null ? null : request.getTraceId());
                if (borrowingIssue != null) {
                    throw new IllegalStateException(borrowingIssue);
                }
                BigDecimal borrowableBase = effectiveBorrowCapacityForAsset(
                        accountSnapshot.getBaseAsset(),
                        request == null ? null : request.getTraceId(),
                        borrowStatus
                );
                // Example: 1.5 base held plus 2 borrowable gives a ceiling of 3.5, so a sell of 4
                // is rejected.
                BigDecimal maxExecutableQty = baseAvailable.add(borrowableBase).setScale(8, RoundingMode.HALF_UP);
                if (quantity.compareTo(maxExecutableQty) > 0) {
                    throw new IllegalStateException("insufficient base borrow capacity for short");
                }

                BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
                BigDecimal quoteLocked = value(accountSnapshot.getQuoteLocked());
                BigDecimal quoteLiabilities = value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest()));
                // Computed the same way as quoteEquity in the buy branch: liabilities are
                // subtracted and the result has a floor of zero.
                BigDecimal netQuote = quoteFree.add(quoteLocked).subtract(quoteLiabilities).max(BigDecimal.ZERO);
                BigDecimal baseCollateralNotional = BigDecimal.ZERO;
                // Held base adds to collateral only when the margin borrow manager exists and
                // reports that the base asset is enabled as collateral.
                if (spotMarginBorrowManager != null && spotMarginBorrowManager.isCollateralEnabled(accountSnapshot.getBaseAsset(), request == null ? null : request.getTraceId())) {
                    baseCollateralNotional = baseAvailable.multiply(value(referencePrice)).setScale(8, RoundingMode.HALF_UP);
                }
                BigDecimal collateralNotional = netQuote.add(baseCollateralNotional).max(BigDecimal.ZERO);
                // The borrow check's limit is the larger of maxTradeQty times the price and
                // maxTradeAmount; values that are null or zero do not contribute.
                BigDecimal borrowCheckShortNotional = BigDecimal.ZERO;
                BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
                BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
                if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                    borrowCheckShortNotional = maxTradeQty.multiply(value(referencePrice)).setScale(8, RoundingMode.HALF_UP);
                }
                if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0) {
                    borrowCheckShortNotional = borrowCheckShortNotional.max(maxTradeAmount);
                }
                // Buying power is capped by leveraged collateral and can then be raised to the
                // borrow check's limit. For example, buying power 5000, collateral 1000 and cap 3
                // give 3000, and a borrow-check notional of 3500 lifts the limit to 3500.
                BigDecimal maxShortNotional = marginBuyingPower(accountSnapshot, borrowStatus, leverageCap)
                        .min(collateralNotional.multiply(leverageCap).setScale(8, RoundingMode.HALF_UP))
                        .max(borrowCheckShortNotional);
                // The required notional is left unscaled and compared against the scaled limit.
                BigDecimal requiredNotional = quantity.multiply(value(referencePrice));
                if (requiredNotional.compareTo(maxShortNotional) > 0) {
                    throw new IllegalStateException("insufficient collateral to borrow base for short");
                }
            }
        }
    }

    /*
     * Turns risk decisions and position actions into spot or margin orders that are sized to the
     * exchange's limits, and treats positions too small to trade as dust that needs manual handling.
     * Order sizing starts in activeSizingPlan and is then checked by precheckOrder, which clamps the
     * quantity to the quantity step, the minimum quantity and the minimum notional. Dust detection
     * runs every close quantity through ExchangePrecisionPolicy.normalizeCloseQty and reads the result
     * as a DustAssessment. Rejections and dust cases are logged through AgentLogger and appended to
     * ExecutionHistoryStore, and dust is also flagged in PositionManager.
     */
  /**
   * Buying power is owned quote (free plus locked) plus borrowing. Borrowing is capped by
   * leverage, and also by the exchange's borrowable amount when that amount is positive. For
   * example, 100 owned with leverageCap 3 gives a leverage capacity of 200; a borrowable of 150
   * gives 250.00000000, and a borrowable of 0 gives 300.00000000.
   */
  private BigDecimal marginBuyingPower(AccountSnapshot accountSnapshot, BorrowingStatus borrowStatus, BigDecimal leverageCap) {
    BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
    BigDecimal quoteLocked = value(accountSnapshot == null ? null : accountSnapshot.getQuoteLocked());
    BigDecimal ownedQuote = quoteFree.add(quoteLocked);
    // A leverageCap below 1 would make this negative, so it is floored at zero.
    BigDecimal leverageBorrowCapacity = ownedQuote.multiply(leverageCap.subtract(BigDecimal.ONE)).max(BigDecimal.ZERO);
    BigDecimal borrowableQuote = effectiveBorrowCapacityForAsset(
        accountSnapshot == null ? null : accountSnapshot.getQuoteAsset(),
        "none",
        borrowStatus
    );
    // A zero or missing borrowable amount is read as no exchange limit, so only the leverage cap
    // applies.
    BigDecimal effectiveBorrow = borrowableQuote.compareTo(BigDecimal.ZERO) > 0
        ? borrowableQuote.min(leverageBorrowCapacity)
        : leverageBorrowCapacity;
    return ownedQuote.add(effectiveBorrow).setScale(8, RoundingMode.HALF_UP);
  }

  /**
   * Builds a failed result, logs a warning and records it as a terminal execution, so every
   * rejection leaves a history entry. The reason and detail must be non-null because Map.of
   * rejects null values; a null quantity is logged as zero.
   */
  private ExecutionResult reject(RiskDecision riskDecision, String reason, OrderResponse response, BigDecimal quantity, String detail) {
    ExecutionResult rejected = ExecutionResult.failure(riskDecision.getTraceId(), reason);
    logger.warnEvent(
        "spot_executor",
        "execution_rejected",
        riskDecision.getTraceId(),
        Map.of("reason", reason, "detail", detail, "side", riskDecision.getSignalType(), "qty", quantity == null ? BigDecimal.ZERO : quantity)
    );
    recordTerminalExecution(riskDecision, rejected, response, quantity, detail);
    return rejected;
  }

  /**
   * Runs in simulation when the config asks for it or when either API credential is blank, so a
   * missing key never leads to live orders.
   */
  private boolean isSimulation() {
    return config.isExecutionSimulationMode()
        || config.getBybitApiKey().isBlank()
        || config.getBybitApiSecret().isBlank();
  }

  /**
   * Places no order. It records a synthetic CLOSE_FULL action for the whole unit count and returns
   * a non-executed REJECTED result marked for manual work.
   */
  private ExecutionResult executeDustCleanup(PositionAction originalAction, Position currentPosition, DustAssessment dust) {
    PositionAction cleanupAction = PositionAction.builder()
        .traceId(originalAction.getTraceId())
        .action(PositionActionType.CLOSE_FULL)
        .unitsToClose(currentPosition.getUnitCount())
        .unitsToOpen(0)
        .updatedStopLoss(originalAction.getUpdatedStopLoss())
        .updatedTakeProfit(originalAction.getUpdatedTakeProfit())
        .confidence(originalAction.getConfidence())
        .reason("Dust cleanup: " + dust.reason())
        .build();
    String message = "DUST_UNEXECUTABLE: " + dust.reason() + " | MANUAL_REQUIRED";
    ExecutionResult cleaned = ExecutionResult.builder()
        .traceId(cleanupAction.getTraceId())
        .executed(false)
        .status(OrderStatus.REJECTED)
        .message(message)
        .timestamp(Instant.now())
        .build();
    // The dust is marked in the position manager before the records are written, so the position
    // stored in the history entry reflects that mark.
    positionManager.markDustUnexecutable(cleanupAction.getTraceId(), dust.reason());
    executionHistoryStore.append(ExecutionRecord.builder()
        .traceId(cleaned.getTraceId())
        .timestamp(cleaned.getTimestamp().toEpochMilli())
        .event("DUST_UNEXECUTABLE")
        .source("EXECUTOR")
        .symbol(config.getSymbol())
        .side(currentPosition.getSide().name())
        .price(currentPosition.getCurrentPrice())
        .qty(currentPosition.getSize())
        .status("MANUAL_REQUIRED")
        .note(message)
        .positionAction(cleanupAction)
        .position(positionManager.getCurrentPosition())
        .build());
    // A short dust remainder is still borrowed base, so a second record flags the open debt for
    // manual repayment.
    if (currentPosition.getSide() == SignalType.SELL) {
      executionHistoryStore.append(ExecutionRecord.builder()
          .traceId(cleaned.getTraceId())
          .timestamp(cleaned.getTimestamp().toEpochMilli())
          .event("DUST_DEBT_OPEN")
          .source("EXECUTOR")
          .symbol(config.getSymbol())
          .side(currentPosition.getSide().name())
          .price(currentPosition.getCurrentPrice())
          .qty(currentPosition.getSize())
          .status("MANUAL_REPAY_REQUIRED")
          .note("Residual short debt is dust; only sync/repay/manual intervention is allowed")
          .positionAction(cleanupAction)
          .position(positionManager.getCurrentPosition())
          .build());
    }
    logger.warnEvent(
        "spot_executor",
        "dust_unexecutable",
        cleanupAction.getTraceId(),
        Map.of(
            "symbol", config.getSymbol(),
            "requestedQty", dust.requestedQty(),
            "normalizedQty", dust.normalizedQty(),
            "effectiveMinQty", dust.effectiveMinQty(),
            "expectedNotional", dust.expectedNotional(),
            "effectiveMinNotional", dust.effectiveMinNotional(),
            "reason", dust.reason()
        )
    );
    return cleaned;
  }

  /**
   * Removes untradeable leftovers from a portfolio snapshot, so later logic sees no position in
   * the market. Borrowed positions are left as they are, even when small.
   */
  private SpotPortfolioSnapshot normalizeDustSnapshot(SpotPortfolioSnapshot snapshot, ExchangeInstrumentRules rules) {
    if (snapshot == null || snapshot.getExposure() == null) {
      return snapshot;
    }
    // Without a positive price the notional is unknown, so the position is not judged as dust.
    if (hasDirectionalMarginExposure(snapshot.getExposure()) || value(snapshot.getExposure().getCurrentPrice()).signum() <= 0) {
      return snapshot;
    }
    // Uses the absolute net base, so short and long remainders are measured the same way at the
    // current price.
    DustAssessment dust = assessDust(snapshot.getExposure().netBase().abs(), value(snapshot.getExposure().getCurrentPrice()), rules);
    if (!dust.cleanupRequired()) {
      return snapshot;
    }
    // Zeros all exposure, entry prices, stops and order ids, and adds a note explaining the
    // change. Other snapshot fields are carried over by toBuilder.
    return snapshot.toBuilder()
        .exposure(snapshot.getExposure().toBuilder()
            .grossLongBase(BigDecimal.ZERO)
            .grossShortBase(BigDecimal.ZERO)
            .avgEntryPrice(BigDecimal.ZERO)
            .avgShortEntryPrice(BigDecimal.ZERO)
            .unrealizedPnl(BigDecimal.ZERO)
            .positionType("DUST_CLEANED")
            .inMarket(false)
            .build())
        .stopLoss(BigDecimal.ZERO)
        .takeProfit(BigDecimal.ZERO)
        .stopOrderId(null)
        .takeProfitOrderId(null)
        .notes(List.of("spot dust normalized out of tradable exposure"))
        .build();
  }

  /**
   * Exposure counts as directional margin when the net base is beyond the dust threshold and
   * matching debt exists: a long needs quote liabilities of at least 0.01, and a short needs base
   * liabilities above 0.000001.
   */
  private boolean hasDirectionalMarginExposure(SpotExposure exposure) {
    if (exposure == null) {
      return false;
    }
    boolean marginLong = value(exposure.netBase()).compareTo(BTC_DUST_QTY) > 0
        && value(exposure.totalQuoteLiabilities()).compareTo(MIN_ECONOMIC_NOTIONAL) >= 0;
    boolean marginShort = value(exposure.netBase()).compareTo(BTC_DUST_QTY.negate()) < 0
        && value(exposure.totalBaseLiabilities()).compareTo(BTC_DUST_QTY) > 0;
    return marginLong || marginShort;
  }

  /**
   * A CLOSE_FULL request checks the whole position size. A partial close checks the plan quantity
   * rounded to 8 places. If the requested slice is dust, the full position is also checked: a
   * partial close on a tradeable position returns the slice's dust verdict, and otherwise the
   * full-position verdict is returned, so the cleanup covers everything.
   */
  private DustAssessment assessDustAction(
      PositionAction action,
      Position currentPosition,
      ExchangeInstrumentRules rules,
      PositionActionPlan plan
  ) {
    BigDecimal currentQty = value(currentPosition.getSize());
    BigDecimal requestedQty = action.getAction() == PositionActionType.CLOSE_FULL
        ? currentQty
        : value(plan == null ? null : plan.getQuantity()).setScale(8, RoundingMode.HALF_UP);
    ExecutableOrderPlan closePlan = ExchangePrecisionPolicy.normalizeCloseQty(
        config.getSymbol(),
        requestedQty,
        currentQty,
        currentPosition.getCurrentPrice(),
        rules,
        action.getAction() == PositionActionType.CLOSE_FULL
    );
    DustAssessment requested = dustAssessment(closePlan);
    if (!requested.cleanupRequired()) {
      return requested;
    }
    DustAssessment fullPosition = assessDust(currentQty, value(currentPosition.getCurrentPrice()), rules);
    if (action.getAction() != PositionActionType.CLOSE_FULL && !fullPosition.cleanupRequired()) {
      return requested;
    }
    return fullPosition;
  }

  /**
   * Reads a normalized close plan as a dust verdict: a missing or non-executable plan means
   * cleanup is required. A null plan gives zero for every figure and a fixed reason.
   */
  private DustAssessment dustAssessment(ExecutableOrderPlan plan) {
    boolean cleanupRequired = plan == null || !plan.isExecutable();
    String reason = plan == null
        ? "dust cleanup applied because executable order plan is unavailable"
        : plan.getRejectionReason() == null ? "" : plan.getRejectionReason();
    return new DustAssessment(
        cleanupRequired,
        plan == null ? BigDecimal.ZERO : plan.getRawQty(),
        plan == null ? BigDecimal.ZERO : plan.getNormalizedQty(),
        plan == null ? BigDecimal.ZERO : plan.getEffectiveMinQty(),
        plan == null ? BigDecimal.ZERO : plan.getExpectedNotional(),
        plan == null ? BigDecimal.ZERO : plan.getEffectiveMinNotional(),
        reason,
        plan
    );
  }

  /**
   * Checks the quantity as a full close of itself at the reference price.
   */
  private DustAssessment assessDust(BigDecimal quantity, BigDecimal referencePrice, ExchangeInstrumentRules rules) {
    ExecutableOrderPlan plan = ExchangePrecisionPolicy.normalizeCloseQty(
        config.getSymbol(),
        quantity,
        quantity,
        referencePrice,
        rules,
        true
    );
    return dustAssessment(plan);
  }

  /**
   * Wraps the step in a rules object that holds only qtyStep, so only the step applies here.
   */
  private BigDecimal normalizeToStep(BigDecimal quantity, BigDecimal step) {
    return ExchangePrecisionPolicy.roundOrderQty(quantity, ExchangeInstrumentRules.builder().qtyStep(step).build());
  }

  private BigDecimal effectiveMinQty(ExchangeInstrumentRules rules) {
    return ExchangePrecisionPolicy.effectiveMinQty(config.getSymbol(), rules);
  }

  private BigDecimal effectiveMinNotional(ExchangeInstrumentRules rules) {
    return ExchangePrecisionPolicy.effectiveMinNotional(config.getSymbol(), rules);
  }

  /**
   * Plans are taken first from the sizing plan and then from the request. A plan that is present
   * decides everything, and its figures are copied into the request. The manual path below runs
   * only when no plan exists.
   */
  private OrderPrecheckResult precheckOrder(
      OrderRequest request,
      ExchangeInstrumentRules rules,
      BigDecimal referencePrice,
      String traceId,
      String context,
      ExecutionSizingPlan executionSizingPlan
  ) {
    ExecutableOrderPlan plan = executionSizingPlan == null ? null : executionSizingPlan.getExecutableOrderPlan();
    if (plan == null && request != null) {
      plan = request.getExecutableOrderPlan();
    }
    if (plan != null) {
      if (!plan.isExecutable()) {
        return rejectPrecheck(
            traceId,
            context,
            request,
            plan.getNormalizedQty(),
            plan.getExpectedNotional(),
            plan.getQtyStep(),
            plan.getEffectiveMinQty(),
            plan.getEffectiveMinNotional(),
            plan.getRejectionReason()
        );
      }
      // For quote-denominated market orders, the quantity sent is a quote amount. It takes the
      // first positive value among quoteAmount, quantity and normalizedQty, and that value is also
      // reported as the notional.
      if ("quoteCoin".equalsIgnoreCase(plan.getMarketUnit())) {
        BigDecimal quoteAmount = value(plan.getQuoteAmount()).compareTo(BigDecimal.ZERO) > 0
            ? value(plan.getQuoteAmount())
            : value(plan.getQuantity()).compareTo(BigDecimal.ZERO) > 0
                ? value(plan.getQuantity())
                : value(plan.getNormalizedQty());
        OrderRequest plannedRequest = request.toBuilder()
            .quantity(quoteAmount)
            .marketUnit("quoteCoin")
            .executableOrderPlan(plan)
            .build();
        return new OrderPrecheckResult(true, plannedRequest, quoteAmount, quoteAmount, null);
      }
      OrderRequest plannedRequest = request.toBuilder()
          .quantity(plan.getNormalizedQty())
          .marketUnit(plan.getMarketUnit())
          .executableOrderPlan(plan)
          .build();
      return new OrderPrecheckResult(true, plannedRequest, plan.getNormalizedQty(), plan.getExpectedNotional(), null);
    }
    BigDecimal qtyStep = rules == null ? null : rules.getQtyStep();
    // Truncates down to 8 decimals before step rounding, so the quantity is never rounded up past
    // what was requested. For example, 0.123456789 becomes 0.12345678.
    BigDecimal requestedQty = value(request == null ? null : request.getQuantity()).setScale(8, RoundingMode.DOWN);
    BigDecimal truncatedQty = normalizeToStep(requestedQty, qtyStep).setScale(8, RoundingMode.DOWN);
    BigDecimal minQty = effectiveMinQty(rules);
    // A positive limit price is preferred for the notional, and the reference price is used
    // otherwise.
    BigDecimal priceForNotional = value(request == null ? null : request.getPrice()).compareTo(BigDecimal.ZERO) > 0
        ? value(request.getPrice())
        : value(referencePrice);
    // A positive final notional from the sizing plan overrides the computed one. Otherwise the
    // notional is quantity times price, for example 0.001 × 30000 = 30.00000000.
    BigDecimal expectedNotional = value(executionSizingPlan == null ? null : executionSizingPlan.getFinalNotional()).compareTo(BigDecimal.ZERO) > 0
        ? value(executionSizingPlan.getFinalNotional()).setScale(8, RoundingMode.HALF_UP)
        : truncatedQty.multiply(priceForNotional).setScale(8, RoundingMode.HALF_UP);
    BigDecimal minNotional = effectiveMinNotional(rules);
    // The checks run in order: zero quantity, then minQty, then minNotional. The first one that
    // fails gives the rejection reason. A null minimum skips its check.
    if (truncatedQty.compareTo(BigDecimal.ZERO) <= 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "order quantity is zero after qtyStep truncation");
    }
    if (minQty != null && truncatedQty.compareTo(minQty) < 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "order quantity " + truncatedQty + " is below minQty " + minQty);
    }
    if (minNotional != null && expectedNotional.compareTo(minNotional) < 0) {
      return rejectPrecheck(traceId, context, request, truncatedQty, expectedNotional, qtyStep, minQty, minNotional,
          "BELOW_EXCHANGE_MIN_NOTIONAL: order notional " + expectedNotional + " is below minNotional/minOrderValue " + minNotional);
    }
    return new OrderPrecheckResult(true, request.toBuilder().quantity(truncatedQty).build(), truncatedQty, expectedNotional, null);
  }

  /**
   * The sizing plan is chosen in order: an explicit sizing plan on the decision, then one built
   * from the decision's executable plan, then a new plan from the sizing result at the entry
   * price.
   */
  private ExecutionSizingPlan activeSizingPlan(
      RiskDecision riskDecision,
      PositionSizingResult sizing,
      ExchangeInstrumentRules rules
  ) {
    if (riskDecision != null && riskDecision.getExecutionSizingPlan() != null) {
      return riskDecision.getExecutionSizingPlan();
    }
    if (riskDecision != null && riskDecision.getExecutableOrderPlan() != null) {
      return ExecutionSizingPlan.fromExecutableOrderPlan(riskDecision.getExecutableOrderPlan(), "risk_decision_plan");
    }
    // Falls back from the normalized quantity to the requested quantity and then to the raw
    // quantity, using the first positive one. For example, normalized 0 and requested 0.5 gives
    // 0.5.
    BigDecimal normalizedQty = value(sizing == null ? null : sizing.getNormalizedQuantity());
    if (normalizedQty.compareTo(BigDecimal.ZERO) <= 0) {
      normalizedQty = value(sizing == null ? null : sizing.getRequestedQuantity());
    }
    if (normalizedQty.compareTo(BigDecimal.ZERO) <= 0) {
      normalizedQty = value(sizing == null ? null : sizing.getRawQuantity());
    }
    normalizedQty = normalizedQty.setScale(8, RoundingMode.DOWN);
    normalizedQty.multiply(value(riskDecision == null ? null : riskDecision.getEntryPrice()))
        .setScale(8, RoundingMode.HALF_UP);
    ExecutableOrderPlan plan = ExchangePrecisionPolicy.normalizeOpenQty(
        config.getSymbol(),
        normalizedQty,
        normalizedQty,
        riskDecision == null ? BigDecimal.ZERO : riskDecision.getEntryPrice(),
        rules,
        "baseCoin",
        BigDecimal.ZERO,
        null
    );
    // The label is the step written in plain form, such as 0.001, or "unknown" when no rules are
    // given.
    return ExecutionSizingPlan.fromExecutableOrderPlan(
        plan,
        rules == null ? "unknown" : value(rules.getQtyStep()).stripTrailingZeros().toPlainString()
    );
  }

    /*
     * Turns a risk decision into a spot margin order plan that can be sent to the exchange.
     * buildMarginExecutablePlan classifies the action and sends reduce or close work to its own
     * builder, rejects reversals, and checks borrow readiness before sizing an open. It then clamps
     * and rounds the quantity, checks minimum notional and works out how much to borrow. BUY orders
     * are reshaped into a quote-coin market buy and SELL orders into a base-coin short sell. Every
     * step returns a new immutable plan built with a builder or a copy, so no plan is changed in
     * place.
     */
    /*
     * Builds and adjusts margin-executable order plans for spot trades, covering borrow sizing,
     * quote and base caps, and minimum notional checks.
     */
    /**
     * Sizes a spot margin open order against borrow readiness, exchange rules and the available
     * balance, and returns the adjusted sizing plan together with the margin plan.
     */
    private MarginExecutablePlan buildMarginExecutablePlan(RiskDecision riskDecision,
                                                           AccountSnapshot accountSnapshot,
                                                           SpotPortfolioSnapshot beforePortfolio,
                                                           ExecutionSizingPlan executionSizingPlan,
                                                           ExchangeInstrumentRules rules) {
        // Without a sizing plan, the action is classified from the risk decision's position size
        // instead of the normalized quantity.
        String actionType = classifyActionType(beforePortfolio,
                riskDecision.getSignalType(),
                executionSizingPlan == null ? riskDecision.getPositionSize() : executionSizingPlan.getNormalizedQty());
        // Reduce and close actions are handled by a separate builder, so nothing below this point
        // deals with shrinking an existing position.
        if (isReduceOrCloseAction(actionType, riskDecision)) {
            return buildMarginReduceClosePlan(riskDecision, accountSnapshot, beforePortfolio, executionSizingPlan, rules, actionType);
        }
        // A reversal is refused outright rather than split into two orders here.
        if ("reverse".equalsIgnoreCase(actionType)) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, null, null, null,
                    "spot margin reverse requires explicit close/reopen flow");
        }
        // No margin borrow manager: the plan is executable as the borrow manager designs it, with
        // no readiness, borrow check or quantity clamping.
        if (spotMarginBorrowManager == null) {
            SpotMarginExecutionPlan marginPlan = borrowManager.planExecution(
                    riskDecision,
                    accountSnapshot,
                    beforePortfolio,
                    riskDecision.getTraceId()
            );
            return new MarginExecutablePlan(true, executionSizingPlan, marginPlan, null, null, null, null);
        }
        // Readiness is requested for the coin this side would borrow, using the normalized
        // quantity and the entry price of the intended order.
        BorrowReadinessResult readiness = spotMarginBorrowManager.getBorrowReadiness(
                borrowCoin(riskDecision.getSignalType()),
                riskDecision.getTraceId(),
                config.getSymbol(),
                riskDecision.getSignalType(),
                executionSizingPlan.getNormalizedQty(),
                riskDecision.getEntryPrice()
        );
        // A missing readiness result and a not-ready one both reject, keeping whatever readiness
        // came back so the caller can inspect it.
        if (readiness == null || !readiness.isReady()) {
            String rejected = readiness == null ? "spot margin readiness unavailable" : readiness.getReason();
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, null, null, rejected);
        }
        SpotBorrowCheckResult borrowCheck = readiness.getBorrowCheckResult();
        // The quantity is first clamped by quota and balance limits, then rounded to the
        // instrument's quantity rules; only a positive result goes forward.
        BigDecimal clampedQty = clampMarginExecutableQty(riskDecision, accountSnapshot, executionSizingPlan, readiness, borrowCheck, rules);
        BigDecimal roundedQty = ExchangePrecisionPolicy.roundOrderQty(clampedQty, rules);
        if (roundedQty.compareTo(BigDecimal.ZERO) <= 0) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null,
                    "spot margin executable quantity is zero after quota and balance constraints");
        }
        // The entry notional is the rounded quantity times the entry price, e.g. 0.5 at 100 gives
        // 50, and this is what is compared with the symbol minimum.
        BigDecimal normalizedEntryNotional = ExchangePrecisionPolicy.roundNotional(roundedQty.multiply(value(riskDecision.getEntryPrice())));
        BigDecimal symbolMinNotional = effectiveMinNotional(rules);
        // When no minimum notional is known, the check is skipped rather than rejecting.
        if (symbolMinNotional != null && normalizedEntryNotional.compareTo(symbolMinNotional) < 0) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null,
                    "BELOW_EXCHANGE_MIN_NOTIONAL: executable notional " + normalizedEntryNotional
                            + " is below minOrderAmt " + symbolMinNotional);
        }
        // A BUY spends free quote only. A SELL counts only free base toward what it already holds.
        BigDecimal availableBalance = riskDecision.getSignalType() == SignalType.BUY
                ? value(accountSnapshot.getQuoteFree())
                : value(accountSnapshot.getBaseFree());
        // A BUY borrows the notional shortfall, e.g. notional 150 with 100 quote free borrows 50,
        // floored at zero. A SELL borrows the missing base with safety margin and reserve.
        BigDecimal borrowQty = riskDecision.getSignalType() == SignalType.BUY
                ? normalizedEntryNotional.subtract(availableBalance).max(BigDecimal.ZERO)
                : shortBorrowAmount(roundedQty, availableBalance);
        BorrowRules borrowRules = readiness.getBorrowRules();
        // Without borrow rules, the borrow amount stays unrounded and uncapped. With them, it is
        // rounded, and it is clamped only when a positive maximum exists and is exceeded.
        if (borrowRules != null) {
            borrowQty = ExchangePrecisionPolicy.roundBorrowQty(borrowQty, borrowRules);
            BigDecimal maxBorrow = borrowRules.effectiveMaximumBorrow();
            if (maxBorrow.compareTo(BigDecimal.ZERO) > 0 && borrowQty.compareTo(maxBorrow) > 0) {
                borrowQty = ExchangePrecisionPolicy.clampBorrowQty(borrowQty, borrowRules);
            }
        }
        // First pass normalizes the open in base-coin units with the borrow amount attached; the
        // side-specific step below may replace this plan entirely.
        ExecutableOrderPlan orderPlan = ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                executionSizingPlan.getRawQty(),
                roundedQty,
                riskDecision.getEntryPrice(),
                rules,
                "baseCoin",
                borrowQty,
                borrowRules);
        // BUY orders are turned into a quote-coin market buy. SELL orders recompute their borrow
        // from the account snapshot and stay in base coin.
        orderPlan = riskDecision.getSignalType() == SignalType.BUY
                ? marketBuyQuoteCoinPlan(executionSizingPlan, orderPlan, accountSnapshot, rules, borrowRules)
                : shortSellBaseCoinPlan(executionSizingPlan, orderPlan, accountSnapshot, riskDecision.getEntryPrice(), rules, borrowRules);
        // A rejection from the side-specific plan is passed through with its own reason, and no
        // margin plan is built.
        if (!orderPlan.isExecutable()) {
            return new MarginExecutablePlan(false, executionSizingPlan, null, readiness, borrowCheck, null, orderPlan.getRejectionReason());
        }
        // Quantity, notional and borrow are re-read from the final order plan, because the
        // side-specific step may have changed all three.
        roundedQty = orderPlan.getNormalizedQty();
        normalizedEntryNotional = orderPlan.getExpectedNotional();
        borrowQty = orderPlan.getBorrowAmount();

        // The sizing plan is rebuilt from the final order plan so callers see the exact executable
        // figures. The readiness source version is preferred for symbolRulesVersion when present.
        ExecutionSizingPlan marginAdjustedPlan = executionSizingPlan.toBuilder()
                .rawQty(executionSizingPlan.getRawQty())
                .normalizedQty(orderPlan.getNormalizedQty())
                .finalNotional(orderPlan.getExpectedNotional())
                .minRequiredNotional(orderPlan.getEffectiveMinNotional())
                .effectiveMinQty(orderPlan.getEffectiveMinQty())
                .qtyStep(orderPlan.getQtyStep())
                .priceStep(orderPlan.getPriceStep())
                .borrowAmount(orderPlan.getBorrowAmount())
                .marketUnit(orderPlan.getMarketUnit())
                .dustClassification(orderPlan.getDustClassification())
                .dustAction(orderPlan.getDustAction())
                .rejectionReason(orderPlan.getRejectionReason())
                .executableOrderPlan(orderPlan)
                .symbolRulesVersion(readiness.getBorrowCheckSourceVersion() == null
                        ? executionSizingPlan.getSymbolRulesVersion()
                        : readiness.getBorrowCheckSourceVersion())
                .build();
        // For a quote-coin BUY, the sizing plan's base quantity is passed instead of the order
        // plan's quantity. The notional still comes from the final order plan.
        SpotMarginExecutionPlan marginPlan = borrowManager.planExecution(
                riskDecision.getSignalType(),
                riskDecision.getSignalType() == SignalType.BUY && "quoteCoin".equals(orderPlan.getMarketUnit())
                        ? executionSizingPlan.getNormalizedQty()
                        : roundedQty,
                normalizedEntryNotional,
                riskDecision.getEntryPrice(),
                accountSnapshot,
                beforePortfolio,
                riskDecision.getTraceId()
        );
        // The planned quantity and borrow are overwritten with the normalized values. The base
        // asset becomes the borrow coin only for a SELL that actually borrows, and borrow rules
        // are dropped when nothing is borrowed.
        if (marginPlan != null) {
            marginPlan = marginPlan.toBuilder()
                    .orderQty(roundedQty)
                    .borrowAmount(borrowQty)
                    .borrowCoin(riskDecision.getSignalType() == SignalType.SELL && borrowQty.compareTo(BigDecimal.ZERO) > 0
                            ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                            : marginPlan.getBorrowCoin())
                    .borrowRules(borrowQty.compareTo(BigDecimal.ZERO) > 0 ? borrowRules : null)
                    .build();
        }
        // Success carries the margin-adjusted sizing plan; the contract is left null here.
        return new MarginExecutablePlan(true, marginAdjustedPlan, marginPlan, readiness, borrowCheck, null, null);
    }

    /**
     * Caps an open order that borrows: BUY orders to the quote capacity, SELL orders to the
     * borrowed base amount.
     */
    private ExecutableOrderPlan capOpenOrderToBorrowedBalance(SignalType signalType,
                                                              BigDecimal rawOrderQty,
                                                              ExecutableOrderPlan executableOrderPlan,
                                                              AccountSnapshot accountSnapshot,
                                                              BigDecimal entryPrice,
                                                              ExchangeInstrumentRules rules,
                                                              BorrowRules borrowRules) {
        // Orders that borrow nothing are returned untouched, so capping only ever applies to
        // borrowed opens.
        if (executableOrderPlan == null || value(executableOrderPlan.getBorrowAmount()).compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        if (signalType == SignalType.BUY) {
            return capBuyOpenOrderToQuoteCapacity(rawOrderQty, executableOrderPlan, accountSnapshot, entryPrice, rules, borrowRules);
        }
        return capSellOpenOrderToBaseCapacity(rawOrderQty, executableOrderPlan, accountSnapshot, entryPrice, rules, borrowRules);
    }

    private ExecutableOrderPlan marketBuyQuoteCoinPlan(ExecutionSizingPlan executionSizingPlan,
                                                       ExecutableOrderPlan executableOrderPlan,
                                                       AccountSnapshot accountSnapshot,
                                                       ExchangeInstrumentRules rules,
                                                       BorrowRules borrowRules) {
        // Spendable quote is free quote plus the borrowed quote, scaled to 8 decimals.
        BigDecimal borrowAmount = value(executableOrderPlan.getBorrowAmount());
        BigDecimal quoteCapacity = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree())
                .add(borrowAmount)
                .setScale(8, RoundingMode.HALF_UP);
        // The reserve is the configured minimum or the fixed buffer, whichever is larger. For
        // example, with a reserve of 2, 100 free and 50 borrowed, the safe capacity is 148.
        BigDecimal quoteReserve = BigDecimal.valueOf(config.getSpotMarginMinQuoteReserve())
                .max(SPOT_MARGIN_OPEN_QUOTE_BUFFER)
                .setScale(8, RoundingMode.HALF_UP);
        BigDecimal safeQuoteCapacity = quoteCapacity.subtract(quoteReserve).max(BigDecimal.ZERO);
        // The risk-approved notional from the sizing plan is preferred; when it is absent or
        // non-positive, the order plan's expected notional is used.
        BigDecimal riskApprovedNotional = value(executionSizingPlan == null ? null : executionSizingPlan.getFinalNotional());
        if (riskApprovedNotional.compareTo(BigDecimal.ZERO) <= 0) {
            riskApprovedNotional = value(executableOrderPlan.getExpectedNotional());
        }
        BigDecimal safetyPct = BigDecimal.valueOf(config.getSpotMarginMarketBuyQuoteSafetyPct());
        // A safety fraction outside (0, 1] falls back to 0.98, so the spend can never exceed the
        // capped amount.
        if (safetyPct.compareTo(BigDecimal.ZERO) <= 0 || safetyPct.compareTo(BigDecimal.ONE) > 0) {
            safetyPct = new BigDecimal("0.98");
        }
        // Spend is the smaller of approved notional and safe capacity, times the safety fraction,
        // truncated. For example, min(200, 148) × 0.98 = 145.04.
        BigDecimal quoteToSpend = riskApprovedNotional.min(safeQuoteCapacity)
                .multiply(safetyPct)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal rawQuoteQty = quoteToSpend;
        // The truncated spend is normalized downward to the symbol's quote rules, and the
        // pre-normalization figure is kept for the log.
        quoteToSpend = QuantityNormalizer.normalizeQuoteDown(config.getSymbol(), quoteToSpend, rules);
        BigDecimal symbolMinNotional = effectiveMinNotional(rules);
        // A zero spend, or one below the minimum notional, yields a plan with zero quantity and
        // quote and a rejection reason, still marked as quoteCoin.
        if (quoteToSpend.compareTo(BigDecimal.ZERO) <= 0
                || (symbolMinNotional != null && quoteToSpend.compareTo(symbolMinNotional) < 0)) {
            return executableOrderPlan.toBuilder()
                    .normalizedQty(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .quantity(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .quoteAmount(BigDecimal.ZERO.setScale(8, RoundingMode.DOWN))
                    .marketUnit("quoteCoin")
                    .rejectionReason("BELOW_EXCHANGE_MIN_NOTIONAL: quoteCoin spend " + quoteToSpend
                            + " is below minOrderAmt " + symbolMinNotional)
                    .build();
        }

        // Logs the raw and normalized quote spend so the downward rounding can be traced per
        // order.
        logger.infoEvent("spot_executor", "QUOTE_QTY_NORMALIZED", null, Map.of(
                "symbol", config.getSymbol(),
                "rawQty", rawQuoteQty,
                "normalizedQty", quoteToSpend,
                "unit", "QUOTE",
                "asset", SymbolResolver.resolve(config.getSymbol()).getQuoteAsset(),
                "roundingMode", "DOWN",
                "minRuleType", "MIN_NOTIONAL"
        ));
        // The final plan is expressed as a quote amount with the borrow attached, and it records
        // the quote asset as the borrowed asset.
        return ExchangePrecisionPolicy.normalizeMarketBuyQuoteAmount(
                        config.getSymbol(),
                        executionSizingPlan == null ? executableOrderPlan.getRawQty() : executionSizingPlan.getRawQty(),
                        executableOrderPlan.getNormalizedQty(),
                        quoteToSpend,
                        BigDecimal.ZERO,
                        rules,
                        borrowAmount,
                        borrowRules
                ).toBuilder()
                .borrowedAsset(SymbolResolver.resolve(config.getSymbol()).getQuoteAsset())
                .build();
    }

    private ExecutableOrderPlan shortSellBaseCoinPlan(ExecutionSizingPlan executionSizingPlan,
                                                      ExecutableOrderPlan executableOrderPlan,
                                                      AccountSnapshot accountSnapshot,
                                                      BigDecimal entryPrice,
                                                      ExchangeInstrumentRules rules,
                                                      BorrowRules borrowRules) {
        BigDecimal sellQty = value(executableOrderPlan.getNormalizedQty());
        // Only free base is counted as held, matching the available-balance rule used when the
        // borrow is first computed.
        BigDecimal baseAvailable = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree());
        // The borrow is recomputed from the normalized sell quantity, then rounded and clamped
        // under the same conditions as in buildMarginExecutablePlan.
        BigDecimal borrowAmount = shortBorrowAmount(sellQty, baseAvailable);
        if (borrowRules != null) {
            borrowAmount = ExchangePrecisionPolicy.roundBorrowQty(borrowAmount, borrowRules);
            BigDecimal maxBorrow = borrowRules.effectiveMaximumBorrow();
            if (maxBorrow.compareTo(BigDecimal.ZERO) > 0 && borrowAmount.compareTo(maxBorrow) > 0) {
                borrowAmount = ExchangePrecisionPolicy.clampBorrowQty(borrowAmount, borrowRules);
            }
        }
        // Without a sizing plan, the sell quantity also serves as the raw quantity.
        ExecutableOrderPlan preparedPlan = ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                executionSizingPlan == null ? sellQty : executionSizingPlan.getRawQty(),
                sellQty,
                entryPrice,
                rules,
                "baseCoin",
                borrowAmount,
                borrowRules);
        // The order quantity is set to the normalized quantity. The base asset is named as
        // borrowed only when the borrow is positive.
        return preparedPlan.toBuilder()
                .quantity(preparedPlan.getNormalizedQty())
                .borrowedAsset(borrowAmount.compareTo(BigDecimal.ZERO) > 0
                        ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                        : null)
                .build();
    }

    /**
     * Base amount to borrow for a short sell: the missing base times the borrow safety factor,
     * plus the minimum base reserve.
     */
    private BigDecimal shortBorrowAmount(BigDecimal sellQty, BigDecimal baseAvailable) {
        // The missing base is never negative, so a fully covered sell borrows exactly zero.
        BigDecimal missingBase = value(sellQty).subtract(value(baseAvailable)).max(BigDecimal.ZERO);
        if (missingBase.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal borrowSafetyPct = BigDecimal.valueOf(config.getSpotMarginShortBaseBorrowSafetyPct());
        // Only a factor below 1 is replaced with 1.01. Larger configured factors are kept, so the
        // borrow is always at least the shortfall.
        if (borrowSafetyPct.compareTo(BigDecimal.ONE) < 0) {
            borrowSafetyPct = new BigDecimal("1.01");
        }
        // A negative reserve is treated as zero. For example, a shortfall of 0.5, factor 1.01 and
        // reserve 0.001 borrows 0.506.
        BigDecimal minBaseReserve = BigDecimal.valueOf(config.getSpotMarginShortMinBaseReserve())
                .max(BigDecimal.ZERO);
        // Rounding up at 8 decimals keeps the borrow from falling below the computed need.
        return missingBase.multiply(borrowSafetyPct)
                .add(minBaseReserve)
                .setScale(8, RoundingMode.UP);
    }

    private ExecutableOrderPlan capBuyOpenOrderToQuoteCapacity(BigDecimal rawOrderQty,
                                                               ExecutableOrderPlan executableOrderPlan,
                                                               AccountSnapshot accountSnapshot,
                                                               BigDecimal entryPrice,
                                                               ExchangeInstrumentRules rules,
                                                               BorrowRules borrowRules) {
        // A non-positive entry price leaves the plan unchanged, since it would make the division
        // below impossible.
        BigDecimal safeEntryPrice = value(entryPrice);
        if (safeEntryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal borrowAmount = value(executableOrderPlan.getBorrowAmount());
        // Buy capacity is free quote plus borrowed quote, less the fixed buffer, floored at zero.
        BigDecimal acceptedBuyCapacity = quoteFree.add(borrowAmount).setScale(8, RoundingMode.HALF_UP);
        BigDecimal safeNotional = acceptedBuyCapacity.subtract(SPOT_MARGIN_OPEN_QUOTE_BUFFER)
                .max(BigDecimal.ZERO)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal currentNotional = value(executableOrderPlan.getExpectedNotional());
        // Orders already within capacity keep their existing plan.
        if (currentNotional.compareTo(safeNotional) <= 0) {
            return executableOrderPlan;
        }
        // The quantity is cut to capacity over price, truncated. For example, 150 capacity minus
        // the buffer of 1 at price 100 gives 1.49, before instrument rounding.
        BigDecimal adjustedQty = safeNotional.divide(safeEntryPrice, 8, RoundingMode.DOWN);
        adjustedQty = ExchangePrecisionPolicy.roundOrderQty(adjustedQty, rules);
        // The capped quantity is re-normalized with the original raw quantity and the unchanged
        // borrow amount.
        return ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                rawOrderQty,
                adjustedQty,
                safeEntryPrice,
                rules,
                "baseCoin",
                executableOrderPlan.getBorrowAmount(),
                borrowRules);
    }

    private ExecutableOrderPlan capSellOpenOrderToBaseCapacity(BigDecimal rawOrderQty,
                                                               ExecutableOrderPlan executableOrderPlan,
                                                               AccountSnapshot accountSnapshot,
                                                               BigDecimal entryPrice,
                                                               ExchangeInstrumentRules rules,
                                                               BorrowRules borrowRules) {
        BigDecimal safeEntryPrice = value(entryPrice);
        if (safeEntryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return executableOrderPlan;
        }
        // The quote buffer is converted to base at the entry price and rounded up. For example, 1
        // at price 200 is 0.005 base.
        BigDecimal baseBufferFromQuoteReserve = SPOT_MARGIN_OPEN_QUOTE_BUFFER.divide(safeEntryPrice, 8, RoundingMode.UP);
        // A sell is capped at the borrowed base minus that buffer, e.g. 0.5 − 0.005 = 0.495. Base
        // already held is not counted toward this cap.
        BigDecimal exposureCap = value(executableOrderPlan.getBorrowAmount()).subtract(baseBufferFromQuoteReserve)
                .max(BigDecimal.ZERO)
                .setScale(8, RoundingMode.DOWN);
        BigDecimal currentQty = value(executableOrderPlan.getNormalizedQty());
        // Quantities within the cap are left as planned; larger ones are rounded down to the cap
        // and re-normalized with the same borrow.
        if (currentQty.compareTo(exposureCap) <= 0) {
            return executableOrderPlan;
        }
        BigDecimal adjustedQty = ExchangePrecisionPolicy.roundOrderQty(exposureCap, rules);
        return ExchangePrecisionPolicy.normalizeOpenQty(
                config.getSymbol(),
                rawOrderQty,
                adjustedQty,
                entryPrice,
                rules,
                "baseCoin",
                executableOrderPlan.getBorrowAmount(),
                borrowRules);
    }

    /*
     * Sizes and describes spot margin orders from a risk decision, using the live account and exposure
     * snapshots and exchange instrument rules. A reduce or close request is capped by live exposure; a
     * buy-side full close (short cover) is then scaled up to cover base debt and capped by the free
     * quote budget. The result is normalized to exchange precision into an execution sizing plan and a
     * margin plan, and those two are the inputs buildMarginContract turns into an intent, order role,
     * borrow and repay contract. Opening orders are clamped separately against balances, borrow limits
     * and order limits. Every step reads the symbol and cover buffer from config, and events are
     * logged under the decision's trace id.
     */
    private MarginExecutablePlan buildMarginReduceClosePlan(RiskDecision riskDecision,
                                                            AccountSnapshot accountSnapshot,
                                                            SpotPortfolioSnapshot beforePortfolio,
                                                            ExecutionSizingPlan basePlan,
                                                            ExchangeInstrumentRules rules,
                                                            String actionType) {
        // Without a live exposure snapshot there is no upper bound for the close, so the plan is
        // rejected and the caller keeps the base sizing plan.
        if (beforePortfolio == null || beforePortfolio.getExposure() == null) {
            return new MarginExecutablePlan(false, basePlan, null, null, null, null, "spot margin reduce/close requires live exposure snapshot");
        }
        // Taking the absolute net base makes long and short exposure the same positive size; the
        // direction comes only from the signal side.
        BigDecimal exposureQty = beforePortfolio.getExposure().netBase().abs().setScale(8, RoundingMode.HALF_UP);
        BigDecimal requestedQty = value(basePlan == null ? null : basePlan.getNormalizedQty());
        // A missing or non-positive normalized quantity falls back to the decision's position
        // size.
        if (requestedQty.compareTo(BigDecimal.ZERO) <= 0) {
            requestedQty = value(riskDecision.getPositionSize());
        }
        boolean forceFullClose = isFullCloseRequested(riskDecision, actionType);
        if (forceFullClose) {
            requestedQty = exposureQty;
        }
        // Closing never exceeds exposure; for example, a request of 0.5 against exposure 0.3
        // becomes 0.30000000, rounded down at 8 places.
        BigDecimal closeQty = requestedQty.min(exposureQty).setScale(8, RoundingMode.DOWN);
        // A request that reaches the exposure counts as a full close even when no close action was
        // requested, as in the 0.5 versus 0.3 case.
        boolean fullClose = forceFullClose || closeQty.compareTo(exposureQty) >= 0;
        // Only buy-side full closes get the buffered, rounded-up quantity; sell-side closes keep
        // the exposure-capped size.
        if (fullClose && riskDecision.getSignalType() == SignalType.BUY) {
            // 平空：按 base 负债（含利息）加缓冲向上归一，再用可用 quote 预算封顶。
            closeQty = feeBufferedShortCoverQty(exposureQty, accountSnapshot, rules);
            // Quote capacity is free quote times 0.995 divided by the entry price floored at one;
            // for example, 1000 free quote at price 50 gives 19.9 base.
            BigDecimal quoteCapacity = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree())
                    .multiply(new BigDecimal("0.995"))
                    .divide(value(riskDecision.getEntryPrice()).max(BigDecimal.ONE), 8, RoundingMode.DOWN);
            if (quoteCapacity.compareTo(closeQty) < 0) {
                BigDecimal executableCoverQty = EmergencyCloseQuantityPolicy.partialMaxCoverQty(
                        config.getSymbol(),
                        closeQty,
                        riskDecision.getEntryPrice(),
                        accountSnapshot == null ? BigDecimal.ZERO : accountSnapshot.getQuoteFree(),
                        rules
                );
                // The partial quantity is used only when it is positive and strictly smaller than
                // the buffered size; otherwise the buffered size goes on to precision
                // normalization unchanged.
                if (executableCoverQty.compareTo(BigDecimal.ZERO) > 0 && executableCoverQty.compareTo(closeQty) < 0) {
                    logger.warnEvent("spot_executor", "COVER_QTY_CAPPED_BY_EXECUTABLE_QUOTE", riskDecision.getTraceId(), Map.of(
                            "symbol", config.getSymbol(),
                            "rawQty", closeQty,
                            "normalizedQty", executableCoverQty,
                            "quoteFree", value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree()),
                            "referencePrice", value(riskDecision.getEntryPrice())
                    ));
                    closeQty = executableCoverQty;
                }
            }
            // This is logged for every buy-side full close, even when capped; rawQty here is the
            // unbuffered exposure.
            logger.infoEvent("spot_executor", "COVER_QTY_NORMALIZED_UP", riskDecision.getTraceId(), Map.of(
                    "symbol", config.getSymbol(),
                    "rawQty", exposureQty,
                    "normalizedQty", closeQty,
                    "unit", "BASE",
                    "asset", SymbolResolver.resolve(config.getSymbol()).getBaseAsset(),
                    "roundingMode", "UP",
                    "bufferPct", BigDecimal.valueOf(config.getCloseShortCoverBufferPct())
            ));
        }
        // The second quantity passed is the larger of closeQty and exposureQty, which for a
        // buffered cover is the cover size itself.
        ExecutableOrderPlan orderPlan = ExchangePrecisionPolicy.normalizeCloseQty(
                config.getSymbol(),
                closeQty,
                closeQty.max(exposureQty),
                riskDecision.getEntryPrice(),
                rules,
                fullClose
        );
        // A rejected close keeps the policy's own reason, so callers see why precision rules
        // refused it.
        if (orderPlan == null || !orderPlan.isExecutable()) {
            String reason = orderPlan == null ? "close order plan unavailable" : orderPlan.getRejectionReason();
            return new MarginExecutablePlan(false, basePlan, null, null, null, null, reason);
        }
        // The plan label is the quantity step as a plain string, such as 0.001, or a fixed label
        // when no rules are present.
        ExecutionSizingPlan executionPlan = ExecutionSizingPlan.fromExecutableOrderPlan(
                orderPlan,
                rules == null ? "margin_reduce_close" : value(rules.getQtyStep()).stripTrailingZeros().toPlainString()
        );
        // Reducing or closing never borrows, so the borrow amount is zero with no coin. Selling
        // repays quote and buying repays base.
        SpotMarginExecutionPlan marginPlan = SpotMarginExecutionPlan.builder()
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType())
                .borrowCoin(null)
                .borrowAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .borrowRules(null)
                .orderQty(orderPlan.getNormalizedQty())
                .referencePrice(riskDecision.getEntryPrice())
                .repaymentIntent(riskDecision.getSignalType() == SignalType.SELL
                        ? SpotMarginRepaymentIntent.REPAY_QUOTE_AFTER_SELL
                        : SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY)
                .build();
        // When no cover buffer was applied, the logged buffer is one.
        logger.infoEvent("spot_executor", "margin_reduce_close_plan", riskDecision.getTraceId(), Map.of(
                "actionType", actionType,
                "side", riskDecision.getSignalType(),
                "exposureQty", exposureQty,
                "requestedQty", requestedQty,
                "closeQty", orderPlan.getNormalizedQty(),
                "closeShortCoverBufferPct", fullClose && riskDecision.getSignalType() == SignalType.BUY ? BigDecimal.valueOf(config.getCloseShortCoverBufferPct()) : BigDecimal.ONE,
                "repaymentIntent", marginPlan.getRepaymentIntent(),
                "borrowAmount", marginPlan.getBorrowAmount()
        ));
        // Readiness, borrow check and contract stay null here; a contract can be attached later
        // through withContract.
        return new MarginExecutablePlan(true, executionPlan, marginPlan, null, null, null, null);
    }

    /**
     * Derives the margin contract from the side and action: the intent and role decide which asset
     * is borrowed, which is repaid, and which minimum rule applies.
     */
    private MarginExecutionContract buildMarginContract(RiskDecision riskDecision,
                                                        String actionType,
                                                        ExecutionSizingPlan executionPlan,
                                                        SpotMarginExecutionPlan marginPlan,
                                                        AccountSnapshot accountSnapshot) {
        SymbolSpec symbolSpec = SymbolResolver.resolve(config.getSymbol());
        boolean reduceOrClose = isReduceOrCloseAction(actionType, riskDecision);
        // The audit's detectedAction overrides actionType, but it only decides between REDUCE and
        // COVER for buy-side closes.
        String auditedAction = riskDecision == null || riskDecision.getRiskAudit() == null
                ? actionType
                : String.valueOf(riskDecision.getRiskAudit().getOrDefault("detectedAction", actionType));
        MarginIntent intent;
        OrderRole role;
        // A non-BUY side on an opening action, including a null side, falls into the OPEN_SHORT
        // branch.
        SignalType side = riskDecision.getSignalType();
        if (reduceOrClose && side == SignalType.BUY) {
            intent = MarginIntent.CLOSE_SHORT;
            role = "REDUCE".equalsIgnoreCase(auditedAction) ? OrderRole.REDUCE : OrderRole.COVER;
        } else if (reduceOrClose && side == SignalType.SELL) {
            intent = MarginIntent.CLOSE_LONG;
            role = OrderRole.REDUCE;
        } else if (side == SignalType.BUY) {
            intent = MarginIntent.OPEN_LONG;
            role = OrderRole.ENTRY;
        } else {
            intent = MarginIntent.OPEN_SHORT;
            role = OrderRole.ENTRY;
        }
        // Without a unit from the sizing plan, opening buys are quote-denominated and everything
        // else is base-denominated.
        String marketUnit = executionPlan != null && executionPlan.getMarketUnit() != null
                ? executionPlan.getMarketUnit()
                : (side == SignalType.BUY && !reduceOrClose ? "quoteCoin" : "baseCoin");
        QuantityUnit orderUnit = "quoteCoin".equalsIgnoreCase(marketUnit) ? QuantityUnit.QUOTE : QuantityUnit.BASE;
        String orderAsset = orderUnit == QuantityUnit.QUOTE ? symbolSpec.getQuoteAsset() : symbolSpec.getBaseAsset();
        // The margin plan's order quantity wins; the sizing plan's normalized quantity is used
        // only when that is not positive.
        BigDecimal orderAmount = value(marginPlan == null ? null : marginPlan.getOrderQty());
        if (orderAmount.compareTo(BigDecimal.ZERO) <= 0) {
            orderAmount = value(executionPlan == null ? null : executionPlan.getNormalizedQty());
        }
        BigDecimal borrowAmount = value(marginPlan == null ? null : marginPlan.getBorrowAmount());
        String borrowAsset = marginPlan == null ? null : marginPlan.getBorrowCoin();
        // An opening long names the quote asset for borrowing, but its amount comes only from the
        // margin plan, so it may stay zero and borrowRequired false.
        if (intent == MarginIntent.OPEN_LONG) {
            borrowAsset = symbolSpec.getQuoteAsset();
        } else if (intent == MarginIntent.OPEN_SHORT) {
            borrowAsset = symbolSpec.getBaseAsset();
            // Only free base counts as held here; for example, 0.5 free and 0.3 locked give 0.5, so
            // a 2.0 short order needs borrowing.
            BigDecimal baseFree = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree());
            // A positive borrow amount already set on the margin plan is kept rather than
            // recomputed.
            if (orderAmount.compareTo(baseFree) > 0 && borrowAmount.compareTo(BigDecimal.ZERO) <= 0) {
                borrowAmount = shortBorrowAmount(orderAmount, baseFree);
            }
        }
        // Only a borrow asset equal to the quote asset is quote-denominated; with no borrow asset
        // the amount is tagged with the order asset.
        QuantityUnit borrowUnit = borrowAsset != null && borrowAsset.equalsIgnoreCase(symbolSpec.getQuoteAsset())
                ? QuantityUnit.QUOTE
                : QuantityUnit.BASE;
        // Only closing intents repay: a long close repays quote and a short close repays base.
        String repayAsset = switch (intent) {
            case CLOSE_LONG -> symbolSpec.getQuoteAsset();
            case CLOSE_SHORT -> symbolSpec.getBaseAsset();
            default -> null;
        };
        // Short closes repay by the exchange-reported repayable amount, other closes allow partial
        // repayment, and opening longs check only minimum notional.
        return MarginExecutionContract.builder()
                .traceId(riskDecision.getTraceId())
                .symbol(config.getSymbol())
                .baseCoin(symbolSpec.getBaseAsset())
                .quoteCoin(symbolSpec.getQuoteAsset())
                .side(side)
                .intent(intent)
                .orderRole(role)
                .orderQty(Quantity.of(orderAmount, orderUnit, orderAsset))
                .marketUnit(marketUnit)
                .borrowRequired(borrowAmount.compareTo(BigDecimal.ZERO) > 0)
                .borrowAsset(borrowAsset)
                .borrowAmount(Quantity.of(borrowAmount, borrowUnit, borrowAsset == null ? orderAsset : borrowAsset))
                .repayRequired(repayAsset != null)
                .repayAsset(repayAsset)
                .repayAmountPolicy(intent == MarginIntent.CLOSE_SHORT
                        ? RepayAmountPolicy.BYBIT_REPAYABLE_AMOUNT
                        : (repayAsset == null ? RepayAmountPolicy.NONE : RepayAmountPolicy.PARTIAL_ALLOWED))
                .minRuleType(intent == MarginIntent.OPEN_LONG
                        ? MinRuleType.MIN_NOTIONAL
                        : MinRuleType.MIN_BASE_QTY_AND_MIN_NOTIONAL)
                .closePlan(reduceOrClose ? actionType : null)
                .stopLoss(riskDecision.getAdjustedStopLoss())
                .takeProfit(riskDecision.getAdjustedTakeProfit())
                .sourceRiskDecisionId(riskDecision.getTraceId())
                .build();
    }

    /**
     * Detects a full close from actionType first, then from the audit map, case-insensitively;
     * missing audit keys become the string "null" and never match.
     */
    private boolean isFullCloseRequested(RiskDecision riskDecision, String actionType) {
        if ("CLOSE".equalsIgnoreCase(actionType) || "CLOSE_FULL".equalsIgnoreCase(actionType)) {
            return true;
        }
        if (riskDecision != null && riskDecision.getRiskAudit() != null) {
            Object detectedAction = riskDecision.getRiskAudit().get("detectedAction");
            Object positionActionType = riskDecision.getRiskAudit().get("positionActionType");
            return "CLOSE".equalsIgnoreCase(String.valueOf(detectedAction))
                    || "CLOSE_FULL".equalsIgnoreCase(String.valueOf(detectedAction))
                    || "CLOSE_FULL".equalsIgnoreCase(String.valueOf(positionActionType));
        }
        return false;
    }

    /**
     * Scales the cover quantity so it reaches base debt. For example, borrowed 0.3 plus interest
     * 0.00012 against a close of 0.3 gives a target of 0.30012; times a buffer of 1.003 that is
     * 0.30102036, then normalized up.
     */
    private BigDecimal feeBufferedShortCoverQty(BigDecimal closeQty, AccountSnapshot accountSnapshot, ExchangeInstrumentRules rules) {
        BigDecimal baseDebt = value(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
                .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
        // The debt only raises the target; when there is no positive debt, the close quantity
        // alone is used.
        BigDecimal target = baseDebt.compareTo(BigDecimal.ZERO) > 0 ? baseDebt.max(value(closeQty)) : value(closeQty);
        // 用缓冲乘数放大买回数量，使其覆盖 base 负债。
        BigDecimal coverBufferPct = BigDecimal.valueOf(config.getCloseShortCoverBufferPct());
        // 缓冲系数小于 1 时回退到 1.003。
        if (coverBufferPct.compareTo(BigDecimal.ONE) < 0) {
            coverBufferPct = new BigDecimal("1.003");
        }
        BigDecimal gross = target.multiply(coverBufferPct);
        return QuantityNormalizer.normalizeBaseUp(config.getSymbol(), gross, rules);
    }

    /**
     * Rounds up to whole quantity steps; for example, 0.1234 with step 0.01 gives 13 steps, so
     * 0.13000000. Without a positive step it only rounds up at 8 places.
     */
    private BigDecimal ceilOrderQty(BigDecimal quantity, ExchangeInstrumentRules rules) {
        BigDecimal qty = value(quantity);
        BigDecimal step = value(rules == null ? null : rules.getQtyStep());
        if (step.compareTo(BigDecimal.ZERO) <= 0) {
            return qty.setScale(8, RoundingMode.UP);
        }
        BigDecimal steps = qty.divide(step, 0, RoundingMode.UP);
        return steps.multiply(step).setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Caps an opening quantity by every available limit. The account snapshot and sizing plan must
     * be non-null, because both are dereferenced without checks.
     */
    private BigDecimal clampMarginExecutableQty(RiskDecision riskDecision,
                                                AccountSnapshot accountSnapshot,
                                                ExecutionSizingPlan executionSizingPlan,
                                                BorrowReadinessResult readiness,
                                                SpotBorrowCheckResult borrowCheck,
                                                ExchangeInstrumentRules rules) {
        BigDecimal executableQty = value(executionSizingPlan.getNormalizedQty());
        BigDecimal entryPrice = value(riskDecision.getEntryPrice());
        if (riskDecision.getSignalType() == SignalType.BUY) {
            BigDecimal quoteFree = value(accountSnapshot.getQuoteFree());
            BigDecimal borrowCap = value(readiness == null ? null : readiness.getMaxBorrowable());
            BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
            BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
            // Buy capacity is free quote plus borrowable quote divided by the entry price; for
            // example, (100 + 50) / 30 gives 5.00000000.
            BigDecimal availableBalanceConstrainedSize = entryPrice.compareTo(BigDecimal.ZERO) > 0
                    ? quoteFree.add(borrowCap).divide(entryPrice, 8, RoundingMode.DOWN)
                    : BigDecimal.ZERO;
            // A non-positive exchange limit is read as no limit and skipped, not as a cap of zero.
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeQty);
            }
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && entryPrice.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeAmount.divide(entryPrice, 8, RoundingMode.DOWN));
            }
            if (availableBalanceConstrainedSize.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(availableBalanceConstrainedSize);
            }
        } else if (riskDecision.getSignalType() == SignalType.SELL) {
            BigDecimal baseAvailable = value(accountSnapshot.getBaseFree());
            BigDecimal borrowCap = value(readiness == null ? null : readiness.getMaxBorrowable());
            BigDecimal maxTradeQty = value(borrowCheck == null ? null : borrowCheck.getMaxTradeQty());
            BigDecimal maxTradeAmount = value(borrowCheck == null ? null : borrowCheck.getMaxTradeAmount());
            // The sell cap of held base plus borrowable base is always applied, so with neither
            // available the quantity becomes zero.
            executableQty = executableQty.min(baseAvailable.add(borrowCap));
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeQty);
            }
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && entryPrice.compareTo(BigDecimal.ZERO) > 0) {
                executableQty = executableQty.min(maxTradeAmount.divide(entryPrice, 8, RoundingMode.DOWN));
            }
        }
        // The instrument's maximum order quantity applies to both sides, and also to other signal
        // types, which skip the side-specific caps.
        if (rules != null && value(rules.getMaxOrderQty()).compareTo(BigDecimal.ZERO) > 0) {
            executableQty = executableQty.min(rules.getMaxOrderQty());
        }
        // Any negative intermediate is floored at zero and the result rounded down, so the clamp
        // never rounds a quantity above a limit.
        return executableQty.max(BigDecimal.ZERO).setScale(8, RoundingMode.DOWN);
    }

    /*
     * Guards and records spot margin orders. preflightMarginExecution checks a margin execution
     * contract against borrow readiness and the exchange's trade caps. It either hands back the
     * caller's precheck unchanged or a rejected OrderPrecheckResult that rejectPrecheck builds and
     * logs. When an order comes back UNKNOWN, reconcileUnknownOrder queries it again a bounded number
     * of times and merges the known ids into the confirmed response. Helpers enrich a RiskDecision's
     * audit map by building a copy through toBuilder. Finished orders and audit events go to the
     * execution history store with the position manager's current position attached.
     */
    /*
     * Spot execution layer built on Bybit spot account/order APIs.
     */
    /**
     * Runs checks in a fixed order and stops at the first failure: null contract, contract
     * validation issues, entry readiness, zero base borrow on SELL entries, then base quantity and
     * quote amount against exchange caps. Non-entry contracts skip every borrow check and only
     * need a valid contract. On success it logs the full sizing context and returns precheck
     * unchanged, so the caller keeps its original request and quantity.
     */
    private OrderPrecheckResult preflightMarginExecution(
            RiskDecision riskDecision,
            OrderPrecheckResult precheck,
            ExecutionSizingPlan executionSizingPlan,
            ExchangeInstrumentRules rules,
            BorrowReadinessResult borrowReadiness,
            SpotBorrowCheckResult borrowCheck,
            MarginExecutionContract contract
    ) {
        // Checked before validate() so a null contract cannot throw; with no contract, the
        // rejection reports the sizing plan's normalized quantity instead.
        if (contract == null) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    executionSizingPlan.getNormalizedQty(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "CONTRACT_INVALID: margin execution contract unavailable");
        }
        // validate() returns all issues found, joined with "; " so one rejection carries every
        // one; the order quantity may itself be null here, hence the zero fallback.
        List<String> contractIssues = contract.validate();
        if (!contractIssues.isEmpty()) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    contract.getOrderQty() == null ? BigDecimal.ZERO : contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "CONTRACT_INVALID: " + String.join("; ", contractIssues));
        }

        // Readiness is required only for entries; a null readiness counts as not ready and gets
        // its own reason string.
        boolean entryContract = contract.getOrderRole() == OrderRole.ENTRY;
        if (entryContract && (borrowReadiness == null || !borrowReadiness.isReady())) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    borrowReadiness == null ? "spot margin readiness unavailable" : borrowReadiness.getReason());
        }

        // A SELL entry maps to borrowing the base asset, so a reported maxTradeQty of zero or less
        // refuses the order outright. A null borrowCheck skips this check and the cap checks
        // below.
        if (entryContract && riskDecision.getSignalType() == SignalType.SELL && borrowCheck != null && value(borrowCheck.getMaxTradeQty()).compareTo(BigDecimal.ZERO) <= 0) {
            return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                    executionSizingPlan.getNormalizedQty(), executionSizingPlan.getFinalNotional(),
                    rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                    "NO_BASE_BORROW_AVAILABLE: exchange reports zero maxTradeQty for base borrow");
        }

        // Caps apply only when the exchange reports a positive limit, and only in the contract's
        // own unit: base quantities against maxTradeQty, quote amounts against maxTradeAmount.
        // Example: base qty 0.5 with maxTradeQty 0.3 is rejected; a BUY entry with maxTradeQty 0
        // applies no cap at all.
        if (entryContract && borrowCheck != null) {
            BigDecimal maxTradeQty = value(borrowCheck.getMaxTradeQty());
            if (maxTradeQty.compareTo(BigDecimal.ZERO) > 0 && contract.getOrderQty().isBase() && contract.getOrderQty().amount().compareTo(maxTradeQty) > 0) {
                return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                        contract.getOrderQty().amount(), executionSizingPlan.getFinalNotional(),
                        rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                        "spot borrow preflight qty exceeds exchange maxTradeQty; approvedQty=" + contract.getOrderQty().amount()
                                + " maxTradeQty=" + maxTradeQty);
            }
            BigDecimal maxTradeAmount = value(borrowCheck.getMaxTradeAmount());
            // For quote-sized orders the contract amount is the notional itself, so it is reported
            // as both the truncated quantity and the expected notional.
            if (maxTradeAmount.compareTo(BigDecimal.ZERO) > 0 && contract.getOrderQty().isQuote() && contract.getOrderQty().amount().compareTo(maxTradeAmount) > 0) {
                return rejectPrecheck(riskDecision.getTraceId(), "margin_preflight", precheck.request(),
                        contract.getOrderQty().amount(), contract.getOrderQty().amount(),
                        rules == null ? null : rules.getQtyStep(), effectiveMinQty(rules), effectiveMinNotional(rules),
                        "spot borrow preflight notional exceeds exchange maxTradeAmount; finalNotional=" + contract.getOrderQty().amount()
                                + " maxTradeAmount=" + maxTradeAmount);
            }
        }

        // LinkedHashMap keeps log fields in insertion order; borrowBeforeOrder is always logged as
        // false here.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("side", riskDecision.getSignalType());
        details.put("riskQty", value(riskDecision.getPositionSize()));
        details.put("orderQty", contract.getOrderQty().amount());
        details.put("orderQtyUnit", contract.getOrderQty().getUnit());
        details.put("orderQtyAsset", contract.getOrderQty().getAsset());
        details.put("borrowAmount", contract.getBorrowAmount() == null ? BigDecimal.ZERO : contract.getBorrowAmount().amount());
        details.put("borrowAmountUnit", contract.getBorrowAmount() == null ? null : contract.getBorrowAmount().getUnit());
        details.put("borrowAsset", contract.getBorrowAsset());
        details.put("finalNotional", value(executionSizingPlan.getFinalNotional()));
        details.put("minOrderAmt", value(executionSizingPlan.getMinRequiredNotional()));
        details.put("maxTradeQty", borrowCheck == null ? BigDecimal.ZERO : value(borrowCheck.getMaxTradeQty()));
        details.put("maxTradeAmount", borrowCheck == null ? BigDecimal.ZERO : value(borrowCheck.getMaxTradeAmount()));
        details.put("maxBorrowable", borrowReadiness == null ? BigDecimal.ZERO : value(borrowReadiness.getMaxBorrowable()));
        details.put("borrowCoin", borrowReadiness == null ? null : borrowReadiness.getCoin());
        details.put("marketUnit", executionSizingPlan.getMarketUnit());
        details.put("borrowBeforeOrder", false);
        logger.infoEvent("spot_executor", "order_preflight_passed", riskDecision.getTraceId(), details);
        return precheck;
    }

    /**
     * SELL maps to the symbol's base asset; every other side, NONE included, maps to the quote
     * asset. The symbol is resolved afresh on each call.
     */
    private String borrowCoin(SignalType side) {
        return side == SignalType.SELL
                ? SymbolResolver.resolve(config.getSymbol()).getBaseAsset()
                : SymbolResolver.resolve(config.getSymbol()).getQuoteAsset();
    }

    /**
     * Logs one execution_attempt event; every nested source may be null and then logs zero or null
     * instead of throwing. preflightPass is true only when the caller reports a pass and the
     * precheck exists and is executable.
     */
    private void logExecutionAttempt(
            RiskDecision riskDecision,
            ExecutionSizingPlan executionSizingPlan,
            OrderPrecheckResult precheck,
            SpotMarginExecutionPlan marginPlan,
            MarginExecutablePlan marginExecutablePlan,
            boolean preflightPassed
    ) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("traceId", riskDecision.getTraceId());
        details.put("riskQty", value(riskDecision.getPositionSize()));
        details.put("normalizedQty", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getNormalizedQty()));
        details.put("borrowAmount", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getBorrowAmount()));
        details.put("maxTradeQty", marginExecutablePlan == null || marginExecutablePlan.borrowCheck() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowCheck().getMaxTradeQty()));
        details.put("maxTradeAmount", marginExecutablePlan == null || marginExecutablePlan.borrowCheck() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowCheck().getMaxTradeAmount()));
        details.put("maxBorrowable", marginExecutablePlan == null || marginExecutablePlan.borrowReadiness() == null
                ? BigDecimal.ZERO
                : value(marginExecutablePlan.borrowReadiness().getMaxBorrowable()));
        details.put("finalNotional", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getFinalNotional()));
        details.put("minOrderAmt", executionSizingPlan == null ? BigDecimal.ZERO : value(executionSizingPlan.getMinRequiredNotional()));
        details.put("marketUnit", executionSizingPlan == null ? null : executionSizingPlan.getMarketUnit());
        details.put("executableOrderPlan", executionSizingPlan == null ? null : executionSizingPlan.getExecutableOrderPlan());
        details.put("preflightPass", preflightPassed && precheck != null && precheck.executable());
        details.put("borrowBeforeOrder", false);
        details.put("precheckReason", precheck == null ? null : precheck.rejectionReason());
        logger.infoEvent("spot_executor", "execution_attempt", riskDecision.getTraceId(), details);
    }

    /**
     * Logs the rejection and builds a non-executable result. Map.of rejects null keys and values,
     * so every value passed in raw (context, truncatedQty, expectedNotional, reason) must be
     * non-null; only side and qty fall back when request is null.
     */
    private OrderPrecheckResult rejectPrecheck(String traceId,
                                               String context,
                                               OrderRequest request,
                                               BigDecimal truncatedQty,
                                               BigDecimal expectedNotional,
                                               BigDecimal qtyStep,
                                               BigDecimal minQty,
                                               BigDecimal minNotional,
                                               String reason) {
        logger.warnEvent("spot_executor", "order_precheck_rejected", traceId, Map.of(
                "context", context,
                "side", request == null ? SignalType.NONE : request.getSide(),
                "qty", value(request == null ? null : request.getQuantity()),
                "truncatedQty", truncatedQty,
                "qtyStep", value(qtyStep),
                "minQty", value(minQty),
                "expectedNotional", expectedNotional,
                "minNotional", value(minNotional),
                "reason", reason
        ));
        return new OrderPrecheckResult(false, request, truncatedQty, expectedNotional, reason);
    }

    /**
     * Key is symbol-side-trace-price-size, for example SYM-BUY-abc-65000.1235-0.01000000 for entry
     * 65000.12345 and size 0.01. Fixed scales (4 for price, 8 for size, HALF_UP) give equal keys
     * for equal values whatever their BigDecimal scale. A null trace id becomes the literal
     * "trace".
     */
    private String buildDecisionKey(RiskDecision riskDecision) {
        return "%s-%s-%s-%s-%s".formatted(
                config.getSymbol(),
                riskDecision.getSignalType(),
                riskDecision.getTraceId() == null ? "trace" : riskDecision.getTraceId(),
                value(riskDecision.getEntryPrice()).setScale(4, RoundingMode.HALF_UP).toPlainString(),
                value(riskDecision.getPositionSize()).setScale(8, RoundingMode.HALF_UP).toPlainString()
        );
    }

    /**
     * Only UNKNOWN responses are reconciled; any other status, or null, passes straight through.
     * Queries run back to back with no delay, and the first non-UNKNOWN result wins. If every
     * attempt fails or stays UNKNOWN, the original UNKNOWN response is returned, so the caller
     * must treat the order as unconfirmed.
     */
    private OrderResponse reconcileUnknownOrder(RiskDecision riskDecision, OrderRequest request, OrderResponse response) {
        if (response == null || response.getStatus() != OrderStatus.UNKNOWN) {
            return response;
        }
        String orderId = response.getOrderId();
        // Prefers the response's client id and falls back to the request's only when the response
        // has none.
        String clientOrderId = response.getClientOrderId() == null && request != null ? request.getClientOrderId() : response.getClientOrderId();
        // Guarantees at least one query even when the configured retry count is zero or negative;
        // 0 gives 1 attempt, 3 gives 3.
        int attempts = Math.max(1, config.getExecutionRetryCount());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                Optional<OrderResponse> reconciled = spotOrderService.getOrder(orderId, clientOrderId);
                if (reconciled.isPresent() && reconciled.get().getStatus() != OrderStatus.UNKNOWN) {
                    logger.infoEvent("spot_executor", "unknown_order_reconciled", riskDecision.getTraceId(), Map.of(
                            "attempt", attempt,
                            "orderId", orderId == null ? "" : orderId,
                            "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                            "status", reconciled.get().getStatus()
                    ));
                    // Fills any id the query result lacks from what was already known, so the
                    // returned response keeps its identity.
                    return mergeOrderIdentity(response, reconciled.get(), clientOrderId);
                }
            } catch (IOException exception) {
                // A query IOException is logged and the loop moves on to the next attempt instead
                // of aborting reconciliation.
                logger.warnEvent("spot_executor", "unknown_order_query_failed", riskDecision.getTraceId(), Map.of(
                        "attempt", attempt,
                        "orderId", orderId == null ? "" : orderId,
                        "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                        "reason", String.valueOf(exception.getMessage())
                ));
            }
        }
        // Reached only after all attempts are used up; logged as pending confirmation, not as a
        // failure.
        logger.warnEvent("spot_executor", "unknown_order_pending_confirmation", riskDecision.getTraceId(), Map.of(
                "orderId", orderId == null ? "" : orderId,
                "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                "attempts", attempts
        ));
        return response;
    }

    /**
     * Adds the request's client order id only when the response has none, so an exchange-supplied
     * id is never overwritten; blank ids count as absent on both sides.
     */
    private OrderResponse attachRequestIdentity(OrderResponse response, OrderRequest request) {
        if (response == null || request == null || request.getClientOrderId() == null || request.getClientOrderId().isBlank()) {
            return response;
        }
        if (response.getClientOrderId() != null && !response.getClientOrderId().isBlank()) {
            return response;
        }
        return response.toBuilder().clientOrderId(request.getClientOrderId()).build();
    }

    /**
     * Copies the existing audit into a new map and adds detectedAction in upper case, but
     * putIfAbsent keeps any earlier value. A null decision or blank action returns the input
     * untouched.
     */
    private RiskDecision riskDecisionWithActionAudit(RiskDecision riskDecision, String actionType) {
        if (riskDecision == null || actionType == null || actionType.isBlank()) {
            return riskDecision;
        }
        Map<String, Object> audit = new LinkedHashMap<>();
        if (riskDecision.getRiskAudit() != null) {
            audit.putAll(riskDecision.getRiskAudit());
        }
        audit.putIfAbsent("detectedAction", actionType.toUpperCase());
        return riskDecision.toBuilder().riskAudit(audit).build();
    }

    /**
     * Adds margin liability fields to a copy of the audit, overwriting existing keys of the same
     * name; returns the input untouched if any argument is null.
     */
    private RiskDecision riskDecisionWithMarginContract(
            RiskDecision riskDecision,
            SpotMarginExecutionPlan marginPlan,
            MarginOperationRecord operation
    ) {
        if (riskDecision == null || marginPlan == null || operation == null) {
            return riskDecision;
        }
        Map<String, Object> audit = new LinkedHashMap<>();
        if (riskDecision.getRiskAudit() != null) {
            audit.putAll(riskDecision.getRiskAudit());
        }
        // The plan's borrow coin wins; the operation's liability asset is used only when it is
        // null or blank.
        String borrowedAsset = marginPlan.getBorrowCoin();
        if (borrowedAsset == null || borrowedAsset.isBlank()) {
            borrowedAsset = operation.getLiabilityAsset();
        }
        audit.put("borrowedAsset", borrowedAsset);
        audit.put("liabilityId", operation.getOperationId());
        audit.put("liabilityAmount", operation.getBorrowAmount());
        // Every margin-backed decision is tagged with the hard stop-loss close policy, whatever
        // the plan says.
        audit.put("closePlan", PositionClosePolicy.HARD_STOP_LOSS.name());
        return riskDecision.toBuilder().riskAudit(audit).build();
    }

    /**
     * Reconciled data wins; only a missing order id or client id is filled from the original
     * response or the fallback id.
     */
    private OrderResponse mergeOrderIdentity(OrderResponse original, OrderResponse reconciled, String fallbackClientOrderId) {
        return reconciled.toBuilder()
                .orderId(reconciled.getOrderId() == null ? original.getOrderId() : reconciled.getOrderId())
                .clientOrderId(reconciled.getClientOrderId() == null ? fallbackClientOrderId : reconciled.getClientOrderId())
                .build();
    }

    /**
     * Only CANCELED and REJECTED count as failed; null or UNKNOWN responses are not treated as
     * failures here.
     */
    private boolean isFailedOrder(OrderResponse response) {
        return response != null && (response.getStatus() == OrderStatus.CANCELED || response.getStatus() == OrderStatus.REJECTED);
    }

    /**
     * Writes a LOCAL record of a finished order, using the fill's average price when present and
     * the decision's entry price otherwise. The note appends before and after borrow balances and
     * the operation id, with zero or NONE when a snapshot or the operation is missing. The
     * decision's signal type must be non-null because name() is called on it directly.
     */
    private void appendSpotOrderRecord(
            RiskDecision riskDecision,
            ExecutionResult result,
            OrderResponse response,
            BigDecimal quantity,
            SpotPortfolioSnapshot beforePortfolio,
            AccountSnapshot afterAccountSnapshot,
            MarginOperationRecord operation,
            String event
    ) {
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(event)
                .source("LOCAL")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType().name())
                .price(response != null && response.getAveragePrice() != null ? response.getAveragePrice() : riskDecision.getEntryPrice())
                .qty(quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(result.getMessage()
                        + " beforeNetBase=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().netBase())
                        + " beforeBaseBorrowed=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getBaseBorrowed())
                        + " beforeQuoteBorrowed=" + (beforePortfolio == null ? BigDecimal.ZERO : beforePortfolio.getExposure().getQuoteBorrowed())
                        + " afterBaseBorrowed=" + value(afterAccountSnapshot == null ? null : afterAccountSnapshot.getBaseBorrowed())
                        + " afterQuoteBorrowed=" + value(afterAccountSnapshot == null ? null : afterAccountSnapshot.getQuoteBorrowed())
                        + " operationId=" + (operation == null ? "NONE" : operation.getOperationId()))
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Writes an EXECUTOR audit record stamped with the current wall-clock time, and nothing at all
     * without a decision or request. Status reads REQUESTED until a response carrying a status
     * exists, and side falls back to NONE.
     */
    private void appendOrderAuditEvent(RiskDecision riskDecision, OrderRequest request, OrderResponse response, String event, String note) {
        if (riskDecision == null || request == null) {
            return;
        }
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(request.getQuantity())
                .status(response != null && response.getStatus() != null ? response.getStatus().name() : "REQUESTED")
                .exchangeOrderId(response == null ? null : response.getOrderId())
                .note(note + " | payload=" + sanitizedBybitPayload(request))
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /*
     * Decides whether a spot margin trade may go ahead by building a pre-trade diagnostic and, after a
     * borrow, by waiting for the borrowed coin to show up as free in the wallet. runPreTradeDiagnostic
     * combines per-asset borrow readiness from the borrow manager, an account-wide borrowing status,
     * the plan's own readiness and borrow check, the account snapshot and the margin contract into a
     * list of blocking reasons. appendPreTradeDiagnosticEvents then logs that outcome, so it runs
     * after the diagnostic exists. waitForBorrowedAssetUsable re-reads wallet snapshots after a
     * borrow. Every step writes events to the shared execution history store, tagged with the
     * decision's trace id and the current position.
     */
    /*
     * Spot-market execution engine whose margin path is guarded by the diagnostic and wallet-sync
     * checks below; all state lives in the final collaborators set at construction.
     */
    /**
     * Builds the diagnostic in a fixed order: borrowability, collateral, planned borrow, blocking
     * reasons, then a possibly patched short contract. BUY is checked on the quote side (borrowed
     * quote pays for base) and SELL on the base side (borrowed base is sold short). The trade is
     * operable only if no blocking reason was added.
     */
    private MarginAccountDiagnostic runPreTradeDiagnostic(RiskDecision riskDecision, AccountSnapshot accountSnapshot, SpotMarginExecutionPlan marginPlan, MarginExecutablePlan marginExecutablePlan, MarginExecutionContract contract) {
        // The logged quantity is the margin plan's order quantity when a plan exists, otherwise
        // the decision's position size.
        appendExecutionEvent(riskDecision, "PRE_TRADE_DIAGNOSTIC_STARTED", "EXECUTOR", marginPlan == null ? value(riskDecision.getPositionSize()) : value(marginPlan.getOrderQty()), "STARTED", "Checking Bybit account, collateral, borrowability and usable wallet before margin trade");
        SymbolSpec symbolSpec = SymbolResolver.resolve(config.getSymbol());
        BorrowingStatus borrowingStatus = borrowingStatus();
        // Both readiness lookups are skipped when there is no borrow manager, which makes the
        // lines below fall back to the borrowing status.
        BybitSpotMarginBorrowReadiness baseReadiness = spotMarginBorrowManager == null ? null : spotMarginBorrowManager.assessBorrowReadiness(symbolSpec.getBaseAsset(), riskDecision.getTraceId());
        BybitSpotMarginBorrowReadiness quoteReadiness = spotMarginBorrowManager == null ? null : spotMarginBorrowManager.assessBorrowReadiness(symbolSpec.getQuoteAsset(), riskDecision.getTraceId());
        BorrowReadinessResult operationalReadiness = marginExecutablePlan == null ? null : marginExecutablePlan.borrowReadiness();
        SpotBorrowCheckResult operationalBorrowCheck = marginExecutablePlan == null ? null : marginExecutablePlan.borrowCheck();
        BigDecimal baseMaxBorrowable = value(baseReadiness == null ? borrowingStatus.getMaxBorrowableBase() : baseReadiness.getMaxBorrowable());
        BigDecimal quoteMaxBorrowable = value(quoteReadiness == null ? borrowingStatus.getMaxBorrowableQuote() : quoteReadiness.getMaxBorrowable());
        // With per-asset readiness, an asset is borrowable only if it reports ready and a positive
        // maximum; without it, a positive maximum alone is enough.
        boolean baseBorrowable = baseReadiness == null ? baseMaxBorrowable.compareTo(BigDecimal.ZERO) > 0 : baseReadiness.isReady() && baseMaxBorrowable.compareTo(BigDecimal.ZERO) > 0;
        boolean quoteBorrowable = quoteReadiness == null ? quoteMaxBorrowable.compareTo(BigDecimal.ZERO) > 0 : quoteReadiness.isReady() && quoteMaxBorrowable.compareTo(BigDecimal.ZERO) > 0;
        // A ready operational readiness from the plan overrides the side this trade borrows on and
        // raises its maximum. For example, quote max 0 and operational max 500 give
        // quoteBorrowable true and quoteMaxBorrowable 500 for a BUY.
        if (riskDecision.getSignalType() == SignalType.BUY && operationalReadiness != null && operationalReadiness.isReady()) {
            quoteBorrowable = true;
            quoteMaxBorrowable = quoteMaxBorrowable.max(value(operationalReadiness.getMaxBorrowable()));
        } else if (riskDecision.getSignalType() == SignalType.SELL && operationalReadiness != null && operationalReadiness.isReady()) {
            baseBorrowable = true;
            baseMaxBorrowable = baseMaxBorrowable.max(value(operationalReadiness.getMaxBorrowable()));
        }
        // The collateral query runs only when a manager exists and the asset is not already
        // borrowable, because short-circuiting skips the remote check in both other cases.
        boolean baseCollateralEnabled = spotMarginBorrowManager == null || baseBorrowable || spotMarginBorrowManager.isCollateralEnabled(symbolSpec.getBaseAsset(), riskDecision.getTraceId());
        boolean quoteCollateralEnabled = spotMarginBorrowManager == null || quoteBorrowable || spotMarginBorrowManager.isCollateralEnabled(symbolSpec.getQuoteAsset(), riskDecision.getTraceId());
        BigDecimal plannedBorrow = value(marginPlan == null ? null : marginPlan.getBorrowAmount());
        // The contract's borrow amount takes precedence over the margin plan's amount.
        if (contract != null && contract.getBorrowAmount() != null) {
            plannedBorrow = contract.getBorrowAmount().amount();
        }
        BigDecimal baseFree = value(accountSnapshot == null ? null : accountSnapshot.getBaseFree());
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal entryPrice = value(riskDecision.getEntryPrice());
        // Values free base in quote terms, for example 0.5 base at entry price 60000 gives
        // 30000.00000000; it counts as zero when base collateral is not enabled.
        BigDecimal baseCollateralEstimate = baseCollateralEnabled ? baseFree.multiply(entryPrice).setScale(8, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        BigDecimal confirmedTradeAmount = value(operationalBorrowCheck == null ? null : operationalBorrowCheck.getMaxTradeAmount());
        BigDecimal confirmedTradeQty = value(operationalBorrowCheck == null ? null : operationalBorrowCheck.getMaxTradeQty());
        // Quota counts as confirmed only when the operational readiness is ready and the borrow
        // check reported a positive trade amount or quantity. This lets a confirmed quota bypass
        // an inconclusive or unconfirmed borrowing status below.
        boolean operationalQuotaConfirmed = operationalReadiness != null && operationalReadiness.isReady() && (confirmedTradeAmount.compareTo(BigDecimal.ZERO) > 0 || confirmedTradeQty.compareTo(BigDecimal.ZERO) > 0);
        List<String> blockingReasons = new ArrayList<>();
        // A null status is handled in the first branch, which is why the else-if can call
        // borrowingStatus without a null check.
        if (!operationalQuotaConfirmed && (borrowingStatus == null || borrowingStatus.resolvedClassification() == BorrowingStatusClassification.INCONCLUSIVE)) {
            blockingReasons.add("BORROWABILITY_INCONCLUSIVE: Bybit returned partial/missing max borrowable amount; real margin trade blocked.");
        } else if (!operationalQuotaConfirmed && borrowingStatus.resolvedClassification() != BorrowingStatusClassification.CONFIRMED_ENABLED) {
            blockingReasons.add("BORROWABILITY_NOT_CONFIRMED: " + borrowingStatus.getReason());
        }
        if (borrowingStatus != null && !borrowingStatus.isSupported()) {
            blockingReasons.add("SPOT_MARGIN_DISABLED_OR_UNSUPPORTED");
        }
        // Margin mode must be exactly 1; an unknown mode blocks as well as any other value.
        Integer spotMarginMode = diagnosticSpotMarginMode(riskDecision, baseReadiness, quoteReadiness);
        if (spotMarginMode == null) {
            blockingReasons.add("SPOT_MARGIN_MODE_UNCONFIRMED");
        } else if (spotMarginMode != 1) {
            blockingReasons.add("SPOT_MARGIN_MODE_DISABLED: spotMarginMode=" + spotMarginMode);
        }
        if (riskDecision.getSignalType() == SignalType.BUY) {
            if (!quoteBorrowable) {
                blockingReasons.add("QUOTE_NOT_BORROWABLE: " + readinessReason(quoteReadiness, borrowingStatus));
            }
            // Blocks when the planned borrow exceeds what may be borrowed, for example planned 800
            // against max 500.
            if (quoteMaxBorrowable.compareTo(plannedBorrow) < 0) {
                blockingReasons.add("QUOTE_MAX_BORROWABLE_TOO_LOW: planned=" + plannedBorrow + " max=" + quoteMaxBorrowable);
            }
            // In a quoteCoin market buy the order quantity is already in quote units, so it is
            // used as the notional as it stands. Otherwise quantity times entry price is used, for
            // example 0.01 at 60000 gives 600.00000000.
            boolean quoteCoinMarketBuy = marginExecutablePlan != null && marginExecutablePlan.executionSizingPlan() != null
                    && "quoteCoin".equals(marginExecutablePlan.executionSizingPlan().getMarketUnit());
            BigDecimal plannedNotional = quoteCoinMarketBuy
                    ? value(marginPlan == null ? null : marginPlan.getOrderQty())
                    : value(marginPlan == null ? null : marginPlan.getOrderQty()).multiply(entryPrice).setScale(8, RoundingMode.HALF_UP);
            // The borrow-check limit is enforced only when the check returned a positive amount; a
            // zero amount adds no reason here.
            if (confirmedTradeAmount.compareTo(BigDecimal.ZERO) > 0 && confirmedTradeAmount.compareTo(plannedNotional) < 0) {
                blockingReasons.add("QUOTE_SPOT_BORROW_CHECK_TOO_LOW: plannedNotional=" + plannedNotional + " maxTradeAmount=" + confirmedTradeAmount);
            }
            if (!quoteCollateralEnabled) blockingReasons.add("QUOTE_COLLATERAL_NOT_CONFIRMED");
        } else if (riskDecision.getSignalType() == SignalType.SELL) {
            if (!baseBorrowable) {
                blockingReasons.add("BASE_NOT_BORROWABLE: " + readinessReason(baseReadiness, borrowingStatus));
            }
            if (baseMaxBorrowable.compareTo(plannedBorrow) < 0) {
                blockingReasons.add("BASE_MAX_BORROWABLE_TOO_LOW: planned=" + plannedBorrow + " max=" + baseMaxBorrowable);
            }
            // Same rule on the base side: a positive maxTradeQty below the order quantity blocks
            // the short.
            if (confirmedTradeQty.compareTo(BigDecimal.ZERO) > 0
                    && confirmedTradeQty.compareTo(value(marginPlan == null ? null : marginPlan.getOrderQty())) < 0) {
                blockingReasons.add("BASE_SPOT_BORROW_CHECK_TOO_LOW: orderQty=" + value(marginPlan == null ? null : marginPlan.getOrderQty()) + " maxTradeQty=" + confirmedTradeQty);
            }
            // A short is blocked only when all three sources of backing are zero or negative: free
            // quote, estimated base collateral and borrow-check quantity.
            if (quoteFree.compareTo(BigDecimal.ZERO) <= 0 && baseCollateralEstimate.compareTo(BigDecimal.ZERO) <= 0 && confirmedTradeQty.compareTo(BigDecimal.ZERO) <= 0) {
                blockingReasons.add("SHORT_COLLATERAL_UNAVAILABLE: no confirmed quote, base collateral, or spot-borrow-check capacity");
            }
            if (!baseCollateralEnabled && !quoteCollateralEnabled) {
                blockingReasons.add("COLLATERAL_NOT_CONFIRMED");
            }
        }
        // Signal types other than BUY and SELL leave both flags false even with no blocking
        // reasons.
        boolean buyOperable = riskDecision.getSignalType() == SignalType.BUY && blockingReasons.isEmpty();
        boolean sellOperable = riskDecision.getSignalType() == SignalType.SELL && blockingReasons.isEmpty();
        // Without a supplied contract, an OPEN contract is built from the plan's sizing, margin
        // plan and snapshot so the diagnostic always reports one when it can.
        MarginExecutionContract diagnosticContract = contract == null
                ? buildMarginContract(riskDecision, "OPEN", marginExecutablePlan == null ? null : marginExecutablePlan.executionSizingPlan(), marginPlan, accountSnapshot)
                : contract;
        // A short that needs more base than is free must carry a base borrow in its contract
        if (riskDecision.getSignalType() == SignalType.SELL && diagnosticContract != null && diagnosticContract.getIntent() == MarginIntent.OPEN_SHORT) {
            BigDecimal orderQty = diagnosticContract.getOrderQty() == null ? BigDecimal.ZERO : diagnosticContract.getOrderQty().amount();
            // For example, an order of 1.5 base with 0.4 free gives 1.1 missing; zero or negative
            // results mean the free balance already covers the order.
            BigDecimal missingBase = orderQty.subtract(baseFree).max(BigDecimal.ZERO);
            if (missingBase.compareTo(BigDecimal.ZERO) > 0
                    && (!diagnosticContract.isBorrowRequired()
                    || diagnosticContract.getBorrowAmount() == null
                    || diagnosticContract.getBorrowAmount().amount().compareTo(BigDecimal.ZERO) <= 0)) {
                BigDecimal borrowAmount = shortBorrowAmount(orderQty, baseFree);
                diagnosticContract = diagnosticContract.toBuilder()
                        .borrowRequired(true)
                        .borrowAsset(symbolSpec.getBaseAsset())
                        .borrowAmount(Quantity.of(borrowAmount, QuantityUnit.BASE, symbolSpec.getBaseAsset()))
                        .build();
                // The reported planned borrow follows the patched contract, while the limit checks
                // above were made with the earlier value.
                plannedBorrow = borrowAmount;
            }
        }
        // Insertion order is kept so the sanitized sources read in a stable order; entries hold
        // endpoint paths and statuses rather than raw responses.
        Map<String, Object> rawSources = new LinkedHashMap<>();
        rawSources.put("spotMarginState", "v5/spot-margin-trade/state");
        rawSources.put("walletBalance", "v5/account/wallet-balance?accountType=UNIFIED&coin=" + symbolSpec.getBaseAsset() + "," + symbolSpec.getQuoteAsset());
        rawSources.put("baseCollateralInfo", "v5/account/collateral-info?currency=" + symbolSpec.getBaseAsset());
        rawSources.put("quoteCollateralInfo", "v5/account/collateral-info?currency=" + symbolSpec.getQuoteAsset());
        rawSources.put("baseReadiness", baseReadiness == null ? null : baseReadiness.getStatus());
        rawSources.put("quoteReadiness", quoteReadiness == null ? null : quoteReadiness.getStatus());
        rawSources.put("borrowingStatusReason", borrowingStatus == null ? null : borrowingStatus.getReason());
        rawSources.put("operationalBorrowCheck", operationalBorrowCheck == null ? null : operationalBorrowCheck.getFieldAudit());
        rawSources.put("baseCollateralEstimate", baseCollateralEstimate);
        // Both wallet fields carry the same snapshot. The contract is stamped with the trace id as
        // its source diagnostic id, and the blocking reasons are stored as an unmodifiable copy.
        return MarginAccountDiagnostic.builder()
                .accountType("UNIFIED")
                .spotMarginMode(spotMarginMode)
                .leverage(diagnosticLeverage(baseReadiness, quoteReadiness))
                .symbol(config.getSymbol())
                .baseCoin(symbolSpec.getBaseAsset())
                .quoteCoin(symbolSpec.getQuoteAsset())
                .baseWallet(accountSnapshot)
                .quoteWallet(accountSnapshot)
                .baseFree(baseFree)
                .quoteFree(quoteFree)
                .baseCollateralEnabled(baseCollateralEnabled)
                .quoteCollateralEnabled(quoteCollateralEnabled)
                .baseBorrowable(baseBorrowable)
                .quoteBorrowable(quoteBorrowable)
                .baseMaxBorrowable(baseMaxBorrowable)
                .quoteMaxBorrowable(quoteMaxBorrowable)
                .buyOperable(buyOperable)
                .sellOperable(sellOperable)
                .borrowingStatus(borrowingStatus == null ? "UNKNOWN" : borrowingStatus.resolvedClassification().name())
                .plannedBorrow(plannedBorrow)
                .executionContract(diagnosticContract == null ? null : diagnosticContract.toBuilder().sourceDiagnosticId(riskDecision.getTraceId()).build())
                .blockingReasons(List.copyOf(blockingReasons))
                .rawSourcesSanitized(rawSources)
                .build();
    }

    /**
     * Writes a general completion event carrying the diagnostic summary, then a side-specific
     * event whose note joins the blocking reasons with semicolons; an operable diagnostic gives an
     * empty note.
     */
    private void appendPreTradeDiagnosticEvents(RiskDecision riskDecision, MarginAccountDiagnostic diagnostic, boolean operable) {
        appendExecutionEvent(riskDecision, "PRE_TRADE_DIAGNOSTIC_COMPLETED", "EXECUTOR", value(riskDecision.getPositionSize()), operable ? "OPERABLE" : "BLOCKED", "diagnostic=" + diagnosticSummary(diagnostic));
        // Any signal other than BUY is logged with the SELL event names.
        String event = riskDecision.getSignalType() == SignalType.BUY
                ? (operable ? "MARGIN_BUY_OPERABLE" : "MARGIN_BUY_BLOCKED")
                : (operable ? "MARGIN_SELL_OPERABLE" : "MARGIN_SELL_BLOCKED");
        appendExecutionEvent(riskDecision, event, "EXECUTOR", value(riskDecision.getPositionSize()), operable ? "OPERABLE" : "BLOCKED", String.join("; ", diagnostic.getBlockingReasons()));
    }

    /**
     * Returns the first snapshot in which the borrowed coin covers the request, or null after five
     * failed checks. A null result means the caller must recover by repaying; the degraded event
     * is already written. The marginPlan is dereferenced unconditionally here, so it must not be
     * null.
     */
    private AccountSnapshot waitForBorrowedAssetUsable(RiskDecision riskDecision, SpotMarginExecutionPlan marginPlan, OrderRequest request) {
        appendExecutionEvent(riskDecision, "WALLET_SYNC_AFTER_BORROW_STARTED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "STARTED", "Waiting for borrowed " + marginPlan.getBorrowCoin() + " to become usable");
        // Increasing waits before each wallet re-check
        long[] delays = {0L, 500L, 1_000L, 2_000L, 3_000L};
        // The first check runs without waiting, and later checks wait progressively longer, adding
        // up to 6.5 seconds of sleep over all attempts; the logged attempt number starts at 1.
        for (int attempt = 0; attempt < delays.length; attempt++) {
            sleepQuietly(delays[attempt]);
            AccountSnapshot snapshot = safeAccountSnapshot();
            if (borrowedAssetUsable(riskDecision, marginPlan, request, snapshot)) {
                appendExecutionEvent(riskDecision, "WALLET_SYNC_AFTER_BORROW_CONFIRMED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "CONFIRMED", "Borrowed " + marginPlan.getBorrowCoin() + " is usable after wallet sync attempt=" + (attempt + 1));
                return snapshot;
            }
        }
        appendExecutionEvent(riskDecision, "DEGRADED_RECOVERY_ENTERED", "EXECUTOR", request == null ? value(marginPlan.getOrderQty()) : value(request.getQuantity()), "DEGRADED_RECOVERY", "Borrowed asset did not become usable; repayment recovery required");
        return null;
    }

    /**
     * Compares the free balance of the coin the order spends against the request quantity: quote
     * for BUY, base for anything else. Missing input always counts as not usable.
     */
    private boolean borrowedAssetUsable(RiskDecision riskDecision, SpotMarginExecutionPlan marginPlan, OrderRequest request, AccountSnapshot snapshot) {
        if (snapshot == null || marginPlan == null || request == null) return false;
        // Only non-Bybit snapshots may count the planned borrow as already available
        boolean realBybitSnapshot = snapshot.getSource() != null && snapshot.getSource().toUpperCase(Locale.ROOT).contains("BYBIT");
        if (riskDecision.getSignalType() == SignalType.BUY) {
            BigDecimal quoteFree = value(snapshot.getQuoteFree());
            // For example, 650 free quote covers a 600 request. With 100 free and a borrow of 500,
            // only a snapshot whose source does not contain BYBIT may add the borrow and pass.
            if (quoteFree.compareTo(value(request.getQuantity())) >= 0) return true;
            return !realBybitSnapshot && quoteFree.add(value(marginPlan.getBorrowAmount())).compareTo(value(request.getQuantity())) >= 0;
        }
        BigDecimal baseFree = value(snapshot.getBaseFree());
        if (baseFree.compareTo(value(request.getQuantity())) >= 0) return true;
        return !realBybitSnapshot && baseFree.add(value(marginPlan.getBorrowAmount())).compareTo(value(request.getQuantity())) >= 0;
    }

    /**
     * Does nothing for a null decision. A null quantity is recorded as zero, and the position is
     * read at append time, so each event reflects the position as it stands then.
     */
    private void appendExecutionEvent(RiskDecision riskDecision, String event, String source, BigDecimal qty, String status, String note) {
        if (riskDecision == null) return;
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source(source)
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(qty == null ? BigDecimal.ZERO : qty)
                .status(status)
                .note(note)
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /*
     * Records the evidence around spot order execution without placing orders itself. It appends
     * margin-contract events and terminal order results to the execution history store. It appends a
     * markdown margin diagnostic report under the reports directory. When a filled or partly filled
     * reduce/close order shrinks an existing exposure, it also writes a trade record whose realized
     * PnL is net of fees and interest. Every history record takes the symbol from the config and a
     * snapshot of the position manager's current position at the time it is written, so the position
     * shown is whatever is current when the helper runs.
     */
    /**
     * Appends one CONTRACT-sourced execution record describing the margin contract behind a
     * decision. It does nothing at all when either the decision or the contract is null, so
     * callers may pass an absent contract freely.
     */
    private void appendContractEvent(
            RiskDecision riskDecision,
            MarginExecutionContract contract,
            String event,
            String status,
            String note) {
        if (riskDecision == null || contract == null) {
            return;
        }
        Quantity orderQty = contract.getOrderQty();
        Quantity borrowAmount = contract.getBorrowAmount();
        // The caller's note comes first and the contract fields follow after " | " as
        // semicolon-separated key=value pairs, so the free text and the contract details stay
        // distinguishable in one note string.
        String contractNote = note
                + " | intent=" + contract.getIntent()
                + "; orderRole=" + contract.getOrderRole()
                + "; marketUnit=" + contract.getMarketUnit()
                + "; orderQty=" + quantityLabel(orderQty)
                + "; borrowAmount=" + quantityLabel(borrowAmount)
                + "; borrowRequired=" + contract.isBorrowRequired()
                + "; minRuleType=" + contract.getMinRuleType();
        // The timestamp is taken from the wall clock at append time, not from the decision, so
        // contract events are ordered by when they were logged.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(riskDecision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("CONTRACT")
                .symbol(config.getSymbol())
                .side(riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(riskDecision.getEntryPrice())
                .qty(orderQty == null ? BigDecimal.ZERO : orderQty.amount())
                .status(status)
                .note(contractNote)
                .aiDecision(riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Renders a quantity as "amount unit asset", or the literal "null", so contract notes and
     * report lines never throw on a missing quantity.
     */
    private String quantityLabel(Quantity quantity) {
        if (quantity == null) {
            return "null";
        }
        return quantity.amount() + " " + quantity.getUnit() + " " + quantity.getAsset();
    }

    /**
     * Chooses which readiness carries the spot margin mode. A SELL looks at base-asset readiness
     * first and any other signal, including none, looks at quote-asset readiness. If the preferred
     * one has no margin status, base and then quote are tried, and null is returned when neither
     * has a status.
     */
    private Integer diagnosticSpotMarginMode(
            RiskDecision riskDecision,
            BybitSpotMarginBorrowReadiness baseReadiness,
            BybitSpotMarginBorrowReadiness quoteReadiness) {
        // Example: a SELL with base readiness lacking a margin status but quote readiness having
        // one skips to the fallbacks and returns the quote mode.
        BybitSpotMarginBorrowReadiness selected = riskDecision.getSignalType() == SignalType.SELL
                ? baseReadiness
                : quoteReadiness;
        if (selected != null && selected.getSpotMarginStatus() != null) {
            return selected.getSpotMarginStatus().getSpotMarginMode();
        }
        if (baseReadiness != null && baseReadiness.getSpotMarginStatus() != null) {
            return baseReadiness.getSpotMarginStatus().getSpotMarginMode();
        }
        if (quoteReadiness != null && quoteReadiness.getSpotMarginStatus() != null) {
            return quoteReadiness.getSpotMarginStatus().getSpotMarginMode();
        }
        return null;
    }

    /**
     * Unlike the mode lookup, leverage ignores the trade side: base readiness wins whenever it has
     * a margin status, then quote, and zero means neither reported one.
     */
    private BigDecimal diagnosticLeverage(
            BybitSpotMarginBorrowReadiness baseReadiness,
            BybitSpotMarginBorrowReadiness quoteReadiness) {
        if (baseReadiness != null && baseReadiness.getSpotMarginStatus() != null) {
            return value(baseReadiness.getSpotMarginStatus().getEffectiveLeverage());
        }
        if (quoteReadiness != null && quoteReadiness.getSpotMarginStatus() != null) {
            return value(quoteReadiness.getSpotMarginStatus().getEffectiveLeverage());
        }
        return BigDecimal.ZERO;
    }

    /**
     * The readiness reason takes priority. Otherwise the borrowing status reason is used, and
     * "unavailable" is returned only when the borrowing status is null too.
     */
    private String readinessReason(BybitSpotMarginBorrowReadiness readiness, BorrowingStatus borrowingStatus) {
        if (readiness != null && readiness.getReason() != null) {
            return readiness.getReason();
        }
        return borrowingStatus == null ? "unavailable" : borrowingStatus.getReason();
    }

    /**
     * One-line summary of a margin diagnostic for log or history notes, or "unavailable" for a
     * null diagnostic.
     */
    private String diagnosticSummary(MarginAccountDiagnostic diagnostic) {
        if (diagnostic == null) {
            return "unavailable";
        }
        return "accountType=" + diagnostic.getAccountType()
                + "; spotMarginMode=" + diagnostic.getSpotMarginMode()
                + "; borrowingStatus=" + diagnostic.getBorrowingStatus()
                + "; baseFree=" + diagnostic.getBaseFree()
                + "; quoteFree=" + diagnostic.getQuoteFree()
                + "; baseMaxBorrowable=" + diagnostic.getBaseMaxBorrowable()
                + "; quoteMaxBorrowable=" + diagnostic.getQuoteMaxBorrowable()
                + "; blockingReasons=" + diagnostic.getBlockingReasons();
    }

    /**
     * Appends one markdown section per call to margin-pretrade-diagnostic.md and never rewrites
     * earlier sections. Order request, order response and the post-borrow wallet are optional and
     * print as N/A when absent, so this can run both before and after an order is sent.
     */
    private void appendMarginDiagnosticReport(
            RiskDecision decision,
            MarginAccountDiagnostic diagnostic,
            OrderRequest orderRequest,
            OrderResponse orderResponse,
            AccountSnapshot walletAfterBorrow,
            String finalDecision) {
        if (decision == null || diagnostic == null) {
            return;
        }
        try {
            // The reports directory comes from the default storage paths, not from the agent
            // config.
            Path report = StoragePaths.defaults().reportsDir().resolve("margin-pretrade-diagnostic.md");
            // Creates the reports directory on first use so the append below does not fail for a
            // missing parent.
            Files.createDirectories(report.getParent());
            StringBuilder builder = new StringBuilder();
            // The title and preamble are written only when the file does not exist yet, so
            // repeated calls produce a single header followed by many sections.
            if (!Files.exists(report)) {
                builder.append("# Margin Pretrade Diagnostic\n\n");
                builder.append("No API keys, signatures, secrets or sensitive headers are recorded here.\n\n");
            }
            // Each section is headed by the current instant and the trace id, which ties it to the
            // matching execution history records.
            builder.append("## ").append(Instant.now()).append(" ").append(decision.getTraceId()).append("\n\n");
            builder.append("- side planejado: ").append(decision.getSignalType()).append("\n");
            builder.append("- symbol: ").append(config.getSymbol()).append("\n");
            builder.append("- accountType: ").append(diagnostic.getAccountType()).append("\n");
            builder.append("- spotMarginMode: ").append(diagnostic.getSpotMarginMode()).append("\n");
            builder.append("- leverage: ").append(diagnostic.getLeverage()).append("\n");
            builder.append("- baseCoin/quoteCoin: ").append(diagnostic.getBaseCoin()).append("/")
                    .append(diagnostic.getQuoteCoin()).append("\n");
            builder.append("- baseFree/quoteFree: ").append(diagnostic.getBaseFree()).append("/")
                    .append(diagnostic.getQuoteFree()).append("\n");
            builder.append("- base collateral status: ").append(diagnostic.isBaseCollateralEnabled()).append("\n");
            builder.append("- quote collateral status: ").append(diagnostic.isQuoteCollateralEnabled()).append("\n");
            builder.append("- base borrowability: ").append(diagnostic.isBaseBorrowable()).append("\n");
            builder.append("- quote borrowability: ").append(diagnostic.isQuoteBorrowable()).append("\n");
            builder.append("- base maxBorrowable: ").append(diagnostic.getBaseMaxBorrowable()).append("\n");
            builder.append("- quote maxBorrowable: ").append(diagnostic.getQuoteMaxBorrowable()).append("\n");
            builder.append("- borrowingStatus: ").append(diagnostic.getBorrowingStatus()).append("\n");
            builder.append("- plannedBorrow: ").append(diagnostic.getPlannedBorrow()).append("\n");
            MarginExecutionContract contract = diagnostic.getExecutionContract();
            builder.append("- contract intent/orderRole: ")
                    .append(contract == null ? "N/A" : contract.getIntent() + "/" + contract.getOrderRole())
                    .append("\n");
            builder.append("- contract orderQty: ")
                    .append(contract == null ? "N/A" : quantityLabel(contract.getOrderQty()))
                    .append("\n");
            builder.append("- contract borrowAmount: ")
                    .append(contract == null ? "N/A" : quantityLabel(contract.getBorrowAmount()))
                    .append("\n");
            builder.append("- contract marketUnit: ")
                    .append(contract == null ? "N/A" : contract.getMarketUnit())
                    .append("\n");
            builder.append("- contract minRuleType: ")
                    .append(contract == null ? "N/A" : contract.getMinRuleType())
                    .append("\n");
            builder.append("- wallet before borrow: baseFree=").append(diagnostic.getBaseFree())
                    .append(" quoteFree=").append(diagnostic.getQuoteFree()).append("\n");
            builder.append("- wallet after borrow: ")
                    .append(walletAfterBorrow == null ? "N/A"
                            : "baseFree=" + walletAfterBorrow.getBaseFree()
                            + " quoteFree=" + walletAfterBorrow.getQuoteFree())
                    .append("\n");
            // Prints true whenever a post-borrow wallet snapshot was supplied; the balances
            // themselves are not compared.
            builder.append("- borrowed amount became usable: ").append(walletAfterBorrow != null).append("\n");
            // Shows the exchange-shaped field map rather than the request object.
            builder.append("- order payload sanitizado: ").append(orderRequest == null ? "N/A" : sanitizedBybitPayload(orderRequest)).append("\n");
            builder.append("- order ack: ").append(orderResponse == null ? "N/A" : orderResponse.getStatus()).append("\n");
            builder.append("- terminal order status: ").append(orderResponse == null ? "N/A" : orderResponse.getStatus()).append("\n");
            // Value is executed quantity times average price. Example: 0.02 filled at 50000 prints
            // "0.02/1000.00".
            builder.append("- execution qty/value: ")
                    .append(orderResponse == null ? "0/0" : value(orderResponse.getExecutedQty()) + "/" + value(orderResponse.getExecutedQty()).multiply(value(orderResponse.getAveragePrice())))
                    .append("\n");
            builder.append("- liability state: ").append(diagnostic.getPlannedBorrow().compareTo(BigDecimal.ZERO) > 0 ? "PLANNED" : "NONE").append("\n");
            builder.append("- position state: ")
                    .append(positionManager.getCurrentPosition() == null ? "UNKNOWN" : positionManager.getCurrentPosition().getStatus())
                    .append("\n");
            builder.append("- blocking reasons: ").append(diagnostic.getBlockingReasons()).append("\n");
            builder.append("- decision final: ").append(finalDecision).append("\n\n");
            // CREATE with APPEND adds to an existing file or starts a new one and never truncates
            // earlier sections.
            Files.writeString(report, builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            logger.warnEvent("spot_executor", "margin_diagnostic_report_failed", decision.getTraceId(), Map.of(
                    "reason", exception.getMessage() == null ? "" : exception.getMessage()
            ));
        }
    }

    /**
     * Zero or negative delays return at once. On interruption the thread's interrupt flag is set
     * again instead of being dropped, so callers further up can still see the interruption.
     */
    private void sleepQuietly(long delayMs) {
        if (delayMs <= 0) {
            return;
        }
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    // Order fields as sent to the exchange, without credentials or signatures, for reporting.
    private Map<String, Object> sanitizedBybitPayload(OrderRequest request) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("category", "spot");
        payload.put("symbol", request.getSymbol());
        // The exchange expects the leverage flag as 1 or 0, not as a boolean.
        payload.put("isLeverage", request.isMarginBorrowEnabled() ? 1 : 0);
        // Any side other than BUY, including null, is reported as "Sell".
        payload.put("side", request.getSide() == SignalType.BUY ? "Buy" : "Sell");
        payload.put("orderType", request.getOrderType());
        // toPlainString keeps quantities like 1E-8 in plain decimal form in the report.
        payload.put("qty", request.getQuantity() == null ? null : request.getQuantity().toPlainString());
        payload.put("marketUnit", request.getMarketUnit());
        payload.put("timeInForce", request.getTimeInForce());
        payload.put("orderFilter", request.getOrderFilter());
        payload.put("orderLinkId", request.getClientOrderId());
        return payload;
    }

    /**
     * Maps an order response to a history event name. A null response counts as an exchange
     * rejection, and statuses that are still open or unconfirmed (NEW, PENDING_CONFIRMATION,
     * UNKNOWN) count only as accepted, not as terminal.
     */
    private String terminalOrderEvent(OrderResponse response) {
        if (response == null) {
            return "ORDER_REJECTED_BY_EXCHANGE";
        }
        return switch (response.getStatus()) {
            case FILLED -> "ORDER_TERMINAL_FILLED";
            case PARTIALLY_FILLED -> "ORDER_TERMINAL_PARTIAL";
            // Canceled and rejected orders share one cancelled event name.
            case CANCELED, REJECTED -> "ORDER_TERMINAL_CANCELLED";
            case PENDING_CONFIRMATION, UNKNOWN, NEW -> "ORDER_ACCEPTED_BY_EXCHANGE";
        };
    }

    /**
     * Writes the EXECUTOR-sourced history record for a finished execution attempt. The result must
     * be non-null because its trace id, timestamp, status and message are read directly; the
     * decision and response may be null.
     */
    private void recordTerminalExecution(
            RiskDecision riskDecision,
            ExecutionResult result,
            OrderResponse response,
            BigDecimal quantity,
            String detail) {
        // The record timestamp is the result's own timestamp, not the time of logging.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(result.getTraceId())
                .timestamp(result.getTimestamp().toEpochMilli())
                .event(terminalEvent(result))
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(riskDecision == null || riskDecision.getSignalType() == null ? "NONE" : riskDecision.getSignalType().name())
                .price(response != null && response.getAveragePrice() != null
                        ? response.getAveragePrice()
                        : riskDecision == null ? BigDecimal.ZERO : riskDecision.getEntryPrice())
                .qty(quantity == null ? BigDecimal.ZERO : quantity)
                .status(result.getStatus().name())
                .exchangeOrderId(result.getOrderId())
                .note(detail + " | " + result.getMessage())
                .aiDecision(riskDecision == null ? null : riskDecision.getAiDecision())
                .riskDecision(riskDecision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /**
     * Books a realized trade only when an executed order that is filled or partly filled reduces
     * or closes an exposure that existed before the order. The exposure must come from the
     * portfolio snapshot taken before execution, because the realized quantity and entry prices
     * are measured against it.
     */
    private void recordSpotTradeOutcomeIfRealized(
            RiskDecision riskDecision,
            OrderResponse response,
            SpotPortfolioSnapshot beforePortfolio,
            ExecutionResult result,
            String actionType) {
        // Any missing input, an unexecuted result, an order status other than filled or partly
        // filled, or an action that does not reduce or close ends the method without writing a
        // trade record.
        if (tradeHistoryStore == null
                || riskDecision == null
                || response == null
                || result == null
                || !result.isExecuted()
                || (response.getStatus() != OrderStatus.FILLED && response.getStatus() != OrderStatus.PARTIALLY_FILLED)
                || !isReduceOrCloseAction(actionType, riskDecision)
                || beforePortfolio == null
                || beforePortfolio.getExposure() == null) {
            return;
        }
        SpotExposure exposure = beforePortfolio.getExposure();
        BigDecimal netBase = value(exposure.netBase());
        // With no net base exposure there is nothing to close, so the fill is not a realized
        // trade.
        if (netBase.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The realized quantity is capped at the size of the prior exposure, so a fill that goes
        // past flat counts only the closing part. It is rounded down to 8 decimals so it never
        // exceeds the actual fill. Example: a net base of 0.5 with 0.8 executed gives 0.50000000.
        BigDecimal qty = value(response.getExecutedQty()).min(netBase.abs()).setScale(8, RoundingMode.DOWN);
        // If the response has no positive average price, the decision's entry price stands in as
        // the exit price.
        BigDecimal exitPrice = value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getAveragePrice())
                : value(riskDecision.getEntryPrice());
        if (qty.compareTo(BigDecimal.ZERO) <= 0 || exitPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Only opposite-side fills realize PnL: a SELL against a long, or a BUY against a short.
        // Any other combination returns without a record.
        boolean closingLong = netBase.compareTo(BigDecimal.ZERO) > 0
                && riskDecision.getSignalType() == SignalType.SELL;
        boolean coveringShort = netBase.compareTo(BigDecimal.ZERO) < 0
                && riskDecision.getSignalType() == SignalType.BUY;
        if (!closingLong && !coveringShort) {
            return;
        }
        // Longs use the average long entry and shorts the average short entry. The current price
        // is the fallback when that entry is not positive, and the method gives up when both are
        // non-positive.
        BigDecimal entryPrice = closingLong
                ? value(exposure.getAvgEntryPrice())
                : value(exposure.getAvgShortEntryPrice());
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            entryPrice = value(exposure.getCurrentPrice());
        }
        if (entryPrice.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // Example: closing a 0.5 long bought at 100 and sold at 110 gives 5. With fees 0.1 and
        // interest 0.05 the net is 4.85, so the outcome is WIN.
        BigDecimal realizedPnl = closingLong
                ? exitPrice.subtract(entryPrice).multiply(qty)
                : entryPrice.subtract(exitPrice).multiply(qty);
        realizedPnl = realizedPnl.setScale(8, RoundingMode.HALF_UP);
        BigDecimal fees = realizedFeeCost(response, exposure, exitPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal interest = realizedInterestCost(exposure, qty, netBase.abs(), exitPrice).setScale(8, RoundingMode.HALF_UP);
        BigDecimal netRealizedPnl = realizedPnl.subtract(fees).subtract(interest).setScale(8, RoundingMode.HALF_UP);
        TradeOutcome outcome = netRealizedPnl.compareTo(BigDecimal.ZERO) > 0
                ? TradeOutcome.WIN
                : netRealizedPnl.compareTo(BigDecimal.ZERO) < 0 ? TradeOutcome.LOSS : TradeOutcome.BREAKEVEN;
        // The recorded signal is the side that opened the position: BUY for a closed long and SELL
        // for a covered short. Stop, take-profit and risk are zero because they are not known at
        // close time.
        tradeHistoryStore.record(TradeRecord.builder()
                .timestamp(result.getTimestamp())
                .signalType(closingLong ? SignalType.BUY : SignalType.SELL)
                .entryPrice(entryPrice)
                .stopLoss(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .takeProfit(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .positionSize(qty)
                .riskAmount(BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP))
                .realizedPnl(realizedPnl)
                .fees(fees)
                .interest(interest)
                .netRealizedPnl(netRealizedPnl)
                .outcome(outcome)
                .build());
    }

    // Share of the accrued base and quote interest attributable to the realized quantity, in quote terms.
    private BigDecimal realizedInterestCost(SpotExposure exposure, BigDecimal realizedQty, BigDecimal exposureQty, BigDecimal exitPrice) {
        // A missing exposure or quantity, or a non-positive exposure size, yields zero interest
        // rather than a division error.
        if (exposure == null || realizedQty == null || exposureQty == null || exposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        // The ratio is capped at one, so a realized quantity larger than the exposure never
        // charges more than the full accrued interest.
        BigDecimal ratio = value(realizedQty).divide(exposureQty, 8, RoundingMode.HALF_UP).min(BigDecimal.ONE);
        // Base-asset interest is valued at the exit price. Example: base interest 0.001 at exit
        // 100 is 0.1; add quote interest 0.2 for 0.3. Realizing 0.5 of a 1.0 exposure gives ratio
        // 0.5, so the cost is 0.15.
        BigDecimal baseInterestNotional = value(exposure.getBaseInterest()).multiply(value(exitPrice));
        BigDecimal quoteInterest = value(exposure.getQuoteInterest());
        return baseInterestNotional.add(quoteInterest).multiply(ratio).setScale(8, RoundingMode.HALF_UP);
    }

    /*
     * Decides what happens after spot orders are placed, mostly for a short cover BUY that the
     * exchange rejects for insufficient balance. The emergency path escalates in fixed steps: first a
     * retry at the exact liability size, then the largest cover the free quote can buy, then, if the
     * emergency close engine reaches its borrow state, a quote borrow followed by a full cover. Before
     * each escalation the failure is recorded with the emergency close engine, keyed by position
     * contract id. The decision it returns drives the state marked on the position manager and the
     * audit events. Separate helpers turn an order response into a quote-valued fee cost and an
     * execution result into a terminal event label.
     */
    /**
     * Returns the fee in quote terms at scale 8, or exactly ZERO when no positive fee is found.
     * The fee comes from the response first; only when that is zero or missing and an order id
     * exists does it fall back to summing recent fills for the same order id.
     */
    private BigDecimal realizedFeeCost(OrderResponse response, SpotExposure exposure, BigDecimal exitPrice) {
        BigDecimal fee = value(response == null ? null : response.getExecFee());
        String feeCurrency = response == null ? null : response.getFeeCurrency();
        // Fills that carry a different order id are ignored, so trades from other orders never
        // inflate the cost.
        if (fee.compareTo(BigDecimal.ZERO) <= 0 && response != null && response.getOrderId() != null) {
            List<OrderResponse> fills = getRecentTrades().stream()
                    .filter(fill -> response.getOrderId().equals(fill.getOrderId()))
                    .toList();
            fee = fills.stream()
                    .map(fill -> value(fill.getExecFee()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The first non-blank fee currency among the matching fills wins; if none has one, the
            // response's own currency is kept, which may be null.
            feeCurrency = fills.stream()
                    .map(OrderResponse::getFeeCurrency)
                    .filter(currency -> currency != null && !currency.isBlank())
                    .findFirst()
                    .orElse(feeCurrency);
        }
        if (fee.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        String baseAsset = exposure == null ? null : exposure.getBaseAsset();
        String quoteAsset = exposure == null ? null : exposure.getQuoteAsset();
        // Fees charged in the base asset are converted to quote value at the exit price
        if (feeCurrency != null && baseAsset != null && feeCurrency.equalsIgnoreCase(baseAsset)) {
            // Worked example: a fee of 0.002 in the base asset at exit price 25.5 gives
            // 0.05100000. A null exit price becomes zero via value(), so the cost comes out as
            // zero.
            return fee.multiply(value(exitPrice)).setScale(8, RoundingMode.HALF_UP);
        }
        // Any other case is returned unconverted at scale 8: a fee in some other currency, an
        // unknown fee currency, or a missing exposure.
        if (feeCurrency != null && quoteAsset != null && !feeCurrency.equalsIgnoreCase(quoteAsset)) {
            return fee.setScale(8, RoundingMode.HALF_UP);
        }
        return fee.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Maps an execution result to an event label. The order of checks matters: UNKNOWN,
     * PENDING_CONFIRMATION and NEW count as pending even when the result reports executed. A null
     * result counts as failed.
     */
    private String terminalEvent(ExecutionResult result) {
        if (result == null) {
            return "EXECUTION_FAILED";
        }
        if (result.getStatus() == OrderStatus.UNKNOWN
                || result.getStatus() == OrderStatus.PENDING_CONFIRMATION
                || result.getStatus() == OrderStatus.NEW) {
            return "EXECUTION_PENDING_CONFIRMATION";
        }
        if (result.isExecuted()) {
            if (result.getStatus() == OrderStatus.FILLED) {
                return "EXECUTION_FILLED";
            }
            if (result.getStatus() == OrderStatus.PARTIALLY_FILLED) {
                return "PARTIAL_FILL";
            }
            return "EXECUTION_SUBMITTED";
        }
        // Reached only for results that are not executed, so a CANCELED status with isExecuted
        // true would already have produced a submitted label above.
        if (result.getStatus() == OrderStatus.CANCELED || result.getStatus() == OrderStatus.REJECTED) {
            return "EXECUTION_REJECTED_BY_LIFECYCLE";
        }
        // Falls back to case-insensitive keyword matching on the message. "blocked", "disabled"
        // and "skipped" are checked before "failed", so a message with both kinds of word is
        // labeled skipped. A null or empty message ends as EXECUTION_REJECTED.
        String message = result.getMessage() == null ? "" : result.getMessage().toLowerCase();
        if (message.contains("blocked") || message.contains("disabled") || message.contains("skipped")) {
            return "EXECUTION_SKIPPED";
        }
        if (message.contains("failed")) {
            return "EXECUTION_FAILED";
        }
        return "EXECUTION_REJECTED";
    }

    /**
     * Null-to-zero helper used throughout, so compareTo, add and multiply never receive null.
     */
    private BigDecimal value(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Returns a response only when one of the fallback orders is accepted; otherwise returns null
     * after logging. It acts only on a margin reduce or close whose signal is BUY, rejected with
     * an insufficient-balance message; every other rejection returns null at once and records no
     * failure.
     */
    private OrderResponse tryEmergencyCloseFallback(RiskDecision riskDecision,
                                                   OrderRequest originalRequest,
                                                   ExchangeInstrumentRules rules,
                                                   AccountSnapshot accountSnapshot,
                                                   SpotPortfolioSnapshot beforePortfolio,
                                                   boolean marginActive,
                                                   boolean reduceOrClose,
                                                   Exception rejection) {
        if (!marginActive || !reduceOrClose || riskDecision == null || riskDecision.getSignalType() != SignalType.BUY || !isInsufficientBalance(rejection)) {
            return null;
        }
        // The contract id is the key for every emergency engine call and client order id below. It
        // falls back to the trace id, then "UNKNOWN", so it is never null.
        Position position = positionManager.getCurrentPosition();
        String contractId = contractId(position, riskDecision);
        BigDecimal exactCoverQty = emergencyExactCoverQty(originalRequest, position, accountSnapshot, beforePortfolio, rules);
        // A zero quantity after normalization skips the whole fallback before any failure is
        // recorded with the emergency engine.
        if (exactCoverQty.compareTo(BigDecimal.ZERO) <= 0) {
            appendExecutionEvent(riskDecision, "DUST_OR_RESIDUAL_RECOVERY", "EMERGENCY_CLOSE", BigDecimal.ZERO, "SKIPPED",
                    "Emergency short cover could not compute executable cover quantity after insufficient balance.");
            return null;
        }
        // The original rejection is recorded before the retry, so the failure count already
        // includes it when the STARTED and RETRY events are written.
        EmergencyCloseEngine.EmergencyDecision retry = emergencyCloseEngine.recordFailure(
                contractId, rejection.getMessage(), config.isEmergencyBorrowEnabled());
        appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_STARTED", retry, exactCoverQty, rejection.getMessage());
        appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_RETRY_WITHOUT_BUFFER", retry, exactCoverQty,
                "Retrying short cover BUY without liability buffer after insufficient balance.");
        // Same order with the exact quantity, base-coin units and a new client order id, so the
        // exchange does not treat it as a duplicate of the rejected order.
        OrderRequest exactRequest = emergencyRequest(originalRequest, exactCoverQty, contractId);
        try {
            appendOrderAuditEvent(riskDecision, exactRequest, null, "EMERGENCY_CLOSE_RETRY_WITHOUT_BUFFER",
                    "Retrying cover BUY with exact liability/remaining size quantity and no buffer");
            OrderResponse response = spotOrderService.createOrder(exactRequest);
            // Success is recorded as soon as createOrder returns without throwing; the order
            // status in the response is not inspected here.
            emergencyCloseEngine.recordSuccess(contractId);
            return attachRequestIdentity(response, exactRequest);
        } catch (Exception retryFailure) {
            appendOrderAuditEvent(riskDecision, exactRequest, null, "ORDER_REJECTED_BY_EXCHANGE", retryFailure.getMessage());
            EmergencyCloseEngine.EmergencyDecision sync = emergencyCloseEngine.recordFailure(
                    contractId, retryFailure.getMessage(), config.isEmergencyBorrowEnabled());
            appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_SYNC_STATE", sync, exactCoverQty,
                    "Exact emergency retry failed; syncing wallet/liability before partial max fallback.");
            // Fetches a fresh snapshot, because the exact retry may have changed balances and the
            // partial size must use the current quoteFree.
            AccountSnapshot latestSnapshot = safeAccountSnapshot();
            // Uses the decision's entry price as the reference price; a missing or non-positive
            // price yields zero and skips the partial attempt.
            BigDecimal partialQty = emergencyAffordableBaseQty(exactCoverQty, riskDecision.getEntryPrice(), latestSnapshot, rules);
            if (partialQty.compareTo(BigDecimal.ZERO) <= 0) {
                appendExecutionEvent(riskDecision, "DUST_OR_RESIDUAL_RECOVERY", "EMERGENCY_CLOSE", exactCoverQty, "SKIPPED",
                        "Emergency partial max skipped because quote balance cannot buy minimum cover quantity.");
                return null;
            }
            // A third failure is recorded just to enter the partial step, so one pass through this
            // path can add up to four failures for the contract.
            EmergencyCloseEngine.EmergencyDecision partial = emergencyCloseEngine.recordFailure(
                    contractId, "partial max close required", config.isEmergencyBorrowEnabled());
            appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_PARTIAL_MAX", partial, partialQty,
                    "Trying maximum affordable short cover after exact emergency retry failed.");
            OrderRequest partialRequest = emergencyRequest(originalRequest, partialQty, contractId);
            try {
                appendOrderAuditEvent(riskDecision, partialRequest, null, "EMERGENCY_CLOSE_PARTIAL_MAX",
                        "Emergency partial max cover BUY built from quoteFree and exchange rules");
                OrderResponse response = spotOrderService.createOrder(partialRequest);
                emergencyCloseEngine.recordSuccess(contractId);
                return attachRequestIdentity(response, partialRequest);
            } catch (Exception partialFailure) {
                appendOrderAuditEvent(riskDecision, partialRequest, null, "ORDER_REJECTED_BY_EXCHANGE", partialFailure.getMessage());
                EmergencyCloseEngine.EmergencyDecision next = emergencyCloseEngine.recordFailure(
                        contractId, partialFailure.getMessage(), config.isEmergencyBorrowEnabled());
                // The borrow path sizes the cover with exactCoverQty, not the smaller partial
                // quantity, and is tried only when the engine's latest decision is
                // BORROW_EMERGENCY.
                if (next.state() == EmergencyState.BORROW_EMERGENCY) {
                    appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", next, exactCoverQty,
                            "Emergency borrow is enabled; borrowing quote for cover only, not as entry/reversal.");
                    OrderResponse borrowedClose = tryEmergencyQuoteBorrowAndClose(riskDecision, originalRequest, exactCoverQty, contractId, latestSnapshot, rules);
                    if (borrowedClose != null) {
                        return borrowedClose;
                    }
                }
                // Pausing and the critical state are only marked and logged here; the method still
                // returns null and the position and liability are left as they are.
                if (next.pauseNewEntries()) {
                    appendEmergencyEvent(riskDecision, "EMERGENCY_CLOSE_PAUSE_NEW_ENTRIES", next, exactCoverQty,
                            "Emergency close failures reached circuit breaker level; new entries paused.");
                }
                if (next.state() == EmergencyState.CRITICAL_UNCLOSABLE_POSITION) {
                    appendEmergencyEvent(riskDecision, "CRITICAL_UNCLOSABLE_POSITION", next, exactCoverQty,
                            "Emergency close failed repeatedly; preserving position and liability state.");
                }
                return null;
            }
        }
    }

    /**
     * Borrows only the quote shortfall for the exact cover, then resends the cover. Worked
     * example: cover 2 at price 100 with 150 quote free needs 200, so the shortfall of 50 is
     * normalized down and borrowed. If free quote already covers the cost, the amount is zero and
     * nothing is borrowed.
     */
    private OrderResponse tryEmergencyQuoteBorrowAndClose(RiskDecision riskDecision,
                                                         OrderRequest originalRequest,
                                                         BigDecimal exactCoverQty,
                                                         String contractId,
                                                         AccountSnapshot accountSnapshot,
                                                         ExchangeInstrumentRules rules) {
        if (!config.isEmergencyBorrowEnabled()) {
            return null;
        }
        BigDecimal borrowAmount = emergencyQuoteBorrowAmount(exactCoverQty, riskDecision.getEntryPrice(), accountSnapshot, rules);
        if (borrowAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        // Uses USDT as the quote coin when the rules are missing or name no quote coin.
        String quoteCoin = rules == null || rules.getQuoteCoin() == null || rules.getQuoteCoin().isBlank()
                ? "USDT" : rules.getQuoteCoin();
        try {
            MarginLifecycleResult borrowResult = spotMarginBorrowManager == null
                    ? spotAccountService.borrow(quoteCoin, borrowAmount, riskDecision.getTraceId())
                    : spotMarginBorrowManager.borrow(quoteCoin, borrowAmount, riskDecision.getTraceId());
            appendExecutionEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", "EMERGENCY_CLOSE",
                    borrowAmount, borrowResult == null ? "UNKNOWN" : borrowResult.getStatus(),
                    "Emergency quote borrow requested strictly for short cover; not an entry, scale-in, or reversal.");
            // An unconfirmed or null borrow result is still logged above, but no cover order is
            // sent.
            if (borrowResult == null || !borrowResult.isConfirmed()) {
                return null;
            }
            OrderRequest request = emergencyRequest(originalRequest, exactCoverQty, contractId);
            appendOrderAuditEvent(riskDecision, request, null, "EMERGENCY_CLOSE_AFTER_BORROW",
                    "Retrying emergency short cover after quote borrow confirmation");
            OrderResponse response = spotOrderService.createOrder(request);
            emergencyCloseEngine.recordSuccess(contractId);
            return attachRequestIdentity(response, request);
        } catch (Exception exception) {
            appendExecutionEvent(riskDecision, "EMERGENCY_CLOSE_BORROW_QUOTE", "EMERGENCY_CLOSE",
                    borrowAmount, "FAILED", exception.getMessage());
            return null;
        }
    }

    /**
     * Marks the position with the engine's decision before logging, so the position state and the
     * event carry the same contract id, failure count, state and action.
     */
    private void appendEmergencyEvent(RiskDecision riskDecision,
                                     String event,
                                     EmergencyCloseEngine.EmergencyDecision decision,
                                     BigDecimal attemptedQty,
                                     String note) {
        positionManager.markEmergencyState(decision.positionContractId(), decision.failureCount(), decision.state(), decision.action());
        appendExecutionEvent(riskDecision, event, "EMERGENCY_CLOSE", attemptedQty, decision.state().name(),
                note + " | positionContractId=" + decision.positionContractId()
                        + "; failureCount=" + decision.failureCount()
                        + "; action=" + decision.action());
    }

    /**
     * The client order id is "emg-", up to the first 12 characters of the contract id, "-" and 8
     * random UUID characters; contract id "UNKNOWN" gives "emg-UNKNOWN-" plus 8 characters.
     * marketUnit baseCoin makes the quantity a base-asset amount.
     */
    private OrderRequest emergencyRequest(OrderRequest original, BigDecimal quantity, String contractId) {
        return original.toBuilder()
                .quantity(quantity)
                .marketUnit("baseCoin")
                .clientOrderId("emg-" + contractId.substring(0, Math.min(12, contractId.length())) + "-"
                        + UUID.randomUUID().toString().substring(0, 8))
                .build();
    }

    /**
     * Worked example: borrowed 1.2 plus interest 0.003 gives account debt 1.203; exposure
     * liabilities of 1.1 lose to it, so 1.203 is normalized down. Remaining size or the requested
     * quantity is used only when both debt figures are zero or less.
     */
    private BigDecimal emergencyExactCoverQty(OrderRequest originalRequest,
                                              Position position,
                                              AccountSnapshot accountSnapshot,
                                              SpotPortfolioSnapshot beforePortfolio,
                                              ExchangeInstrumentRules rules) {
        BigDecimal accountDebt = value(accountSnapshot == null ? null : accountSnapshot.getBaseBorrowed())
                .add(value(accountSnapshot == null ? null : accountSnapshot.getBaseInterest()));
        BigDecimal exposureDebt = beforePortfolio == null || beforePortfolio.getExposure() == null
                ? BigDecimal.ZERO : value(beforePortfolio.getExposure().totalBaseLiabilities());
        BigDecimal remainingSize = value(position == null ? null : position.getSize());
        BigDecimal requested = value(originalRequest == null ? null : originalRequest.getQuantity());
        // Prefer outstanding liability, then remaining position size, then the originally requested quantity
        BigDecimal raw = accountDebt.max(exposureDebt);
        if (raw.compareTo(BigDecimal.ZERO) <= 0) {
            raw = remainingSize;
        }
        if (raw.compareTo(BigDecimal.ZERO) <= 0) {
            raw = requested;
        }
        return QuantityNormalizer.normalizeBaseDown(config.getSymbol(), raw, rules);
    }

    /**
     * Quantity is capped by what quoteFree can buy at the reference price, with exchange rules
     * applied by the policy; a non-positive price returns zero before the policy is called.
     */
    private BigDecimal emergencyAffordableBaseQty(BigDecimal exactCoverQty,
                                                 BigDecimal referencePrice,
                                                 AccountSnapshot accountSnapshot,
                                                 ExchangeInstrumentRules rules) {
        BigDecimal price = value(referencePrice);
        if (price.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        return EmergencyCloseQuantityPolicy.partialMaxCoverQty(config.getSymbol(), exactCoverQty, price, quoteFree, rules);
    }

    /**
     * The shortfall is floored at zero before normalization, so free quote above the required
     * notional never produces a negative borrow.
     */
    private BigDecimal emergencyQuoteBorrowAmount(BigDecimal exactCoverQty,
                                                  BigDecimal referencePrice,
                                                  AccountSnapshot accountSnapshot,
                                                  ExchangeInstrumentRules rules) {
        BigDecimal required = QuantityNormalizer.estimateNotional(exactCoverQty, referencePrice);
        BigDecimal quoteFree = value(accountSnapshot == null ? null : accountSnapshot.getQuoteFree());
        BigDecimal shortfall = required.subtract(quoteFree).max(BigDecimal.ZERO);
        return QuantityNormalizer.normalizeQuoteDown(config.getSymbol(), shortfall, rules);
    }

    /**
     * String.valueOf turns a null message into the text "null", so a null exception or message
     * never matches and is never treated as insufficient balance.
     */
    private boolean isInsufficientBalance(Exception exception) {
        String message = exception == null ? "" : String.valueOf(exception.getMessage()).toLowerCase();
        return message.contains("insufficient balance")
                || message.contains("remaining quota is insufficient");
    }

    private String contractId(Position position, RiskDecision riskDecision) {
        if (position != null && position.getPositionContractId() != null && !position.getPositionContractId().isBlank()) {
            return position.getPositionContractId();
        }
        return riskDecision == null || riskDecision.getTraceId() == null || riskDecision.getTraceId().isBlank()
                ? "UNKNOWN" : riskDecision.getTraceId();
    }

    /**
     * True only for a listed protection type that also sets a positive stop-loss or take-profit; a
     * HOLD with neither set does not count.
     */
    private boolean isProtectionAction(PositionAction action) {
        return action != null
                && PROTECTION_ACTIONS.contains(action.getAction())
                && (hasProtectiveStop(action) || hasProtectiveTakeProfit(action));
    }

    private boolean hasProtectiveStop(PositionAction action) {
        return action.getUpdatedStopLoss() != null
                && action.getUpdatedStopLoss().compareTo(BigDecimal.ZERO) > 0;
    }

    private boolean hasProtectiveTakeProfit(PositionAction action) {
        return action.getUpdatedTakeProfit() != null
                && action.getUpdatedTakeProfit().compareTo(BigDecimal.ZERO) > 0;
    }

    /*
     * Manages the exchange side of spot positions: it places and mirrors protective stop orders, works
     * out margin buying power and leverage caps, trims account snapshots to a configured capital
     * budget, and undoes a margin borrow when the order that needed it fails. A protection update runs
     * in a fixed order. It cancels the earlier managed stops, then normalizes, prechecks and submits
     * one new stop. After that it updates the position manager, mirrors the new values into the spot
     * portfolio snapshot, and last appends a history record. Margin steps go through borrowManager and
     * the margin saga only when margin is active, and every step reads the same config and
     * tradingContext.
     */
    /**
     * In simulation no order reaches the exchange, but the skipped result is still passed to
     * positionManager so the local position takes on the new stop and take-profit. In live mode,
     * every exception becomes a failure result instead of being rethrown. That includes the
     * IOException thrown when normalization or precheck rejects the stop.
     */
    private ExecutionResult executeProtectionAction(PositionAction action, Position currentPosition) {
        if (isSimulation()) {
            ExecutionResult simulated = ExecutionResult.skipped(action.getTraceId(), "Spot protection simulated without exchange order");
            positionManager.updateFromPositionAction(action, simulated);
            return simulated;
        }
        try {
            ExchangeInstrumentRules rules = exchangeRuleService.requireRules();
            // Cancelling first means earlier managed stops do not stay open next to the new one,
            // each sized to the full position.
            cancelManagedProtectionOrders();
            OrderResponse stopOrder = null;
            // Only the stop-loss becomes an exchange order. A new take-profit is only mirrored
            // into the portfolio snapshot by mirrorProtectionState.
            if (hasProtectiveStop(action)) {
                stopOrder = submitProtectionOrder(
                        action,
                        currentPosition,
                        rules,
                        action.getUpdatedStopLoss(),
                        "sl"
                );
            }
            // An action with no protective stop still gives a recorded result, a skipped one, so
            // the position update and history entry happen either way.
            ExecutionResult result = stopOrder == null
                    ? ExecutionResult.skipped(action.getTraceId(), "Spot protection updated without creating exchange order")
                    : ExecutionResult.builder()
                    .traceId(action.getTraceId())
                    .executed(true)
                    .orderId(stopOrder.getOrderId())
                    .status(stopOrder.getStatus())
                    .message("Spot protection order submitted status=" + stopOrder.getStatus())
                    .timestamp(Instant.now())
                    .build();
            // The position manager is updated before the history append, so the record's position
            // field already shows the new protection.
            positionManager.updateFromPositionAction(action, result);
            mirrorProtectionState(action, stopOrder);
            // The recorded side is the closing side and the quantity is the whole position size,
            // the same values used for the stop order.
            executionHistoryStore.append(ExecutionRecord.builder()
                    .traceId(action.getTraceId())
                    .timestamp(Instant.now().toEpochMilli())
                    .event("SPOT_PROTECTION_SUBMITTED")
                    .source("EXECUTOR")
                    .symbol(config.getSymbol())
                    .side(oppositeSide(currentPosition).name())
                    .price(currentPosition.getCurrentPrice())
                    .qty(currentPosition.getSize())
                    .status(result.getStatus().name())
                    .exchangeOrderId(stopOrder == null ? null : stopOrder.getOrderId())
                    .note(action.getReason())
                    .positionAction(action)
                    .position(positionManager.getCurrentPosition())
                    .build());
            return result;
        } catch (Exception exception) {
            logger.errorEvent("spot_executor", "protection_execution_failure", action.getTraceId(), action, exception);
            return ExecutionResult.failure(action.getTraceId(), "Spot protection execution failed: " + exception.getMessage());
        }
    }

    /**
     * Managed stops are recognised only by the "protect-" client order id prefix that
     * protectionClientOrderId produces. Orders without a client id or an exchange order id are
     * left alone.
     */
    private void cancelManagedProtectionOrders() {
        for (OrderResponse order : getOpenOrders()) {
            String clientOrderId = order.getClientOrderId();
            if (clientOrderId != null && clientOrderId.startsWith("protect-") && order.getOrderId() != null) {
                try {
                    spotOrderService.cancelOrder(order.getOrderId());
                } catch (IOException exception) {
                    throw new IllegalStateException("managed protection order cancel failed: " + exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * Builds a stop market order that triggers at triggerPrice and closes the whole position on
     * the opposite side. It then sends the order through the same normalization and precheck as
     * regular orders, and a rejection at either stage is thrown as an IOException carrying the
     * reason.
     */
    private OrderResponse submitProtectionOrder(
            PositionAction action,
            Position currentPosition,
            ExchangeInstrumentRules rules,
            BigDecimal triggerPrice,
            String protectionKind
    ) throws IOException {
        // The policy is built from the current execution mode, the normal and aggressive reserve
        // percentages, whether margin is active, and the config's auto-adjust switches, so the
        // stop is sized under the same rules as entries.
        ExecutionPolicy policy = ExecutionPolicy.fromMode(
                tradingContext.executionMode(),
                BigDecimal.valueOf(config.getMinBalanceReservePct()),
                BigDecimal.valueOf(config.getAggressiveMinBalanceReservePct()),
                isMarginActive(),
                config.isAutoAdjustQuantity(),
                config.isAutoAdjustPrice(),
                config.isAllowMinQtyBumpInAggressiveMode()
        );
        OrderRequest request = OrderRequest.builder()
                .traceId(action.getTraceId())
                .symbol(config.getSymbol())
                .side(oppositeSide(currentPosition))
                .quantity(currentPosition.getSize())
                .orderType("Market")
                .orderFilter("StopOrder")
                .timeInForce("IOC")
                .triggerPrice(triggerPrice)
                .clientOrderId(protectionClientOrderId(action.getTraceId(), protectionKind))
                .marginBorrowEnabled(isMarginActive())
                .build();
        NormalizedExecutionRequest normalized = executionNormalizer.normalize(
                request,
                rules,
                currentPosition.getCurrentPrice(),
                policy
        );
        if (!normalized.isExecutable()) {
            throw new IOException(normalized.getRejectionReason());
        }
        // Precheck sees the normalized request, so any quantity or price adjustment made during
        // normalization carries into the final order.
        OrderPrecheckResult precheck = precheckOrder(normalized.getRequest(), rules, currentPosition.getCurrentPrice(), action.getTraceId(), "protection", null);
        if (!precheck.executable()) {
            throw new IOException(precheck.rejectionReason());
        }
        // Restore the stop-order fields that normalization and precheck may have dropped.
        OrderRequest protectionRequest = precheck.request().toBuilder()
                .orderFilter(request.getOrderFilter())
                .timeInForce(request.getTimeInForce())
                .triggerPrice(triggerPrice)
                .clientOrderId(request.getClientOrderId())
                .marginBorrowEnabled(request.isMarginBorrowEnabled())
                .build();
        return spotOrderService.createOrder(protectionRequest);
    }

    /**
     * Does nothing when no spot portfolio snapshot exists. When the action carries no new stop or
     * take-profit, the current value is kept, and the stop order id changes only when an order was
     * submitted. The notes list is replaced, not added to.
     */
    private void mirrorProtectionState(PositionAction action, OrderResponse stopOrder) {
        Optional<SpotPortfolioSnapshot> maybeSnapshot = positionManager.currentSpotPortfolio();
        if (maybeSnapshot.isEmpty()) {
            return;
        }
        SpotPortfolioSnapshot current = maybeSnapshot.get();
        SpotPortfolioSnapshot updated = current.toBuilder()
                .stopLoss(hasProtectiveStop(action) ? action.getUpdatedStopLoss() : current.getStopLoss())
                .takeProfit(hasProtectiveTakeProfit(action) ? action.getUpdatedTakeProfit() : current.getTakeProfit())
                .stopOrderId(stopOrder == null ? current.getStopOrderId() : stopOrder.getOrderId())
                .notes(List.of("spot protection mirrored into exchange snapshot"))
                .build();
        exchangePortfolioManager.replaceSnapshot(updated);
    }

    /**
     * Any side other than SELL, including BUY, maps to SELL.
     */
    private SignalType oppositeSide(Position position) {
        return position.getSide() == SignalType.SELL ? SignalType.BUY : SignalType.SELL;
    }

    /**
     * A name-based UUID makes the id the same every time for a given traceId and kind, so a
     * retried protection call reuses its client order id. With hyphens removed the UUID is 32 hex
     * characters. Taking 21 of them means "protect-sl-" (11 characters) plus the suffix comes to
     * 32 characters.
     */
    private String protectionClientOrderId(String traceId, String protectionKind) {
        String suffix = UUID.nameUUIDFromBytes((traceId + "-" + protectionKind).getBytes(StandardCharsets.UTF_8))
                .toString()
                .replace("-", "");
        return "protect-" + protectionKind + "-" + suffix.substring(0, 21);
    }

    /**
     * All four conditions must hold. A marginLevel of exactly 1 counts as inactive.
     */
    private boolean isMarginActive() {
        return tradingContext.tradingMode() == TradingMode.SPOT_MARGIN
                && tradingContext.marginEnabled()
                && tradingContext.marginLevel() != null
                && tradingContext.marginLevel().compareTo(BigDecimal.ONE) > 0;
    }

    /**
     * A null margin level, or one below 1, is treated as 1. For example, 0.5 becomes 1 and 3 stays
     * 3.
     */
    private BigDecimal marginFactor() {
        BigDecimal configured = tradingContext.marginLevel() == null ? BigDecimal.ONE : tradingContext.marginLevel();
        return configured.compareTo(BigDecimal.ONE) < 0 ? BigDecimal.ONE : configured;
    }

    /**
     * The requested leverage is the margin factor capped at the configured maximum (at least 1).
     * For example, marginLevel 5 with a maximum of 3 gives 3. In aggressive mode a 4% stop gives
     * 0.10 / 0.04 = 2.5, so the result is 2.5. A zero stop distance, which comes from missing or
     * non-positive prices, leaves the requested value unchanged.
     */
    private BigDecimal marginLeverageCap(BigDecimal entryPrice, BigDecimal stopLoss) {
        BigDecimal configured = BigDecimal.valueOf(Math.max(1, config.getMaxConfiguredLeverage()));
        BigDecimal requested = marginFactor().min(configured).max(BigDecimal.ONE);
        if (tradingContext.executionMode() != ExecutionMode.AGGRESSIVE) {
            return requested;
        }
        BigDecimal stopDistancePct = stopDistancePct(entryPrice, stopLoss);
        if (stopDistancePct.compareTo(BigDecimal.ZERO) <= 0) {
            return requested;
        }
        // In aggressive mode, limit leverage so the stop distance risks at most AGGRESSIVE_MAX_ACCOUNT_RISK.
        BigDecimal compatible = AGGRESSIVE_MAX_ACCOUNT_RISK.divide(stopDistancePct, 8, RoundingMode.DOWN)
                .max(BigDecimal.ONE);
        return requested.min(compatible).max(BigDecimal.ONE);
    }

    /**
     * Extra buying power is quoteFree × (leverage cap − 1). For example, 1000 at a cap of 3 gives
     * 2000. When the exchange reports a positive borrowable amount for the quote asset, the
     * smaller of the two is used. Otherwise only the leverage figure counts. So availableBalance
     * becomes 3000 and totalBalance stays as it was.
     */
    private AccountSnapshot withMarginBuyingPower(AccountSnapshot snapshot, RiskDecision riskDecision) {
        BigDecimal quoteFree = value(snapshot.getQuoteFree());
        BigDecimal leverageBorrowCapacity = quoteFree
                .multiply(marginLeverageCap(
                        riskDecision == null ? null : riskDecision.getEntryPrice(),
                        riskDecision == null ? null : riskDecision.getAdjustedStopLoss()
                ).subtract(BigDecimal.ONE))
                .max(BigDecimal.ZERO);
        BorrowingStatus borrowing = borrowingStatus();
        BigDecimal borrowableQuote = effectiveBorrowCapacityForAsset(
                snapshot == null ? null : snapshot.getQuoteAsset(),
                "none",
                borrowing
        );
        // A non-positive exchange figure is taken as "not reported" rather than "nothing
        // borrowable", so the leverage-derived capacity alone applies.
        BigDecimal effectiveBorrowCapacity = borrowableQuote.compareTo(BigDecimal.ZERO) > 0
                ? borrowableQuote.min(leverageBorrowCapacity)
                : leverageBorrowCapacity;
        BigDecimal effectiveAvailable = quoteFree.add(effectiveBorrowCapacity).setScale(8, RoundingMode.HALF_UP);
        return AccountSnapshot.builder()
                .totalBalance(snapshot.getTotalBalance())
                .availableBalance(effectiveAvailable)
                .usedMargin(snapshot.getUsedMargin())
                .unrealizedPnl(snapshot.getUnrealizedPnl())
                .baseAsset(snapshot.getBaseAsset())
                .quoteAsset(snapshot.getQuoteAsset())
                .baseFree(snapshot.getBaseFree())
                .baseLocked(snapshot.getBaseLocked())
                .baseBorrowed(snapshot.getBaseBorrowed())
                .baseInterest(snapshot.getBaseInterest())
                .quoteFree(snapshot.getQuoteFree())
                .quoteLocked(snapshot.getQuoteLocked())
                .quoteBorrowed(snapshot.getQuoteBorrowed())
                .quoteInterest(snapshot.getQuoteInterest())
                .openOrdersCount(snapshot.getOpenOrdersCount())
                .source(snapshot.getSource() + "_MARGIN")
                .build();
    }

    /**
     * Gives the relative distance between entry and stop. For example, entry 100 and stop 96 give
     * 0.04. A non-positive entry or stop gives 0, which turns off the aggressive leverage cap.
     */
    private BigDecimal stopDistancePct(BigDecimal entryPrice, BigDecimal stopLoss) {
        BigDecimal entry = value(entryPrice);
        BigDecimal stop = value(stopLoss);
        if (entry.compareTo(BigDecimal.ZERO) <= 0 || stop.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return entry.subtract(stop).abs().divide(entry, 8, RoundingMode.HALF_UP);
    }

    /**
     * A null snapshot, a source starting with "BYBIT" (any case), or a non-positive configured
     * initial balance returns the input unchanged. Otherwise every quote figure is capped to a
     * budget, which is the smaller of the real total and the configured balance.
     */
    private AccountSnapshot applyCapitalBudget(AccountSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        if (snapshot.getSource() != null && snapshot.getSource().toUpperCase().startsWith("BYBIT")) {
            return snapshot;
        }
        BigDecimal configuredBudget = BigDecimal.valueOf(config.getInitialBalance()).setScale(8, RoundingMode.HALF_UP);
        if (configuredBudget.compareTo(BigDecimal.ZERO) <= 0) {
            return snapshot;
        }
        BigDecimal totalBalance = value(snapshot.getTotalBalance());
        // When the total balance is not positive, the configured budget is used as the total.
        BigDecimal budget = totalBalance.compareTo(BigDecimal.ZERO) > 0
                ? totalBalance.min(configuredBudget)
                : configuredBudget;
        BigDecimal availableBalance = value(snapshot.getAvailableBalance()).min(budget);
        BigDecimal quoteFree = value(snapshot.getQuoteFree()).min(budget);
        // Locked funds may only fill the budget that free funds leave over. For example, with
        // budget 1000, quoteFree 800 and quoteLocked 500, the locked amount becomes min(500, 200)
        // = 200, so free plus locked never exceeds the budget.
        BigDecimal quoteLocked = value(snapshot.getQuoteLocked()).min(budget.subtract(quoteFree).max(BigDecimal.ZERO));
        return AccountSnapshot.builder()
                .totalBalance(budget)
                .availableBalance(availableBalance)
                .usedMargin(value(snapshot.getUsedMargin()))
                .unrealizedPnl(value(snapshot.getUnrealizedPnl()))
                .baseAsset(snapshot.getBaseAsset())
                .quoteAsset(snapshot.getQuoteAsset())
                .baseFree(value(snapshot.getBaseFree()))
                .baseLocked(value(snapshot.getBaseLocked()))
                .baseBorrowed(value(snapshot.getBaseBorrowed()))
                .baseInterest(value(snapshot.getBaseInterest()))
                .quoteFree(quoteFree)
                .quoteLocked(quoteLocked)
                .quoteBorrowed(value(snapshot.getQuoteBorrowed()))
                .quoteInterest(value(snapshot.getQuoteInterest()))
                .openOrdersCount(snapshot.getOpenOrdersCount())
                .source(snapshot.getSource())
                .build();
    }

    /**
     * Returns null when margin is inactive, so callers must handle a null lifecycle result as well
     * as a confirmed or failed one.
     */
    private MarginLifecycleResult maybeBorrowBeforeOrder(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            SpotPortfolioSnapshot beforePortfolio,
            MarginOperationRecord operation
    ) {
        if (!isMarginActive()) {
            return null;
        }
        return borrowManager.maybeBorrowBeforeOrder(decision, plan, beforePortfolio, operation);
    }

    /**
     * Returns null when margin is inactive. Otherwise the repay decision is passed on to
     * borrowManager.
     */
    private MarginLifecycleResult maybeRepayAfterOrder(
            RiskDecision decision,
            OrderResponse response,
            SpotMarginExecutionPlan plan,
            SpotPortfolioSnapshot beforePortfolio,
            AccountSnapshot beforeSnapshot,
            MarginOperationRecord operation
    ) {
        if (!isMarginActive()) {
            return null;
        }
        return borrowManager.maybeRepayAfterOrder(decision, response, plan, beforePortfolio, operation);
    }

    /**
     * Returns the operation unchanged unless a borrow was confirmed for a positive plan amount.
     * Otherwise it repays the full planned borrow amount, records the outcome in the saga, and
     * appends a start event and a completed or degraded event. A final compensation record is
     * always written.
     */
    private MarginOperationRecord compensateBorrowAfterSubmitFailure(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            MarginLifecycleResult borrowResult,
            MarginOperationRecord operation,
            String failureReason
    ) {
        if (decision == null
                || plan == null
                || borrowResult == null
                || !borrowResult.isConfirmed()
                || value(plan.getBorrowAmount()).compareTo(BigDecimal.ZERO) <= 0) {
            return operation;
        }
        BigDecimal repayAmount = value(plan.getBorrowAmount());
        appendBorrowCompensationEvent(
                decision,
                plan,
                "BORROW_COMPENSATION_STARTED",
                "Borrow compensation started after order failure: " + failureReason
        );
        // Without a saga operation, the repay is still attempted, but no saga state is changed.
        if (operation != null) {
            operation = marginExecutionSaga.markRepayRequested(operation, repayAmount);
        }
        MarginLifecycleResult repayResult = borrowManager.repay(
                plan.getBorrowCoin(),
                repayAmount,
                decision.getTraceId()
        );
        if (operation != null) {
            if (repayResult != null && repayResult.isConfirmed()) {
                // The outstanding liability comes from a fresh snapshot taken after the repay,
                // because the repay amount alone does not show any interest or other debt still
                // owed.
                AccountSnapshot afterRepaySnapshot = safeAccountSnapshot();
                BigDecimal outstanding = currentLiabilityForAsset(afterRepaySnapshot, plan.getBorrowCoin());
                operation = marginExecutionSaga.markRepayResult(
                        operation,
                        repayAmount,
                        outstanding,
                        repayResult.getTransactionReference()
                );
                marginExecutionSaga.recordLiability(operation, afterRepaySnapshot, "ENGINE", TruthLevel.EXCHANGE_CONFIRMED);
                appendBorrowCompensationEvent(
                        decision,
                        plan,
                        "BORROW_COMPENSATION_COMPLETED",
                        "Borrow compensation completed after confirmed repay"
                );
            } else {
                // A failed or unconfirmed repay is marked recoverable with UNKNOWN truth, since
                // the exchange's real debt could not be confirmed.
                operation = marginExecutionSaga.markRecoverableFailure(
                        operation,
                        "Order submit failed after borrow; automatic repay failed. reason=" + failureReason,
                        TruthLevel.UNKNOWN
                );
                appendBorrowCompensationEvent(
                        decision,
                        plan,
                        "DEGRADED_RECOVERY",
                        "Borrow compensation failed; manual/retry recovery required: " + failureReason
                );
            }
        }
        // This record is written whether or not a saga operation exists, and its status is REPAID
        // only for a confirmed repay.
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(decision.getTraceId())
                .timestamp(Instant.now().toEpochMilli())
                .event("MARGIN_SUBMIT_COMPENSATION")
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(decision.getSignalType().name())
                .price(decision.getEntryPrice())
                .qty(plan.getOrderQty())
                .status(repayResult != null && repayResult.isConfirmed() ? "REPAID" : "REPAY_FAILED")
                .note("Borrow compensated after submit failure | borrowCoin=" + plan.getBorrowCoin()
                        + " borrowAmount=" + plan.getBorrowAmount()
                        + " failureReason=" + failureReason)
                .riskDecision(decision)
                .build());
        return operation;
    }

    /**
     * Silently does nothing when the decision or plan is null. The status field holds the borrow
     * coin, or NO_BORROW when the plan has none, so compensation events can be filtered by asset.
     */
    private void appendBorrowCompensationEvent(
            RiskDecision decision,
            SpotMarginExecutionPlan plan,
            String event,
            String note
    ) {
        if (decision == null || plan == null) {
            return;
        }
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(decision.getTraceId())
                .timestamp(System.currentTimeMillis())
                .event(event)
                .source("EXECUTOR")
                .symbol(config.getSymbol())
                .side(decision.getSignalType() == null ? "NONE" : decision.getSignalType().name())
                .price(decision.getEntryPrice())
                .qty(plan.getOrderQty())
                .status(plan.getBorrowCoin() == null ? "NO_BORROW" : plan.getBorrowCoin())
                .note(note + " | borrowCoin=" + plan.getBorrowCoin()
                        + " borrowAmount=" + plan.getBorrowAmount())
                .riskDecision(decision)
                .position(positionManager.getCurrentPosition())
                .build());
    }

    /*
     * Recovers and audits margin-backed spot orders and reports whether new entries must wait.
     * Recovery runs in a fixed order. Active margin operations still awaiting confirmation are
     * re-queried on the exchange. Confirmed fills are recorded and pushed into the position manager
     * and the borrow manager's liability record. Orphan liabilities are then reconciled, and the
     * remaining pending operations recovered. Entry gating and post-fill exposure checks read the same
     * shared state: live account snapshots, the spot portfolio and borrowManager.activeOperations().
     * canonicalTrades merges stored execution history with recent exchange executions into one
     * time-ordered trade list.
     */
    /*
     * Implements ExecutionEngine for the spot market. Most margin behaviour is handed to the saga, the
     * borrow manager and the emergency-close engine held in the fields below.
     */
    /**
     * Runs after a margin order is submitted and does nothing unless the response is FILLED or
     * PARTIALLY_FILLED. Exposure counts as opened when net base has moved the way the side
     * intends. Example: a BUY planned as REPAY_BASE_AFTER_BUY that starts at netBase -2 and buys 2
     * ends at 0, which counts as a completed cover. The same BUY without that intent fails,
     * because it needs netBase > 0.
     */
    private void verifyMarginExposureOpened(RiskDecision decision,
                                            OrderResponse buyResponse,
                                            SpotMarginExecutionPlan plan,
                                            MarginLifecycleResult borrowResult,
                                            AccountSnapshot afterAccountSnapshot,
                                            MarginOperationRecord operation) {
        if (buyResponse == null || (buyResponse.getStatus() != OrderStatus.FILLED && buyResponse.getStatus() != OrderStatus.PARTIALLY_FILLED)) {
            return;
        }
        // When no portfolio is available, exposure stays null, so both sides treat exposure as not
        // opened and fall into deferral or compensation below.
        SpotPortfolioSnapshot afterPortfolio = currentSpotPortfolio().orElse(null);
        SpotExposure exposure = afterPortfolio == null ? null : afterPortfolio.getExposure();
        boolean exposureOpened = false;
        if (decision.getSignalType() == SignalType.BUY) {
            boolean coverCompleted = plan != null
                    && plan.getRepaymentIntent() == SpotMarginRepaymentIntent.REPAY_BASE_AFTER_BUY
                    && exposure != null
                    && exposure.netBase().compareTo(BigDecimal.ZERO) >= 0;
            exposureOpened = coverCompleted || exposure != null && exposure.netBase().compareTo(BigDecimal.ZERO) > 0;
        } else if (decision.getSignalType() == SignalType.SELL) {
            exposureOpened = exposure != null && exposure.netBase().compareTo(BigDecimal.ZERO) < 0;
        }
        // The liability check applies only when the plan borrows; a null plan or one that needs no
        // borrow passes outright.
        boolean liabilityCoherent = plan == null
                || !plan.requiresBorrow()
                || currentLiabilityForSide(afterAccountSnapshot, decision.getSignalType()).compareTo(BigDecimal.ZERO) >= 0;
        if (!exposureOpened || !liabilityCoherent) {
            // A filled order with a linked liability is not rolled back. The mismatch is logged
            // and the method returns normally, leaving confirmation to a later balance read while
            // the local position is still written by the caller.
            if (hasAssociatedMarginLiability(decision, plan, operation, borrowResult)) {
                logger.warnEvent("spot_executor", "margin_exposure_confirmation_deferred", decision.getTraceId(), Map.of(
                        "side", decision.getSignalType(),
                        "orderId", buyResponse.getOrderId() == null ? "" : buyResponse.getOrderId(),
                        "operationId", operation == null ? "" : operation.getOperationId(),
                        "liabilityAsset", operation == null ? "" : operation.getLiabilityAsset(),
                        "borrowCoin", plan == null ? "" : plan.getBorrowCoin(),
                        "netBase", exposure == null ? BigDecimal.ZERO : exposure.netBase(),
                        "baseFree", exposure == null ? BigDecimal.ZERO : exposure.getBaseFree(),
                        "quoteBorrowed", afterAccountSnapshot == null ? BigDecimal.ZERO : value(afterAccountSnapshot.getQuoteBorrowed()),
                        "baseBorrowed", afterAccountSnapshot == null ? BigDecimal.ZERO : value(afterAccountSnapshot.getBaseBorrowed()),
                        "reason", "filled margin order has associated liability; local position will be materialized before delayed exchange balance confirmation"
                ));
                return;
            }
            // Compensation runs before the exception, so the borrow is unwound before the caller
            // sees the failure; swapping the two would leave the borrowed funds outstanding.
            compensateBorrowAfterSubmitFailure(
                    decision,
                    plan,
                    borrowResult,
                    operation,
                    "exchange did not report open exposure after order submit; orderId=" + buyResponse.getOrderId()
            );
            throw new IllegalStateException("margin order did not result in confirmed open exposure");
        }
    }

    /**
     * True only when decision, plan and operation are all present, the operation names a non-blank
     * liability asset, and either the plan called for a borrow or the borrow result was confirmed.
     */
    private boolean hasAssociatedMarginLiability(RiskDecision decision,
                                                 SpotMarginExecutionPlan plan,
                                                 MarginOperationRecord operation,
                                                 MarginLifecycleResult borrowResult) {
        if (decision == null || plan == null || operation == null) {
            return false;
        }
        String liabilityAsset = operation.getLiabilityAsset();
        boolean liabilityLinked = liabilityAsset != null && !liabilityAsset.isBlank();
        boolean borrowConfirmed = borrowResult != null && borrowResult.isConfirmed();
        return liabilityLinked && (plan.requiresBorrow() || borrowConfirmed);
    }

    /**
     * BUY sums quote borrowed plus quote interest, and any other side sums the base pair. A null
     * snapshot or side gives zero, which still passes the caller's >= 0 check.
     */
    private BigDecimal currentLiabilityForSide(AccountSnapshot snapshot,
                                               SignalType side) {
        if (snapshot == null || side == null) {
            return BigDecimal.ZERO;
        }
        return side == SignalType.BUY
                ? value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest()))
                : value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest()));
    }

    /**
     * Produces a single log line such as "<modeLabel> order submitted mode=<tradingMode>
     * action=<actionType> status=<status>". A borrow or repay segment is appended only when that
     * lifecycle result is present.
     */
    private String buildMarginAwareMessage(String modeLabel,
                                           String actionType,
                                           OrderResponse buyResponse,
                                           MarginLifecycleResult borrowResult,
                                           MarginLifecycleResult repayResult) {
        StringBuilder message = new StringBuilder("%s order submitted mode=%s action=%s status=%s"
                .formatted(modeLabel, tradingMode(), actionType, buyResponse.getStatus()));
        if (borrowResult != null) {
            message.append(" borrow=").append(borrowResult.getStatus()).append(":").append(borrowResult.getAsset());
        }
        if (repayResult != null) {
            message.append(" repay=").append(repayResult.getStatus()).append(":").append(repayResult.getAsset());
        }
        return message.toString();
    }

    /**
     * Swallows any failure of getAccountSnapshot and returns a snapshot with only zero base and
     * quote borrowed set, so liability recording during recovery proceeds instead of aborting.
     */
    private AccountSnapshot safeAccountSnapshot() {
        try {
            return getAccountSnapshot();
        } catch (Exception exception) {
            return AccountSnapshot.builder()
                    .baseBorrowed(BigDecimal.ZERO)
                    .quoteBorrowed(BigDecimal.ZERO)
                    .build();
        }
    }

    /**
     * Local history is loaded first. On a duplicate exchange order id, a later history record
     * overwrites an earlier one. Exchange executions are only added for ids not already present,
     * so stored history wins over exchange data.
     */
    private List<OrderResponse> canonicalTrades() {
        Map<String, OrderResponse> tradesByOrderId = new LinkedHashMap<>();
        List<ExecutionRecord> history = executionHistoryStore.loadAll() == null ? List.of() : executionHistoryStore.loadAll();
        // Only filled or partially filled records for the configured symbol (case-insensitive)
        // with an exchange order id, price, quantity and side are kept. Any side other than SELL
        // is normalised to "Buy".
        history.stream()
                .filter(record -> config.getSymbol().equalsIgnoreCase(record.getSymbol()))
                .filter(record -> record.getExchangeOrderId() != null && !record.getExchangeOrderId().isBlank())
                .filter(record -> "FILLED".equalsIgnoreCase(record.getStatus()) || "PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()))
                .filter(record -> record.getPrice() != null && record.getQty() != null && record.getSide() != null)
                .forEach(record -> tradesByOrderId.put(record.getExchangeOrderId(), OrderResponse.builder()
                        .orderId(record.getExchangeOrderId())
                        .symbol(record.getSymbol())
                        .side("SELL".equalsIgnoreCase(record.getSide()) ? "Sell" : "Buy")
                        .status("PARTIALLY_FILLED".equalsIgnoreCase(record.getStatus()) ? OrderStatus.PARTIALLY_FILLED : OrderStatus.FILLED)
                        .executedQty(record.getQty())
                        .averagePrice(record.getPrice())
                        .rawStatus(record.getStatus())
                        .executedAtEpochMillis(record.getTimestamp())
                        .build()));

        // Exchange history is best effort: any exception is logged and the stored history alone is
        // returned.
        try {
            List<OrderResponse> exchangeTrades = spotOrderService.getRecentExecutions(50, 5);
            if (exchangeTrades == null) {
                exchangeTrades = List.of();
            }
            for (OrderResponse trade : exchangeTrades) {
                // Exchange trades without an order id are skipped because the map is keyed by
                // order id.
                if (trade.getOrderId() != null && !tradesByOrderId.containsKey(trade.getOrderId())) {
                    tradesByOrderId.put(trade.getOrderId(), trade);
                }
            }
        } catch (Exception exception) {
            logger.warnEvent("spot_executor", "canonical_trade_history_best_effort", null, exception.getMessage());
        }

        // Sorted oldest first. Null timestamps map to Long.MIN_VALUE and lead the list, and the
        // stable sort keeps insertion order among equal timestamps.
        return tradesByOrderId.values().stream()
                .sorted(Comparator.comparing(trade -> trade.getExecutedAtEpochMillis() == null ? Long.MIN_VALUE : trade.getExecutedAtEpochMillis()))
                .toList();
    }

    /**
     * Walks from the newest trade backwards and returns the first positive average price. For
     * average prices [100, 0, null] it returns 100. An empty or null list, or no positive price,
     * gives zero.
     */
    private BigDecimal latestExecutionPrice(List<OrderResponse> trades) {
        if (trades == null || trades.isEmpty()) {
            return BigDecimal.ZERO;
        }
        for (int index = trades.size() - 1; index >= 0; index--) {
            OrderResponse trade = trades.get(index);
            BigDecimal price = value(trade == null ? null : trade.getAveragePrice());
            if (price.compareTo(BigDecimal.ZERO) > 0) {
                return price;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Resolves the configured symbol on every call rather than caching the result.
     */
    private String symbolBaseAsset() {
        return SymbolResolver.resolve(config.getSymbol()).getBaseAsset();
    }

    private String symbolQuoteAsset() {
        return SymbolResolver.resolve(config.getSymbol()).getQuoteAsset();
    }

    /**
     * A BUY taken while the portfolio is net short (netBase < 0) covers borrowed base, so the
     * liability is the base asset. Otherwise BUY maps to quote and every other side, null
     * included, maps to base.
     */
    private String liabilityAssetFor(SignalType side, SpotPortfolioSnapshot beforePortfolio) {
        if (side == SignalType.BUY && beforePortfolio != null && beforePortfolio.getExposure() != null && beforePortfolio.getExposure().netBase().compareTo(BigDecimal.ZERO) < 0) {
            return symbolBaseAsset();
        }
        return side == SignalType.BUY ? symbolQuoteAsset() : symbolBaseAsset();
    }

    /**
     * Matches the asset against the snapshot's base asset first, then its quote asset, both
     * case-insensitively, and returns borrowed plus interest at scale 8 HALF_UP. An unmatched
     * asset gives 0.00000000, while a null asset or snapshot returns an unscaled zero.
     */
    private BigDecimal currentLiabilityForAsset(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest())).setScale(8, RoundingMode.HALF_UP);
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest())).setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Uses the same base-then-quote matching as currentLiabilityForAsset, but returns the free
     * balance of the matched asset at scale 8.
     */
    private BigDecimal availableToRepay(AccountSnapshot snapshot, String asset) {
        if (snapshot == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(snapshot.getBaseAsset())) {
            return value(snapshot.getBaseFree()).setScale(8, RoundingMode.HALF_UP);
        }
        if (asset.equalsIgnoreCase(snapshot.getQuoteAsset())) {
            return value(snapshot.getQuoteFree()).setScale(8, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * Pending order confirmations are resolved first, so recovered fills already reach the
     * position and liability records before orphan liabilities are reconciled against the fresh
     * exchange portfolio. The final recovery prefers the position manager's portfolio and falls
     * back to the exchange one.
     */
    @Override
    public List<MarginOperationRecord> recoverPendingMarginOperations(String traceId) {
        if (!isMarginActive()) {
            return List.of();
        }
        recoverPendingOrderConfirmations(traceId);
        SpotPortfolioSnapshot exchangePortfolio = currentSpotPortfolio().orElse(null);
        borrowManager.reconcileOrphanLiabilities(traceId, exchangePortfolio);
        SpotPortfolioSnapshot livePortfolio = positionManager.currentSpotPortfolio().orElse(exchangePortfolio);
        return borrowManager.recoverPendingMarginOperations(traceId, livePortfolio);
    }

    /**
     * True only when margin is active and at least one active operation is still awaiting order
     * confirmation.
     */
    @Override
    public boolean hasPendingConfirmations() {
        if (!isMarginActive()) {
            return false;
        }
        return borrowManager.activeOperations().stream().anyMatch(this::isPendingConfirmationOperation);
    }

    /**
     * Checks run cheapest-signal first: circuit breaker, then outstanding liability in a live
     * snapshot, then active operations. getAccountSnapshot is called directly here, so its
     * failures reach the caller.
     */
    @Override
    public boolean hasEntryBlockingMarginState() {
        if (!isMarginActive()) {
            return false;
        }
        if (emergencyCloseEngine.shouldPauseNewEntries()) {
            return true;
        }
        AccountSnapshot snapshot = getAccountSnapshot();
        if (hasActionableLiability(snapshot)) {
            return true;
        }
        return borrowManager.activeOperations().stream().anyMatch(this::isEntryBlockingOperation);
    }

    /**
     * Uses the same check order as hasEntryBlockingMarginState, so the reason names the condition
     * that blocked. It reads its own snapshot, though, and the two calls can see different
     * balances.
     */
    @Override
    public String entryBlockingReason() {
        if (!isMarginActive()) {
            return "NONE";
        }
        if (emergencyCloseEngine.shouldPauseNewEntries()) {
            return "EMERGENCY_CLOSE_CIRCUIT_BREAKER";
        }
        AccountSnapshot snapshot = getAccountSnapshot();
        if (hasActionableLiability(snapshot)) {
            // Example: baseBorrowed 0.5 and baseInterest 0.001 give baseOutstanding 0.50100000.
            BigDecimal baseOutstanding = value(snapshot.getBaseBorrowed()).add(value(snapshot.getBaseInterest())).setScale(8, RoundingMode.HALF_UP);
            BigDecimal quoteOutstanding = value(snapshot.getQuoteBorrowed()).add(value(snapshot.getQuoteInterest())).setScale(8, RoundingMode.HALF_UP);
            return "OPEN_MARGIN_LIABILITY baseOutstanding=%s quoteOutstanding=%s source=%s"
                    .formatted(baseOutstanding, quoteOutstanding, snapshot.getSource() == null ? "UNKNOWN" : snapshot.getSource());
        }
        // Only the first blocking operation is reported, in activeOperations() order; without one
        // the result is "NONE".
        return borrowManager.activeOperations().stream()
                .filter(this::isEntryBlockingOperation)
                .findFirst()
                .map(operation -> "ACTIVE_MARGIN_OPERATION step=%s operationId=%s liabilityAsset=%s reason=%s"
                        .formatted(operation.getStep(), operation.getOperationId(), operation.getLiabilityAsset(), operation.getStatusReason()))
                .orElse("NONE");
    }

    @Override
    public boolean hasEmergencyCircuitBreaker() {
        return emergencyCloseEngine.shouldPauseNewEntries();
    }

    @Override
    public String emergencyCircuitBreakerReason() {
        return emergencyCloseEngine.shouldPauseNewEntries() ? "EMERGENCY_CLOSE_CIRCUIT_BREAKER" : "NONE";
    }

    /**
     * Each pending operation is handled on its own. If still pending or unanswered, it is logged
     * and left for the next pass. On a fill it is marked and applied. On a failure it is marked as
     * a recoverable exchange-confirmed failure for borrow recovery. Any other terminal status only
     * gets markOrderState.
     */
    private void recoverPendingOrderConfirmations(String traceId) {
        for (MarginOperationRecord operation : borrowManager.activeOperations()) {
            if (!isPendingConfirmationOperation(operation)) {
                continue;
            }
            Optional<OrderResponse> reconciled = queryPendingOperationOrder(traceId, operation);
            if (reconciled.isEmpty() || isPendingStatus(reconciled.get().getStatus())) {
                logger.warnEvent("spot_executor", "pending_confirmation_still_unresolved", traceId, Map.of(
                        "operationId", operation.getOperationId(),
                        "orderIds", operation.getLinkedOrderIds(),
                        "clientOrderId", operation.getClientOrderId() == null ? "" : operation.getClientOrderId()
                ));
                continue;
            }

            OrderResponse response = reconciled.get();
            // The updated record from markOrderState, not the original, is passed on so later
            // steps see the new state.
            MarginOperationRecord updated = marginExecutionSaga.markOrderState(operation, response);
            if (response.getStatus() == OrderStatus.FILLED || response.getStatus() == OrderStatus.PARTIALLY_FILLED) {
                recoverConfirmedFill(traceId, updated, response);
            } else if (isFailedOrder(response)) {
                MarginOperationRecord failed = marginExecutionSaga.markRecoverableFailure(
                        updated,
                        "Recovered pending confirmation as " + response.getStatus() + "; borrow recovery will reconcile liability",
                        TruthLevel.EXCHANGE_CONFIRMED
                );
                recordRecoveryExecution(traceId, failed, response, "EXECUTION_RECOVERED_FAILED", "Pending order recovered as " + response.getStatus());
            }
        }
    }

    /**
     * Uses the most recently linked order id and the client order id; either one alone is enough
     * to query. With neither, it gives up at once.
     */
    private Optional<OrderResponse> queryPendingOperationOrder(String traceId, MarginOperationRecord operation) {
        String orderId = operation.getLinkedOrderIds() == null || operation.getLinkedOrderIds().isEmpty()
                ? null
                : operation.getLinkedOrderIds().get(operation.getLinkedOrderIds().size() - 1);
        String clientOrderId = operation.getClientOrderId();
        if ((orderId == null || orderId.isBlank()) && (clientOrderId == null || clientOrderId.isBlank())) {
            logger.warnEvent("spot_executor", "pending_confirmation_missing_order_identity", traceId, operation);
            return Optional.empty();
        }

        // At least one attempt is always made, even when the configured retry count is zero or
        // negative. Attempts follow each other with no delay.
        int attempts = Math.max(1, config.getExecutionRetryCount());
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                Optional<OrderResponse> response = spotOrderService.getOrder(orderId, clientOrderId);
                // An empty reply moves straight to the next attempt without logging.
                if (response.isEmpty()) {
                    continue;
                }
                // Any identifier the exchange leaves null is filled from the ids used for the
                // query, so the recovered response stays linked to the operation.
                OrderResponse identified = response.get().toBuilder()
                        .orderId(response.get().getOrderId() == null ? orderId : response.get().getOrderId())
                        .clientOrderId(response.get().getClientOrderId() == null ? clientOrderId : response.get().getClientOrderId())
                        .build();
                logger.infoEvent("spot_executor", "pending_confirmation_query_result", traceId, Map.of(
                        "attempt", attempt,
                        "operationId", operation.getOperationId(),
                        "orderId", identified.getOrderId() == null ? "" : identified.getOrderId(),
                        "clientOrderId", identified.getClientOrderId() == null ? "" : identified.getClientOrderId(),
                        "status", identified.getStatus() == null ? "UNKNOWN" : identified.getStatus().name()
                ));
                // A still-pending status counts as no answer and triggers another attempt. Only
                // IOException is caught below; other exceptions propagate.
                if (!isPendingStatus(identified.getStatus())) {
                    return Optional.of(identified);
                }
            } catch (IOException exception) {
                logger.warnEvent("spot_executor", "pending_confirmation_query_failed", traceId, Map.of(
                        "attempt", attempt,
                        "operationId", operation.getOperationId(),
                        "orderId", orderId == null ? "" : orderId,
                        "clientOrderId", clientOrderId == null ? "" : clientOrderId,
                        "reason", String.valueOf(exception.getMessage())
                ));
            }
        }
        return Optional.empty();
    }

    /**
     * Executed quantity falls back to the requested quantity when the response has none. Price
     * falls back to expected notional divided by quantity. Example: notional 1000 and quantity 0.5
     * give 2000.00000000. With neither, the price is zero.
     */
    private void recoverConfirmedFill(String traceId, MarginOperationRecord operation, OrderResponse response) {
        BigDecimal executedQty = value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getExecutedQty())
                : value(operation.getRequestedQuantity());
        BigDecimal executionPrice = value(response.getAveragePrice()).compareTo(BigDecimal.ZERO) > 0
                ? value(response.getAveragePrice())
                : value(operation.getExpectedNotional()).compareTo(BigDecimal.ZERO) > 0 && executedQty.compareTo(BigDecimal.ZERO) > 0
                ? value(operation.getExpectedNotional()).divide(executedQty, 8, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Builds an approved decision so positionManager.updateFromExecution can apply the fill as
        // if it came from a normal entry. It keeps the operation's own trace id when present.
        RiskDecision recoveredDecision = RiskDecision.builder()
                .traceId(operation.getTraceId() == null ? traceId : operation.getTraceId())
                .approved(true)
                .signalType(operation.getSide())
                .positionUnits(1)
                .positionSize(executedQty)
                .entryPrice(executionPrice)
                .confidence(BigDecimal.ONE)
                .reason("Recovered PENDING_CONFIRMATION order from exchange")
                .riskAudit(recoveryRiskAudit(operation))
                .build();
        ExecutionResult recoveredResult = ExecutionResult.builder()
                .traceId(recoveredDecision.getTraceId())
                .executed(true)
                .orderId(response.getOrderId())
                .status(response.getStatus())
                .message("RECOVERY_CONFIRMED: pending order confirmed as " + response.getStatus())
                .timestamp(Instant.now())
                .build();
        // The execution history entry is written before the position update and liability record,
        // so the fill is logged even if a later step fails.
        recordRecoveryExecution(traceId, operation, response, response.getStatus() == OrderStatus.PARTIALLY_FILLED
                ? "EXECUTION_RECOVERED_PARTIAL_FILL" : "EXECUTION_RECOVERED_FILLED", recoveredResult.getMessage());
        positionManager.updateFromExecution(recoveredDecision, recoveredResult);
        // Uses safeAccountSnapshot so a failed balance read records against zero borrowed balances
        // rather than aborting recovery.
        borrowManager.recordLiability(operation, safeAccountSnapshot(), "RECOVERY", TruthLevel.EXCHANGE_CONFIRMED);
    }

    /*
     * Supports spot-margin order execution by classifying an order against the live net base exposure
     * as open, scale, reduce, close or reverse, and by turning reduce or close decisions into position
     * actions. It reads margin operation records to decide whether they block new entries, are still
     * awaiting order confirmation, or should give way to the live portfolio. It also writes recovery
     * outcomes to the execution history and the warning log. Before a borrow, it checks the planned
     * amount against exchange readiness when a spot-margin borrow manager is present, or otherwise
     * against a BorrowingStatus.
     */
    /**
     * Builds an audit map whose insertion order is kept by LinkedHashMap. detectedAction is only
     * added when the record has a non-blank action type, and it is upper-cased. liabilityId reuses
     * the operation id, and the close plan is always HARD_STOP_LOSS.
     */
    private Map<String, Object> recoveryRiskAudit(MarginOperationRecord operation) {
        Map<String, Object> audit = new LinkedHashMap<>();
        String actionType = operation.getActionType();
        if (actionType != null && !actionType.isBlank()) {
            audit.put("detectedAction", actionType.toUpperCase());
        }
        audit.put("recoverySource", "PENDING_CONFIRMATION");
        audit.put("operationId", operation.getOperationId());
        audit.put("borrowedAsset", operation.getLiabilityAsset());
        audit.put("liabilityId", operation.getOperationId());
        audit.put("closePlan", PositionClosePolicy.HARD_STOP_LOSS.name());
        return audit;
    }

    /**
     * The record prefers the operation's own trace id over the caller's. Price is zero when there
     * is no response. Quantity is the executed quantity when it is positive, and otherwise the
     * requested quantity. Status falls back to UNKNOWN.
     */
    private void recordRecoveryExecution(String traceId, MarginOperationRecord operation, OrderResponse response, String event, String note) {
        executionHistoryStore.append(ExecutionRecord.builder()
                .traceId(operation.getTraceId() == null ? traceId : operation.getTraceId())
                .timestamp(Instant.now().toEpochMilli())
                .event(event)
                .source("RECOVERY")
                .symbol(operation.getSymbol())
                .side(operation.getSide() == null ? "NONE" : operation.getSide().name())
                .price(response == null ? BigDecimal.ZERO : value(response.getAveragePrice()))
                .qty(response != null && value(response.getExecutedQty()).compareTo(BigDecimal.ZERO) > 0 ? value(response.getExecutedQty()) : value(operation.getRequestedQuantity()))
                .status(response != null && response.getStatus() != null ? response.getStatus().name() : OrderStatus.UNKNOWN.name())
                .exchangeOrderId(response == null ? null : response.getOrderId())
                .note(note + " operationId=" + operation.getOperationId()
                        + " clientOrderId=" + (operation.getClientOrderId() == null ? "" : operation.getClientOrderId()))
                .position(positionManager.getCurrentPosition())
                .build());
        // Map.of rejects null values, so a missing order id becomes "" and a missing status
        // becomes "UNKNOWN" before logging.
        logger.warnEvent("spot_executor", "pending_confirmation_recovered", traceId, Map.of(
                "event", event,
                "operationId", operation.getOperationId(),
                "orderId", response == null || response.getOrderId() == null ? "" : response.getOrderId(),
                "status", response == null || response.getStatus() == null ? "UNKNOWN" : response.getStatus().name()));
    }

    /**
     * A null record is never pending. A record counts as pending either through its step or
     * through a recoverable failure whose reason mentions pending confirmation.
     */
    private boolean isPendingConfirmationOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return false;
        }
        if (operation.getStep() == MarginOperationStep.ORDER_PENDING_CONFIRMATION) {
            return true;
        }
        // A recoverable failure still counts as pending when its reason says the order awaits confirmation.
        String reason = operation.getStatusReason() == null ? "" : operation.getStatusReason().toLowerCase();
        return operation.getStep() == MarginOperationStep.FAILED_RECOVERABLE && reason.contains("pending confirmation");
    }

    /**
     * Every step from borrow request through repay, recovery and failure blocks new entries. Any
     * step not listed falls to the default and does not block.
     */
    private boolean isEntryBlockingOperation(MarginOperationRecord operation) {
        if (operation == null) {
            return false;
        }
        return switch (operation.getStep()) {
            case BORROW_REQUESTED,
                    BORROW_CONFIRMED,
                    ORDER_SUBMITTED,
                    ORDER_PENDING_CONFIRMATION,
                    ORDER_PARTIALLY_FILLED,
                    ORDER_FILLED,
                    ORPHAN_LIABILITY,
                    LIABILITY_RECOVERED,
                    REPAY_REQUESTED,
                    REPAY_PARTIALLY_CONFIRMED,
                    RECOVERY_SUPERSEDED_BY_LIVE_STATE,
                    RECOVERY_WAITING_REPAY,
                    RECOVERY_IN_PROGRESS,
                    FAILED_RECOVERABLE,
                    FAILED_MANUAL_INTERVENTION -> true;
            default -> false;
        };
    }

    /**
     * For each side, the loan plus interest is summed and taken as an absolute value, and each
     * side has its own floor. A liability is actionable when either side reaches its floor.
     * Example: quote borrowed 0.008 plus interest 0.002 gives 0.010, which is at least 0.01, so
     * the result is true. Base 0.0000005 plus 0.0000004 gives 0.0000009, which is below 0.000001
     * and on its own would be false.
     */
    private boolean hasActionableLiability(AccountSnapshot accountSnapshot) {
        if (accountSnapshot == null) {
            return false;
        }
        BigDecimal minimumOutstandingBaseLoan = new BigDecimal("0.000001");
        BigDecimal minimumOutstandingQuoteLoan = new BigDecimal("0.01");
        return value(accountSnapshot.getBaseBorrowed()).add(value(accountSnapshot.getBaseInterest())).abs().compareTo(minimumOutstandingBaseLoan) >= 0
                || value(accountSnapshot.getQuoteBorrowed()).add(value(accountSnapshot.getQuoteInterest())).abs().compareTo(minimumOutstandingQuoteLoan) >= 0;
    }

    /**
     * A null status is treated the same as UNKNOWN and PENDING_CONFIRMATION.
     */
    private boolean isPendingStatus(OrderStatus status) {
        return status == null || status == OrderStatus.UNKNOWN || status == OrderStatus.PENDING_CONFIRMATION;
    }

    /**
     * Decides whether the live portfolio should replace a recovery record. It returns true when
     * the live liability asset differs from the recorded one, or when the live quantity differs
     * from the requested quantity by more than the tolerance.
     */
    private boolean shouldSupersedeRecovery(MarginOperationRecord operation, SpotPortfolioSnapshot livePortfolio, BigDecimal liveExposureQty) {
        if (operation == null) {
            return false;
        }
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            // With no live exposure, the record is superseded only if the live quantity is zero
            // and the step comes earlier than ORDER_PARTIALLY_FILLED. This comparison depends on
            // the declaration order of MarginOperationStep, so reordering its constants changes
            // the outcome.
            return liveExposureQty.compareTo(BigDecimal.ZERO) == 0
                    && operation.getStep().ordinal() < MarginOperationStep.ORDER_PARTIALLY_FILLED.ordinal();
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation.getLiabilityAsset());
        // A null asset is only possible here when net base is zero and the record has no liability
        // asset. In that case nothing can be compared, so the record is kept.
        if (liveLiabilityAsset == null) {
            return false;
        }
        if (!liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return true;
        }
        BigDecimal requested = value(operation.getRequestedQuantity());
        // If either quantity is non-positive, no quantity comparison is meaningful, so the record
        // is kept.
        if (requested.compareTo(BigDecimal.ZERO) <= 0 || liveExposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // Example: requested 0.01000000 and live 0.01000040 give a delta of 0.0000004, within
        // tolerance, so the record is kept. Live 0.00990000 gives a delta of 0.0001, so the record
        // is superseded.
        BigDecimal qtyTolerance = new BigDecimal("0.00000050");
        BigDecimal qtyDelta = requested.subtract(liveExposureQty).abs();
        return qtyDelta.compareTo(qtyTolerance) > 0;
    }

    /**
     * Returns zero at scale 8 when there is no live exposure, when the record is null, or when the
     * live liability asset does not match the recorded one. Otherwise it returns the absolute net
     * base, rounded HALF_UP to 8 decimals.
     */
    private BigDecimal liveExposureQuantityFor(MarginOperationRecord operation, SpotPortfolioSnapshot livePortfolio) {
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        String liveLiabilityAsset = liveLiabilityAsset(livePortfolio, operation == null ? null : operation.getLiabilityAsset());
        if (liveLiabilityAsset == null || operation == null || !liveLiabilityAsset.equalsIgnoreCase(operation.getLiabilityAsset())) {
            return BigDecimal.ZERO.setScale(8, RoundingMode.HALF_UP);
        }
        return livePortfolio.getExposure().netBase().abs().setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * A short position (negative net base) always maps to the base asset. A long position keeps
     * the fallback when one is given and uses the quote asset only when the fallback is null. A
     * flat position returns the fallback unchanged.
     */
    private String liveLiabilityAsset(SpotPortfolioSnapshot livePortfolio, String fallbackAsset) {
        if (livePortfolio == null || livePortfolio.getExposure() == null || !livePortfolio.getExposure().isInMarket()) {
            return fallbackAsset;
        }
        BigDecimal netBase = livePortfolio.getExposure().netBase();
        if (netBase.compareTo(BigDecimal.ZERO) < 0) {
            return symbolBaseAsset();
        }
        if (netBase.compareTo(BigDecimal.ZERO) > 0) {
            return fallbackAsset == null ? symbolQuoteAsset() : fallbackAsset;
        }
        return fallbackAsset;
    }

    /**
     * Any order with no prior in-market exposure is "open". A zero net base counts as a BUY
     * exposure side here.
     */
    private String classifyActionType(SpotPortfolioSnapshot beforePortfolio, SignalType side, BigDecimal requestedQty) {
        if (beforePortfolio == null || beforePortfolio.getExposure() == null || !beforePortfolio.getExposure().isInMarket()) {
            return "open";
        }
        BigDecimal netBase = beforePortfolio.getExposure().netBase();
        // Example with net base -0.5 (short): a SELL is "scale". A BUY of 0.3 is "reduce", a BUY
        // of 0.5 is "close", and a BUY of 0.8 is "reverse".
        SignalType exposureSide = netBase.compareTo(BigDecimal.ZERO) < 0 ? SignalType.SELL : SignalType.BUY;
        if (side == exposureSide) {
            return "scale";
        }
        BigDecimal exposureQty = netBase.abs().setScale(8, RoundingMode.HALF_UP);
        // Both sides are rounded HALF_UP to 8 decimals before comparing, so a request of
        // 0.500000004 against exposure 0.5 classifies as "close".
        BigDecimal requested = value(requestedQty).setScale(8, RoundingMode.HALF_UP);
        // Exposure that rounds to zero is treated as a fresh open, even though the snapshot
        // reported being in market.
        if (exposureQty.compareTo(BigDecimal.ZERO) <= 0) {
            return "open";
        }
        if (requested.compareTo(exposureQty) < 0) {
            return "reduce";
        }
        if (requested.compareTo(exposureQty) == 0) {
            return "close";
        }
        return "reverse";
    }

    /**
     * The action type argument is checked first. Otherwise the decision's risk audit
     * detectedAction is matched case-insensitively, which covers audits such as those built by
     * recoveryRiskAudit.
     */
    private boolean isReduceOrCloseAction(String actionType, RiskDecision riskDecision) {
        if ("reduce".equalsIgnoreCase(actionType) || "close".equalsIgnoreCase(actionType)) {
            return true;
        }
        Object detected = riskDecision == null || riskDecision.getRiskAudit() == null
                ? null
                : riskDecision.getRiskAudit().get("detectedAction");
        return detected != null && ("CLOSE".equalsIgnoreCase(String.valueOf(detected)) || "REDUCE".equalsIgnoreCase(String.valueOf(detected)));
    }

    /**
     * Returns null unless the action is a reduce or close and the risk audit names a
     * positionActionType. Without that entry, no position action is produced.
     */
    private PositionAction positionActionFromRiskDecision(RiskDecision riskDecision, String actionType) {
        if (riskDecision == null || !isReduceOrCloseAction(actionType, riskDecision)) {
            return null;
        }
        Object actionName = riskDecision.getRiskAudit() == null ? null : riskDecision.getRiskAudit().get("positionActionType");
        if (actionName == null) {
            return null;
        }
        Position current = positionManager.getCurrentPosition();
        BigDecimal requested = value(riskDecision.getPositionSize());
        // A full close requires an open position with positive size and a requested size at least
        // that large. Example: current size 2 with a requested size of 2.5 is a full close.
        boolean fullClose = current != null && value(current.getSize()).compareTo(BigDecimal.ZERO) > 0 && requested.compareTo(value(current.getSize())) >= 0;
        PositionActionType action;
        try {
            // An unrecognised action name makes valueOf throw. The action is then inferred as
            // CLOSE_FULL on a full close, or REDUCE otherwise.
            action = PositionActionType.valueOf(String.valueOf(actionName));
        } catch (Exception ignored) {
            action = fullClose ? PositionActionType.CLOSE_FULL : PositionActionType.REDUCE;
        }
        // Units to close come from the current position's unit count on a full close, and from the
        // decision's units otherwise. A null count becomes 1, and the result is never below 1.
        // Stop-loss and take-profit are set to zero.
        return PositionAction.builder()
                .traceId(riskDecision.getTraceId())
                .action(action)
                .unitsToClose(fullClose ? Math.max(1, current.getUnitCount() == null ? 1 : current.getUnitCount().intValue()) : Math.max(1, riskDecision.getPositionUnits() == null ? 1 : riskDecision.getPositionUnits().intValue()))
                .unitsToOpen(0)
                .updatedStopLoss(BigDecimal.ZERO)
                .updatedTakeProfit(BigDecimal.ZERO)
                .confidence(riskDecision.getConfidence())
                .reason("Spot margin " + actionType + " from opposite-side execution: " + riskDecision.getReason())
                .build();
    }

    /**
     * Only logs; it never changes state or throws on a mismatch. It runs only for filled or
     * partially filled orders with a before snapshot.
     */
    private void verifyMarginExposureReduced(RiskDecision decision,
                                             OrderResponse response,
                                             SpotPortfolioSnapshot beforePortfolio,
                                             String actionType) {
        if (response == null || beforePortfolio == null || beforePortfolio.getExposure() == null) {
            return;
        }
        if (response.getStatus() != OrderStatus.FILLED && response.getStatus() != OrderStatus.PARTIALLY_FILLED) {
            return;
        }
        // The portfolio is re-read after the fill. If it cannot be read, the after quantity equals
        // the before quantity, so exposureReduced reports true.
        SpotPortfolioSnapshot afterPortfolio = currentSpotPortfolio().orElse(null);
        BigDecimal beforeQty = beforePortfolio.getExposure().netBase().abs();
        BigDecimal afterQty = afterPortfolio == null || afterPortfolio.getExposure() == null
                ? beforeQty
                : afterPortfolio.getExposure().netBase().abs();
        logger.infoEvent("spot_executor", "margin_reduce_close_verified", decision.getTraceId(), Map.of(
                "actionType", actionType,
                "side", decision.getSignalType(),
                "orderStatus", response.getStatus(),
                "filledQty", value(response.getExecutedQty()),
                "beforeNetBase", beforePortfolio.getExposure().netBase(),
                "afterNetBase", afterPortfolio == null || afterPortfolio.getExposure() == null ? BigDecimal.ZERO : afterPortfolio.getExposure().netBase(),
                "exposureReduced", afterQty.compareTo(beforeQty) <= 0
        ));
    }

    /**
     * Returns null when the borrow may proceed, and otherwise a message explaining the refusal. A
     * plan with no positive borrow amount never needs validation.
     */
    private String borrowValidationIssue(SpotMarginExecutionPlan plan, BorrowingStatus borrowing, String traceId) {
        String asset = plan == null ? null : plan.getBorrowCoin();
        BigDecimal required = plan == null ? BigDecimal.ZERO : value(plan.getBorrowAmount());
        if (required.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        if (spotMarginBorrowManager != null && asset != null) {
            BybitSpotMarginBorrowReadiness readiness = spotMarginBorrowManager.assessBorrowReadiness(asset, traceId);
            if (readiness == null) {
                return "spot margin borrow status unavailable";
            }
            if (!readiness.isReady()) {
                return switch (readiness.getStatus()) {
                    case SPOT_MARGIN_DISABLED -> "spot margin disabled on exchange: " + readiness.getReason();
                    case COIN_NOT_BORROWABLE -> "spot margin borrow coin not eligible for " + asset + ": " + readiness.getReason();
                    case NO_BORROW_QUOTA -> "spot margin borrow quota for " + asset + " is zero";
                    case ENDPOINT_NOT_FOUND, API_ERROR -> "spot margin borrow endpoint error for " + asset + ": " + readiness.getReason();
                    case UNSUPPORTED_CONFIGURATION -> "spot margin borrow unsupported configuration for " + asset + ": " + readiness.getReason();
                    case READY -> null;
                };
            }
            // Exchange rules take priority for the ceiling, falling back to the readiness maximum.
            // Alignment is checked before the quota, so a misaligned request reports the quantized
            // amount it should have used.
            BorrowRules rules = readiness.getBorrowRules();
            BigDecimal maxBorrowable = rules == null ? value(readiness.getMaxBorrowable()) : rules.effectiveMaximumBorrow();
            if (maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
                return "spot margin borrow quota for " + asset + " is zero";
            }
            if (rules != null && !rules.isAligned(required)) {
                BigDecimal expected = rules.quantizeRequest(required);
                return "spot margin borrow amount " + required.setScale(8, RoundingMode.HALF_UP)
                        + " is not aligned to exchange borrow rules; expected=" + expected.setScale(8, RoundingMode.HALF_UP);
            }
            // Example: required 150 with a ceiling of 100 returns "quota exceeded", with both
            // values shown at 8 decimals.
            if (required.compareTo(maxBorrowable) > 0) {
                return "spot margin borrow quota exceeded for " + asset
                        + "; requested=" + required.setScale(8, RoundingMode.HALF_UP)
                        + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP);
            }
            return null;
        }
        // Without a readiness manager, the BorrowingStatus path applies, in this order: disabled,
        // error, minimum floor, zero quota, quota exceeded, inconclusive, then availability.
        if (borrowing == null) {
            return "spot margin borrow status unavailable";
        }
        BorrowingStatusClassification classification = borrowing.resolvedClassification();
        if (classification == BorrowingStatusClassification.CONFIRMED_DISABLED) {
            return "spot margin disabled on exchange: " + borrowing.getReason();
        }
        if (classification == BorrowingStatusClassification.ERROR) {
            return "spot margin borrow endpoint error for " + asset + ": " + borrowing.getReason();
        }
        // A non-positive minimum means the exchange imposes no floor, and the check is skipped.
        BigDecimal minimumBorrow = ExchangeExecutionFloorPolicy.minimumBorrowForAsset(config.getSymbol(), asset);
        if (minimumBorrow.compareTo(BigDecimal.ZERO) > 0
                && value(plan.getBorrowAmount()).compareTo(BigDecimal.ZERO) > 0
                && value(plan.getBorrowAmount()).compareTo(minimumBorrow) < 0) {
            return "spot margin borrow amount " + value(plan.getBorrowAmount()).setScale(8, RoundingMode.HALF_UP)
                    + " is below exchange borrow minimum " + minimumBorrow.setScale(8, RoundingMode.HALF_UP);
        }
        BigDecimal maxBorrowable = maxBorrowableForAsset(borrowing, asset);
        // A zero ceiling is fatal only when borrowing is confirmed enabled. Otherwise an unknown
        // ceiling of zero skips the quota check below.
        if (classification == BorrowingStatusClassification.CONFIRMED_ENABLED && maxBorrowable.compareTo(BigDecimal.ZERO) <= 0) {
            return "spot margin borrow quota for " + asset + " is zero";
        }
        if (maxBorrowable.compareTo(BigDecimal.ZERO) > 0 && required.compareTo(maxBorrowable) > 0) {
            return "spot margin borrow quota exceeded for " + asset
                    + "; requested=" + required.setScale(8, RoundingMode.HALF_UP)
                    + "; max=" + maxBorrowable.setScale(8, RoundingMode.HALF_UP);
        }
        // An inconclusive status is allowed through once the quota checks pass, without consulting
        // availability.
        if (classification == BorrowingStatusClassification.INCONCLUSIVE) {
            return null;
        }
        if (!borrowing.isAvailable()) {
            return "spot margin borrow unavailable for " + asset + ": " + borrowing.getReason();
        }
        return null;
    }

    /**
     * Matches the asset case-insensitively against the symbol's base and quote assets. Any other
     * asset gets zero, which disables the quota checks in borrowValidationIssue.
     */
    private BigDecimal maxBorrowableForAsset(BorrowingStatus borrowing, String asset) {
        if (borrowing == null || asset == null) {
            return BigDecimal.ZERO;
        }
        if (asset.equalsIgnoreCase(symbolBaseAsset())) {
            return value(borrowing.getMaxBorrowableBase());
        }
        if (asset.equalsIgnoreCase(symbolQuoteAsset())) {
            return value(borrowing.getMaxBorrowableQuote());
        }
        return BigDecimal.ZERO;
    }

    /**
     * Prefers the borrow manager's rule-based capacity when it is positive. Otherwise it falls
     * back to the status maximum for the asset, which is zero for an unknown asset.
     */
    private BigDecimal effectiveBorrowCapacityForAsset(String asset, String traceId, BorrowingStatus borrowing) {
        BigDecimal rulesCapacity = borrowManager.effectiveBorrowCapacity(asset, traceId);
        if (rulesCapacity.compareTo(BigDecimal.ZERO) > 0) {
            return rulesCapacity;
        }
        return maxBorrowableForAsset(borrowing, asset);
    }

    /**
     * Outcome of checking one order request. The quantity and expectedNotional stay filled in when
     * executable is false, because every rejection path passes the quantity on to reject.
     */
    private record OrderPrecheckResult(
            boolean executable,
            OrderRequest request,
            BigDecimal quantity,
            BigDecimal expectedNotional,
            String rejectionReason) {
    }

    /**
     * Bundles the margin sizing, borrow readiness, borrow check and contract for one decision. It
     * is immutable, so updates go through the with-methods, which copy every other component
     * unchanged.
     */
    private record MarginExecutablePlan(
            boolean executable,
            ExecutionSizingPlan executionSizingPlan,
            SpotMarginExecutionPlan marginPlan,
            BorrowReadinessResult borrowReadiness,
            SpotBorrowCheckResult borrowCheck,
            MarginExecutionContract contract,
            String rejectionReason) {
        /**
         * Returns a copy with only the margin plan replaced. It is used after a contract has
         * rewritten the plan's borrow coin, borrow amount and order quantity.
         */
        private MarginExecutablePlan withMarginPlan(SpotMarginExecutionPlan updatedPlan) {
            return new MarginExecutablePlan(
                    executable,
                    executionSizingPlan,
                    updatedPlan,
                    borrowReadiness,
                    borrowCheck,
                    contract,
                    rejectionReason
            );
        }

        /**
         * Returns a copy with only the contract replaced. The caller chains it after
         * withMarginPlan so the plan and its contract stay in step.
         */
        private MarginExecutablePlan withContract(MarginExecutionContract updatedContract) {
            return new MarginExecutablePlan(
                    executable,
                    executionSizingPlan,
                    marginPlan,
                    borrowReadiness,
                    borrowCheck,
                    updatedContract,
                    rejectionReason
            );
        }
    }

    /**
     * Outcome of checking a reduce or close against exchange minimums. It carries both the
     * requested and the normalized quantity, the effective minimums and the executable plan, which
     * is used either by the cleanup path or by the synthetic decision.
     */
    private record DustAssessment(
            boolean cleanupRequired,
            BigDecimal requestedQty,
            BigDecimal normalizedQty,
            BigDecimal effectiveMinQty,
            BigDecimal expectedNotional,
            BigDecimal effectiveMinNotional,
            String reason,
            ExecutableOrderPlan executableOrderPlan
    ) {
    }
}
