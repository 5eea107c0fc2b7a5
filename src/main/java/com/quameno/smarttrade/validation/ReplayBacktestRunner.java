/*
 * Holds the fixed decimal and candle-count thresholds for replay backtests, along with the
 * collaborators used during a replay. The two-argument constructor delegates to the three-argument
 * one with no lab run control. Only the object mapper, report service and optional lab control
 * come from the caller; the logger, shadow evaluator and sizing simulator are always created
 * internally.
 */
package com.quameno.smarttrade.validation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.lab.run.LabRunControl;
import com.quameno.smarttrade.memory.log.AgentLogger;

import java.math.BigDecimal;
import java.util.Optional;

public class ReplayBacktestRunner {

    private static final BigDecimal ONE_MINUTE_MIN_NET_CAPTURE_POINTS = new BigDecimal("280");
    /**
     * Built from strings so the scale is exact: "2.00" has scale 2, which affects equals but not
     * compareTo.
     */
    private static final BigDecimal ONE_MINUTE_MIN_COST_COVERAGE = new BigDecimal("2.00");
    private static final BigDecimal ECONOMIC_PARTIAL_TRIGGER_COST_MULTIPLE = new BigDecimal("2.25");
    private static final BigDecimal GIVEBACK_EXIT_TRIGGER_RATIO = new BigDecimal("0.45");
    private static final BigDecimal PROBE_TIMEOUT_COST_MULTIPLE = new BigDecimal("1.10");
    private static final int PROBE_TIMEOUT_CANDLES = 3;

    private final ObjectMapper objectMapper;
    private final ExpectancyReportService reportService;
    private final AgentLogger logger;
    private final BreakoutShadowEvaluator breakoutShadowEvaluator;
    private final HybridSizingReplaySimulator hybridSizingReplaySimulator;
    private final Optional<LabRunControl> labRunControl;

    public ReplayBacktestRunner(ObjectMapper objectMapper,
                                ExpectancyReportService reportService) {
        // Passing Optional.empty means no lab run control is attached.
        this(objectMapper, reportService, Optional.empty());
    }

    public ReplayBacktestRunner(ObjectMapper objectMapper,
                                ExpectancyReportService reportService,
                                Optional<LabRunControl> labRunControl) {
        this.objectMapper = objectMapper;
        this.reportService = reportService;
        // Not injected, so both constructors always get a fresh NoOpAgentLogger.
        this.logger = new NoOpAgentLogger();
        this.breakoutShadowEvaluator = new BreakoutShadowEvaluator();
        this.hybridSizingReplaySimulator = new HybridSizingReplaySimulator();
        // Null is normalised to empty, so this field is never null and needs no null checks.
        this.labRunControl = labRunControl == null ? Optional.empty() : labRunControl;
    }

}
