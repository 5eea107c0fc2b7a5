/*
 * Runs one end-to-end trading cycle: fetch recent candles, compute indicators, generate a
 * technical signal, have the AI engine review it, pass that through risk assessment, and hand the
 * outcome to execution. Each stage consumes the previous stage's output, so the order is fixed.
 * Only a NONE signal ends the cycle early, with a skipped result. Exceptions from any stage are
 * not caught here and leave runCycle directly. All collaborators and the lookback size are fixed
 * at construction.
 */
package com.quameno.smarttrade.brain.pipeline;

import com.quameno.smarttrade.brain.ai.AIDecisionEngine;
import com.quameno.smarttrade.brain.indicator.IndicatorEngine;
import com.quameno.smarttrade.brain.signal.SignalEngine;
import com.quameno.smarttrade.executor.ExecutionEngine;
import com.quameno.smarttrade.executor.model.ExecutionResult;
import com.quameno.smarttrade.memory.log.AgentLogger;
import com.quameno.smarttrade.model.AIDecision;
import com.quameno.smarttrade.model.AIDecisionRequest;
import com.quameno.smarttrade.model.IndicatorResult;
import com.quameno.smarttrade.model.RiskDecision;
import com.quameno.smarttrade.model.Signal;
import com.quameno.smarttrade.model.SignalType;
import com.quameno.smarttrade.risk.RiskContext;
import com.quameno.smarttrade.risk.RiskManager;
import com.quameno.smarttrade.sensor.MarketDataCollector;
import com.quameno.smarttrade.sensor.model.MarketData;

import java.util.List;
import java.util.UUID;

public class TradingPipelineOrchestrator {

    private final MarketDataCollector marketDataCollector;
    private final IndicatorEngine indicatorEngine;
    private final SignalEngine signalEngine;
    private final AIDecisionEngine aiDecisionEngine;
    private final RiskManager riskManager;
    private final ExecutionEngine executionEngine;
    private final AgentLogger logger;
    private final int lookbackWindow;

    public TradingPipelineOrchestrator(
            MarketDataCollector marketDataCollector,
            IndicatorEngine indicatorEngine,
            SignalEngine signalEngine,
            AIDecisionEngine aiDecisionEngine,
            RiskManager riskManager,
            ExecutionEngine executionEngine,
            AgentLogger logger,
            int lookbackWindow
    ) {
        this.marketDataCollector = marketDataCollector;
        this.indicatorEngine = indicatorEngine;
        this.signalEngine = signalEngine;
        this.aiDecisionEngine = aiDecisionEngine;
        this.riskManager = riskManager;
        this.executionEngine = executionEngine;
        this.logger = logger;
        this.lookbackWindow = lookbackWindow;
    }

    public ExecutionResult runCycle() {
        // A fresh random identifier per cycle ties together the log events, the skipped result and
        // the AI request from this run.
        String traceId = UUID.randomUUID().toString();

        // lookbackWindow must cover the indicator engine's required candle count, or calculate
        // throws and the cycle ends with that exception.
        List<MarketData> recentCandles = marketDataCollector.getRecent(lookbackWindow);
        IndicatorResult indicatorResult = indicatorEngine.calculate(recentCandles);
        Signal signal = signalEngine.generate(indicatorResult);

        // Returning here keeps no-signal cycles from calling the AI, risk and execution stages.
        if (signal.getSignalType() == SignalType.NONE) {
            logger.infoEvent("brain", "pipeline_skip", traceId, "no valid technical signal");
            return ExecutionResult.skipped(traceId, "No valid technical signal");
        }

        // Assumes a non-empty list; the technical indicator engine already rejects empty windows
        // before this point. The newest close serves as the current price.
        MarketData latest = recentCandles.get(recentCandles.size() - 1);
        AIDecisionRequest request = AIDecisionRequest.builder()
                .traceId(traceId)
                .signal(signal)
                .indicatorResult(indicatorResult)
                .recentCandles(recentCandles)
                .currentPrice(latest.getClose())
                .build();

        AIDecision aiDecision = aiDecisionEngine.review(request);
        // Risk is assessed against an empty context, so only the AI decision shapes the outcome.
        RiskDecision riskDecision = riskManager.assess(aiDecision, RiskContext.empty());
        logger.infoEvent("brain", "pipeline_decision", traceId, riskDecision);
        // Whatever the risk decision says, the execution engine receives it and its result becomes
        // the cycle's result.
        return executionEngine.execute(riskDecision);
    }
}
