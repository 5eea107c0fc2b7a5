/*
 * Runs the paper session lifecycle on disk under root/current. start checks the capital, builds
 * one BUY order for a tenth of it at a fixed price, simulates its fill, derives positions and a
 * ledger snapshot, and persists the session. stop and report read that session back from
 * session.json. Every persist writes session.json, report.json, report.txt and
 * paper-execution.json over the previous files, so each root holds a single current session. The
 * injected clock timestamps sessions, reports and artifacts and is shared with the fill engine.
 */
package com.quameno.smarttrade.paper.execution;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.quameno.smarttrade.core.strategy.TradeSignalAction;
import com.quameno.smarttrade.lab.paper.PaperFillArtifact;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

public final class PaperExecutionSessionService {

    private static final BigDecimal DEFAULT_PRICE = new BigDecimal("100");
    private static final BigDecimal DEFAULT_CAPITAL_FRACTION = new BigDecimal("0.10");
    private static final String STRATEGY_ID = "paper-executor-runtime-mvp";
    private static final String SYMBOL = "BTCUSDT";

    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final PaperOrderManager orderManager;
    private final PaperFillEngine fillEngine;
    private final PositionManager positionManager;
    private final PaperAccountLedger ledger;

    public PaperExecutionSessionService() {
        this(Clock.systemUTC());
    }

    /**
     * Package-private so a fixed clock can be supplied, and that clock also reaches the fill
     * engine. The mapper registers classpath modules, indents output and writes dates as text
     * rather than numeric timestamps.
     */
    PaperExecutionSessionService(Clock clock) {
        this.clock = clock;
        this.objectMapper = new ObjectMapper()
                .findAndRegisterModules()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        this.orderManager = new PaperOrderManager();
        this.fillEngine = new PaperFillEngine(clock);
        this.positionManager = new PositionManager();
        this.ledger = new PaperAccountLedger();
    }

    public Path defaultRoot() {
        return Path.of("data/paper/execution");
    }

    /**
     * Zero, negative or null capital is refused before anything is written. Example: capital 1000
     * gives notional 1000 × 0.10 = 100.00000000, stripped to 1E+2. The order manager turns that
     * into quantity 1 at price 100.
     */
    public PaperExecutionSession start(Path root, BigDecimal capital) throws IOException {
        if (capital == null || capital.signum() <= 0) {
            throw new IllegalArgumentException("Paper session capital must be positive.");
        }
        Instant startedAt = Instant.now(clock);
        // The id comes from the start time in epoch milliseconds, so two starts within the same
        // millisecond share an id.
        String sessionId = "paper-session-" + startedAt.toEpochMilli();
        BigDecimal notional = capital.multiply(DEFAULT_CAPITAL_FRACTION).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
        PaperOrder order = orderManager.createFilledPaperOrder(
                sessionId,
                STRATEGY_ID,
                SYMBOL,
                TradeSignalAction.BUY,
                DEFAULT_PRICE,
                notional,
                startedAt
        );
        PaperFillArtifact fill = fillEngine.fill(order, sessionId, startedAt);
        List<PaperFillArtifact> fills = List.of(fill);
        List<PaperPosition> positions = positionManager.positions(fills);
        // The same single-fill list feeds both the position manager and the ledger, so positions
        // and cash describe the same fill.
        PaperAccountLedger.Snapshot snapshot = ledger.snapshot(capital, fills, positions);
        PaperExecutionSession session = new PaperExecutionSession(
                sessionId,
                PaperExecutionStatus.RUNNING,
                capital,
                snapshot.cashBalance(),
                snapshot.equity(),
                snapshot.realizedPnl(),
                snapshot.unrealizedPnl(),
                snapshot.totalFees(),
                snapshot.totalSlippage(),
                snapshot.maxDrawdown(),
                positions,
                List.of(order),
                fills,
                true,
                false,
                false,
                false,
                "Paper execution session started with fictitious capital.",
                startedAt,
                null
        );
        // The session is written only after it is fully built and valued.
        persist(root, session);
        return session;
    }

    /**
     * Reads session.json under root/current and throws an IOException if no session has been
     * written for this root.
     */
    public PaperExecutionSession read(Path root) throws IOException {
        return objectMapper.readValue(sessionPath(root).toFile(), PaperExecutionSession.class);
    }

    /**
     * The stop time comes from the clock. The stopped copy replaces the session file and also
     * regenerates the report and artifact.
     */
    public PaperExecutionSession stop(Path root) throws IOException {
        PaperExecutionSession current = read(root);
        PaperExecutionSession stopped = current.stopped(Instant.now(clock));
        persist(root, stopped);
        return stopped;
    }

    /**
     * Builds a fresh report with a new timestamp and rewrites report.json and report.txt, but not
     * the artifact file.
     */
    public PaperSessionReport report(Path root) throws IOException {
        PaperExecutionSession session = read(root);
        PaperSessionReport report = PaperSessionReport.from(session, Instant.now(clock));
        persistReport(root, session, report);
        return report;
    }

    /**
     * Order matters: the session file is written first, then the report pair, then the artifact
     * built from that report. The report and artifact each take their own clock reading, so their
     * timestamps can differ slightly.
     */
    public void persist(Path root, PaperExecutionSession session) throws IOException {
        Path currentRoot = currentRoot(root);
        Files.createDirectories(currentRoot);
        objectMapper.writeValue(sessionPath(root).toFile(), session);
        PaperSessionReport report = PaperSessionReport.from(session, Instant.now(clock));
        persistReport(root, session, report);
        objectMapper.writeValue(artifactPath(root).toFile(), PaperExecutionArtifact.from(session, report, Instant.now(clock)));
    }

    public Path sessionPath(Path root) {
        return currentRoot(root).resolve("session.json");
    }

    public Path reportPath(Path root) {
        return currentRoot(root).resolve("report.json");
    }

    public Path artifactPath(Path root) {
        return currentRoot(root).resolve("paper-execution.json");
    }

    private void persistReport(Path root, PaperExecutionSession session, PaperSessionReport report) throws IOException {
        Path currentRoot = currentRoot(root);
        Files.createDirectories(currentRoot);
        objectMapper.writeValue(reportPath(root).toFile(), report);
        // report.txt holds the same figures as key=value lines.
        Files.writeString(currentRoot.resolve("report.txt"), textReport(session, report));
    }

    private Path currentRoot(Path root) {
        return root.resolve("current");
    }

    private String textReport(PaperExecutionSession session, PaperSessionReport report) {
        StringBuilder builder = new StringBuilder();
        // The first line always reads READY whatever the session status; the real status follows
        // on its own line.
        builder.append("paper.report.status=").append("READY").append(System.lineSeparator());
        builder.append("sessionId=").append(session.sessionId()).append(System.lineSeparator());
        builder.append("status=").append(report.status()).append(System.lineSeparator());
        builder.append("capital=").append(format(report.startingCapital())).append(System.lineSeparator());
        builder.append("cashBalance=").append(format(report.cashBalance())).append(System.lineSeparator());
        builder.append("equity=").append(format(report.equity())).append(System.lineSeparator());
        builder.append("realizedPnl=").append(format(report.realizedPnl())).append(System.lineSeparator());
        builder.append("unrealizedPnl=").append(format(report.unrealizedPnl())).append(System.lineSeparator());
        builder.append("fees=").append(format(report.totalFees())).append(System.lineSeparator());
        builder.append("slippage=").append(format(report.totalSlippage())).append(System.lineSeparator());
        builder.append("drawdown=").append(format(report.maxDrawdown())).append(System.lineSeparator());
        builder.append("positions=").append(report.positionsCount()).append(System.lineSeparator());
        builder.append("orders=").append(report.ordersCount()).append(System.lineSeparator());
        builder.append("fills=").append(report.fillsCount()).append(System.lineSeparator());
        builder.append("live=").append(report.live()).append(System.lineSeparator());
        builder.append("orderSent=").append(report.orderSent()).append(System.lineSeparator());
        builder.append("exchangeAdapterInvoked=").append(report.exchangeAdapterInvoked()).append(System.lineSeparator());
        builder.append("humanReviewRequired=").append(report.humanReviewRequired()).append(System.lineSeparator());
        return builder.toString();
    }

    /**
     * Null prints as 0, and toPlainString avoids exponent form, so a stripped 1E+2 prints as 100.
     */
    private String format(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
