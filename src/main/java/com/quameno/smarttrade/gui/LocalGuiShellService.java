/*
 * Turns local artifact files under a data root into a static, read-only dashboard. It reads the
 * current session, the latest Lab replay, a strategy descriptor and Paper execution JSON, and
 * folds them into one Jackson state tree. It then writes that tree as gui-state.json, renders it
 * into index.html and adds a short README in the output directory. generate is the single entry
 * point: state builds one sub-object per area, and each sub-object reports NOT_FOUND,
 * INVALID_SOURCE or the fields it read. The HTML renderers later branch on exactly those keys, so
 * the builders and renderers must agree on key names and status strings. All parsing goes through
 * readJson, which never throws on bad JSON; it returns a JsonRead that flags absence or corruption
 * instead, and missing safety flags default to the non-live values.
 */
package com.quameno.smarttrade.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stateless apart from the configured mapper and clock, so one instance can call generate
 * repeatedly; every call rereads the files and rebuilds the whole tree from scratch.
 */
public final class LocalGuiShellService {
    /**
     * Written into the state as guiShellVersion and shown both in the page header and on the Home
     * card.
     */
    private static final String GUI_SHELL_VERSION = "local-gui-shell.v1";
    /**
     * This order drives the sections array in the state, the nav links and the page sections
     * alike. Each name must match a case in sectionBody, otherwise its section renders with an
     * empty body through the default branch.
     */
    private static final List<String> SECTIONS = List.of(
            "Home",
            "Session",
            "Lab",
            "Strategy",
            "Core",
            "Paper",
            "Reports",
            "Safety",
            "Settings");

    /**
     * Holds a reconfigured copy of the mapper passed in, so the indenting and date settings
     * applied here never change the caller's instance.
     */
    private final ObjectMapper objectMapper;
    /**
     * Read only for the generatedAt timestamp; injecting a fixed clock makes that field
     * reproducible.
     */
    private final Clock clock;

    /**
     * Default wiring: a fresh mapper with every module found on the classpath, and the UTC system
     * clock.
     */
    public LocalGuiShellService() {
        this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
    }

    /**
     * Both arguments are required and rejected with NullPointerException when null. INDENT_OUTPUT
     * pretty-prints gui-state.json, and turning off WRITE_DATES_AS_TIMESTAMPS makes Jackson write
     * java.time values as ISO strings instead of numbers.
     */
    LocalGuiShellService(ObjectMapper objectMapper, Clock clock) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper")
                .copy()
                .findAndRegisterModules()
                .enable(SerializationFeature.INDENT_OUTPUT)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * A null dataRoot means the relative path "data", resolved against the working directory. A
     * null outputRoot means gui/local under that root, so generate(null, null) writes
     * data/gui/local/index.html. Malformed JSON never throws; IOException comes only from walking
     * directories, reading plain text or writing the three outputs.
     */
    public LocalGuiShellResult generate(Path dataRoot, Path outputRoot) throws IOException {
        Path root = dataRoot == null ? Path.of("data") : dataRoot;
        Path output = outputRoot == null ? root.resolve("gui/local") : outputRoot;
        // Creating the directory first lets the three writes below succeed even on a fresh data
        // root.
        Files.createDirectories(output);
        // The whole tree is built before anything is written. A read failure therefore aborts
        // before any output file is replaced, although the output directory already exists by
        // then.
        ObjectNode state = state(root, output);
        Path statePath = output.resolve("gui-state.json");
        Path indexPath = output.resolve("index.html");
        Path readmePath = output.resolve("README.md");
        objectMapper.writeValue(statePath.toFile(), state);
        // The page is rendered from the in-memory tree rather than from the files, so index.html
        // and gui-state.json always describe the same read.
        Files.writeString(indexPath, html(state));
        Files.writeString(readmePath, readme(root, indexPath, statePath));
        return new LocalGuiShellResult(indexPath, statePath, readmePath, state);
    }

    /**
     * Keys come out in insertion order, which fixes the field order of gui-state.json. The area
     * builders run independently, so one missing or corrupt artifact only changes its own
     * sub-object.
     */
    private ObjectNode state(Path dataRoot, Path outputRoot) throws IOException {
        ObjectNode state = objectMapper.createObjectNode();
        state.put("schemaVersion", "local-gui-shell.v1");
        state.put("generatedAt", Instant.now(clock).toString());
        state.put("localMode", true);
        state.put("guiShellVersion", GUI_SHELL_VERSION);
        // The version file is looked up in the working directory, not under dataRoot.
        state.put("productVersion", productVersion());
        state.put("dataRoot", dataRoot.toString());
        state.put("outputRoot", outputRoot.toString());
        state.put("readOnly", true);
        state.set("sections", sections());
        // Only records where each artifact is expected; nothing here checks that the files exist.
        state.set("sources", sources(dataRoot));
        // session.json is opened separately by session, strategy (through descriptorPath) and
        // paper, so each area classifies that file on its own.
        state.set("session", session(dataRoot));
        state.set("lab", lab(dataRoot));
        state.set("strategy", strategy(dataRoot));
        state.set("paper", paper(dataRoot));
        state.set("safety", safety());
        state.set("boundaries", boundaries());
        return state;
    }

    private ArrayNode sections() {
        ArrayNode sections = objectMapper.createArrayNode();
        SECTIONS.forEach(sections::add);
        return sections;
    }

    /**
     * Paths are resolved against dataRoot and stored as strings. The consumer, API and report
     * entries are listed for reference only and are not read anywhere in this class.
     */
    private ObjectNode sources(Path dataRoot) {
        ObjectNode sources = objectMapper.createObjectNode();
        sources.put("session", dataRoot.resolve("sessions/current/session.json").toString());
        sources.put("sessionDashboard", dataRoot.resolve("sessions/current/dashboard.txt").toString());
        sources.put("labReplayRoot", dataRoot.resolve("lab/replays").toString());
        sources.put("strategyRoot", dataRoot.resolve("strategies").toString());
        sources.put("paperExecutionRoot", dataRoot.resolve("paper/execution/current").toString());
        sources.put("consumerDashboard", dataRoot.resolve("consumer/dashboard/latest/dashboard.json").toString());
        sources.put("apiResources", dataRoot.resolve("consumer/api/latest/api.json").toString());
        sources.put("reports", dataRoot.resolve("reports/public/report-export.json").toString());
        sources.put("sourceBoundary", "Public stb commands, Platform Access DTOs and official artifacts only.");
        return sources;
    }

    /**
     * Has three outcomes: missing file gives NOT_FOUND with present=false; unparseable file gives
     * INVALID_SOURCE with the non-live safety flags forced; otherwise the session fields are
     * copied, plus P&L and dashboard data when available.
     */
    private ObjectNode session(Path dataRoot) throws IOException {
        Path sessionPath = dataRoot.resolve("sessions/current/session.json");
        Path pnlPath = dataRoot.resolve("sessions/current/pnl.json");
        Path dashboardPath = dataRoot.resolve("sessions/current/dashboard.txt");
        ObjectNode session = objectMapper.createObjectNode();
        session.put("sourcePath", sessionPath.toString());
        session.put("dashboardPath", dashboardPath.toString());
        // present reflects only that the file exists, so a corrupt file is still present=true. The
        // session renderer therefore checks status for INVALID_SOURCE after the presence check.
        session.put("present", Files.isRegularFile(sessionPath));
        if (!Files.isRegularFile(sessionPath)) {
            session.put("emptyState", "No local Paper session found. Run stb session start ...");
            session.put("status", "NOT_FOUND");
            session.put("safetySummary", "No Paper session artifact is currently available.");
            return session;
        }
        JsonRead sessionRead = readJson(sessionPath);
        // A corrupt session must not look like a running one, so the safety flags are written as
        // fixed values rather than taken from the file.
        if (sessionRead.invalid()) {
            session.put("sourceStatus", "INVALID_SOURCE");
            session.put("status", "INVALID_SOURCE");
            session.put("readError", sessionRead.error());
            session.put("paper", true);
            session.put("simulated", true);
            session.put("live", false);
            session.put("orderSent", false);
            session.put("exchangeAdapterInvoked", false);
            session.put("humanReviewRequired", true);
            return session;
        }
        JsonNode sessionJson = sessionRead.node();
        // path() on a missing field yields a missing node, and asText with a default then returns
        // that default. An absent sessionId therefore becomes "", and an absent status becomes
        // UNKNOWN.
        session.put("sessionId", sessionJson.path("sessionId").asText(""));
        session.put("strategyId", sessionJson.path("strategyId").asText(""));
        session.put("symbol", sessionJson.path("symbol").asText(""));
        session.put("timeframe", sessionJson.path("timeframe").asText(""));
        session.put("status", sessionJson.path("status").asText("UNKNOWN"));
        // A flag missing from the file falls back to the non-live reading: paper, simulated and
        // humanReviewRequired default to true, and live, orderSent and exchangeAdapterInvoked
        // default to false.
        session.put("paper", sessionJson.path("paper").asBoolean(true));
        session.put("simulated", sessionJson.path("simulated").asBoolean(true));
        session.put("live", sessionJson.path("live").asBoolean(false));
        session.put("orderSent", sessionJson.path("orderSent").asBoolean(false));
        session.put("exchangeAdapterInvoked", sessionJson.path("exchangeAdapterInvoked").asBoolean(false));
        session.put("humanReviewRequired", sessionJson.path("humanReviewRequired").asBoolean(true));
        // pnl.json is optional. Its absence or corruption is reported through pnlStatus and never
        // changes the session status.
        JsonRead pnlRead = readJson(pnlPath);
        // invalid is only ever set together with present, so this branch runs only for a pnl.json
        // that exists and parsed.
        if (pnlRead.present() && !pnlRead.invalid()) {
            JsonNode pnl = pnlRead.node();
            session.put("capital", pnl.path("capital").asText(""));
            session.put("equity", pnl.path("equity").asText(""));
            session.put("fees", pnl.path("fees").asText(""));
            session.put("slippage", pnl.path("slippage").asText(""));
            session.put("drawdown", pnl.path("drawdown").asText(""));
        } else {
            session.put("capital", "");
            session.put("equity", "");
            // pnlStatus is written only on failure, which is why the session renderer defaults its
            // PnL Status card to AVAILABLE.
            session.put("pnlStatus", pnlRead.invalid() ? "INVALID_SOURCE" : "MISSING");
            if (pnlRead.invalid()) {
                session.put("pnlReadError", pnlRead.error());
            }
        }
        session.put("dashboardStatus", Files.isRegularFile(dashboardPath) ? "AVAILABLE" : "MISSING");
        // The dashboard is plain text and is read as-is. An I/O error here propagates out of
        // generate, and the session renderer escapes the text before putting it in the page.
        session.put("dashboardText", Files.isRegularFile(dashboardPath) ? Files.readString(dashboardPath) : "");
        return session;
    }

    /**
     * Picks the most recently modified replay.json anywhere under lab/replays, then reads
     * evidence.json and report.json from the same directory. Only a corrupt replay.json switches
     * the whole area to INVALID_SOURCE.
     */
    private ObjectNode lab(Path dataRoot) throws IOException {
        ObjectNode lab = objectMapper.createObjectNode();
        Optional<Path> replayPath = latestNamedFile(dataRoot.resolve("lab/replays"), "replay.json");
        lab.put("present", replayPath.isPresent());
        if (replayPath.isEmpty()) {
            lab.put("emptyState", "No Lab run found. Run stb lab replay ...");
            lab.put("status", "NOT_FOUND");
            lab.put("sourceRoot", dataRoot.resolve("lab/replays").toString());
            return lab;
        }
        Path replay = replayPath.orElseThrow();
        // The replay was found by walking below the root, so its parent directory always exists.
        Path replayDir = replay.getParent();
        Path evidence = replayDir.resolve("evidence.json");
        Path report = replayDir.resolve("report.json");
        JsonRead replayRead = readJson(replay);
        if (replayRead.invalid()) {
            lab.put("status", "INVALID_SOURCE");
            lab.put("readError", replayRead.error());
            lab.put("replayPath", replay.toString());
            lab.put("evidencePath", evidence.toString());
            lab.put("reportPath", report.toString());
            return lab;
        }
        // Missing or corrupt evidence and report files do not stop the Lab area. Their nodes are
        // then either a missing node or the invalid-source marker, and their fields read as
        // defaults.
        JsonRead evidenceRead = readJson(evidence);
        JsonRead reportRead = readJson(report);
        JsonNode replayJson = replayRead.node();
        JsonNode evidenceJson = evidenceRead.node();
        JsonNode reportJson = reportRead.node();
        lab.put("replayPath", replay.toString());
        lab.put("evidencePath", evidence.toString());
        lab.put("reportPath", report.toString());
        lab.put("strategyId", replayJson.path("strategyId").asText(""));
        lab.put("replayStatus", replayJson.path("status").asText(""));
        // Precedence: a corrupt file gives INVALID_SOURCE; otherwise the file's own evidenceStatus
        // is used; if that field is absent, the result is AVAILABLE when the file exists and
        // MISSING when it does not. For example, an evidence.json containing {} yields AVAILABLE,
        // while no file at all yields MISSING.
        lab.put("evidenceStatus", evidenceRead.invalid() ? "INVALID_SOURCE" : evidenceJson.path("evidenceStatus").asText(evidenceRead.present() ? "AVAILABLE" : "MISSING"));
        lab.put("reportStatus", reportRead.invalid() ? "INVALID_SOURCE" : reportJson.path("reportStatus").asText(reportRead.present() ? "AVAILABLE" : "MISSING"));
        // When report.json is absent or corrupt, no recommendation field can be read, so this
        // becomes "".
        lab.put("promotePaperStatus", reportJson.path("recommendation").asText(""));
        lab.put("marketArtifact", replayJson.path("marketDataPath").asText(""));
        lab.put("marketSource", replayJson.path("marketDataPath").asText(""));
        lab.put("from", replayJson.path("analyzedPeriod").path("from").asText(""));
        lab.put("until", replayJson.path("analyzedPeriod").path("until").asText(""));
        lab.put("candleCount", replayJson.path("analyzedPeriod").path("candleCount").asText(""));
        // Copies the metrics subtree, so the state tree holds its own nodes rather than sharing
        // them with the parsed replay document.
        lab.set("metrics", replayJson.path("metrics").deepCopy());
        lab.put("live", replayJson.path("live").asBoolean(false));
        lab.put("orderSent", replayJson.path("orderSent").asBoolean(false));
        lab.put("exchangeAdapterInvoked", replayJson.path("exchangeAdapterInvoked").asBoolean(false));
        lab.put("humanReviewRequired", replayJson.path("humanReviewRequired").asBoolean(true));
        return lab;
    }

    /**
     * The descriptor location comes from descriptorPath. The paper-versus-live warning is written
     * before branching, so all three outcomes carry it.
     */
    private ObjectNode strategy(Path dataRoot) throws IOException {
        ObjectNode strategy = objectMapper.createObjectNode();
        Optional<Path> descriptorPath = descriptorPath(dataRoot);
        strategy.put("present", descriptorPath.isPresent());
        strategy.put("paperApprovalWarning", "Approved for Paper does not mean approved for Live.");
        if (descriptorPath.isEmpty()) {
            strategy.put("emptyState", "No StrategyDescriptor found. Run stb strategy compile-descriptor ...");
            strategy.put("status", "NOT_FOUND");
            strategy.put("sourceRoot", dataRoot.resolve("strategies").toString());
            return strategy;
        }
        Path descriptor = descriptorPath.orElseThrow();
        JsonRead descriptorRead = readJson(descriptor);
        // Unlike session and Paper, a corrupt descriptor reports paper=false, so an unreadable
        // file never counts as Paper-approved.
        if (descriptorRead.invalid()) {
            strategy.put("sourceStatus", "INVALID_SOURCE");
            strategy.put("status", "INVALID_SOURCE");
            strategy.put("descriptorPath", descriptor.toString());
            strategy.put("readError", descriptorRead.error());
            strategy.put("paper", false);
            strategy.put("live", false);
            strategy.put("humanReviewRequired", true);
            return strategy;
        }
        JsonNode json = descriptorRead.node();
        strategy.put("descriptorPath", descriptor.toString());
        // The descriptor parsed, but it is marked INCOMPLETE_SOURCE unless id, status, symbol and
        // timeframe are all non-blank (see descriptorComplete).
        strategy.put("sourceStatus", descriptorComplete(json) ? "AVAILABLE" : "INCOMPLETE_SOURCE");
        strategy.put("strategyId", json.path("id").asText(""));
        strategy.put("strategyName", json.path("name").asText(""));
        strategy.put("descriptorStatus", json.path("status").asText(""));
        // An explicit promotion.paperPromotionStatus wins. Without it, the status is derived from
        // the approvedForPaper boolean, so {"approvedForPaper":true} gives APPROVED_FOR_PAPER and
        // an empty promotion gives NOT_APPROVED_FOR_PAPER.
        strategy.put("approvalStatus", json.path("promotion").path("paperPromotionStatus").asText(json.path("promotion").path("approvedForPaper").asBoolean(false) ? "APPROVED_FOR_PAPER" : "NOT_APPROVED_FOR_PAPER"));
        // Stores the whole market object serialized as JSON text; symbol, timeframe and side are
        // extracted separately below.
        strategy.put("market", json.path("market").toString());
        strategy.put("symbol", json.path("market").path("symbol").asText(""));
        strategy.put("timeframe", json.path("market").path("timeframe").asText(""));
        strategy.put("side", json.path("market").path("side").asText(""));
        strategy.put("indicators", indicators(json));
        strategy.put("importantParameters", importantParameters(json));
        // metadata.paperEnabled decides when it is present; otherwise approvedForPaper decides,
        // and the value is false when neither exists.
        strategy.put("paper", json.path("metadata").path("paperEnabled").asBoolean(json.path("promotion").path("approvedForPaper").asBoolean(false)));
        // Any single enabling flag among runtime, metadata and promotion is enough to report
        // live=true.
        strategy.put("live", json.path("runtime").path("liveEnabled").asBoolean(false)
                || json.path("metadata").path("liveEnabled").asBoolean(false)
                || json.path("promotion").path("approvedForLive").asBoolean(false));
        // runtime.humanReviewRequired wins, then metadata.humanReviewRequired, and the value
        // defaults to true when both are absent.
        strategy.put("humanReviewRequired", json.path("runtime").path("humanReviewRequired").asBoolean(json.path("metadata").path("humanReviewRequired").asBoolean(true)));
        strategy.put("runtimeEnabled", json.path("runtime").path("enabled").asBoolean(false));
        return strategy;
    }

    /**
     * Prefers sessions/current/session.json and falls back to
     * paper/execution/current/session.json. The companion artifacts are then merged, with each
     * count and amount taking a dedicated file over the session's own fields.
     */
    private ObjectNode paper(Path dataRoot) throws IOException {
        ObjectNode paper = objectMapper.createObjectNode();
        Path sessionRoot = dataRoot.resolve("sessions/current");
        Path paperRoot = dataRoot.resolve("paper/execution/current");
        Optional<Path> sessionPath = Files.isRegularFile(sessionRoot.resolve("session.json"))
                ? Optional.of(sessionRoot.resolve("session.json"))
                : Optional.empty();
        if (sessionPath.isEmpty() && Files.isRegularFile(paperRoot.resolve("session.json"))) {
            sessionPath = Optional.of(paperRoot.resolve("session.json"));
        }
        paper.put("present", sessionPath.isPresent());
        if (sessionPath.isEmpty()) {
            paper.put("emptyState", "No Paper execution found. Run stb paper start ... or stb session start ...");
            paper.put("status", "NOT_FOUND");
            paper.put("sessionSource", sessionRoot.resolve("session.json").toString());
            paper.put("paperRuntimeSource", paperRoot.resolve("session.json").toString());
            return paper;
        }
        Path source = sessionPath.orElseThrow();
        JsonRead sessionRead = readJson(source);
        if (sessionRead.invalid()) {
            paper.put("status", "INVALID_SOURCE");
            paper.put("sessionPath", source.toString());
            paper.put("readError", sessionRead.error());
            paper.put("paper", true);
            paper.put("simulated", true);
            paper.put("live", false);
            paper.put("orderSent", false);
            paper.put("exchangeAdapterInvoked", false);
            paper.put("humanReviewRequired", true);
            return paper;
        }
        JsonNode sessionJson = sessionRead.node();
        // pnl, orders, fills and positions are always read from the session directory, even when
        // the session file itself came from the paper runtime directory.
        JsonNode pnl = readOptionalJson(sessionRoot.resolve("pnl.json"));
        boolean pnlInvalid = isInvalidSource(pnl);
        JsonNode paperExecution = readOptionalJson(sessionRoot.resolve("paper-execution.json"));
        // Falls back only when the first file is absent. A corrupt file in the session directory
        // is not missing, so its invalid marker is kept and reported as INVALID_SOURCE.
        if (paperExecution.isMissingNode()) {
            paperExecution = readOptionalJson(paperRoot.resolve("paper-execution.json"));
        }
        boolean paperExecutionInvalid = isInvalidSource(paperExecution);
        JsonNode report = readOptionalJson(paperRoot.resolve("report.json"));
        JsonNode orders = readOptionalJson(sessionRoot.resolve("orders.json"));
        JsonNode fills = readOptionalJson(sessionRoot.resolve("fills.json"));
        JsonNode positions = readOptionalJson(sessionRoot.resolve("positions.json"));
        paper.put("sessionPath", source.toString());
        // Reports the first of the two candidate files that exists, whether or not it parsed.
        paper.put("paperExecutionPath", existingPath(sessionRoot.resolve("paper-execution.json"), paperRoot.resolve("paper-execution.json")));
        paper.put("reportPath", Files.isRegularFile(paperRoot.resolve("report.json")) ? paperRoot.resolve("report.json").toString() : "");
        paper.put("sessionId", sessionJson.path("sessionId").asText(""));
        paper.put("status", sessionJson.path("status").asText(""));
        // Checks INVALID_SOURCE first, then MISSING, then AVAILABLE; a corrupt marker node is not
        // a missing node, so this order matters.
        paper.put("pnlStatus", pnlInvalid ? "INVALID_SOURCE" : pnl.isMissingNode() ? "MISSING" : "AVAILABLE");
        paper.put("paperExecutionStatus", paperExecutionInvalid ? "INVALID_SOURCE" : paperExecution.isMissingNode() ? "MISSING" : "AVAILABLE");
        // Each amount takes the pnl.json field unless it is blank, and otherwise the session field
        // under its own name. For example, capital falls back to startingCapital and fees to
        // totalFees. A corrupt pnl.json has none of these fields, so the session values are used.
        paper.put("capital", firstText(pnl, "capital", sessionJson.path("startingCapital").asText("")));
        paper.put("equity", firstText(pnl, "equity", sessionJson.path("equity").asText("")));
        paper.put("realizedPnl", firstText(pnl, "realizedPnl", sessionJson.path("realizedPnl").asText("")));
        paper.put("unrealizedPnl", firstText(pnl, "unrealizedPnl", sessionJson.path("unrealizedPnl").asText("")));
        paper.put("fees", firstText(pnl, "fees", sessionJson.path("totalFees").asText("")));
        paper.put("slippage", firstText(pnl, "slippage", sessionJson.path("totalSlippage").asText("")));
        paper.put("drawdown", firstText(pnl, "drawdown", sessionJson.path("maxDrawdown").asText("")));
        // A separate orders.json array wins over the session's embedded orders array, and the
        // count is 0 when neither is an array. For example, orders.json holding two entries gives
        // 2 even if the session lists five.
        paper.put("ordersCount", arraySize(orders, sessionJson.path("orders")));
        paper.put("fillsCount", arraySize(fills, sessionJson.path("fills")));
        paper.put("positionsCount", arraySize(positions, sessionJson.path("positions")));
        // Built from the values just stored, so the summary already reflects the fallbacks chosen
        // above.
        paper.put("ledgerSummary", "capital=" + paper.path("capital").asText("")
                + ", equity=" + paper.path("equity").asText("")
                + ", fees=" + paper.path("fees").asText("")
                + ", slippage=" + paper.path("slippage").asText(""));
        // report.json status wins, then the report.status nested in the paper execution document,
        // and otherwise "".
        paper.put("reportStatus", report.path("status").asText(paperExecution.path("report").path("status").asText("")));
        // paper is fixed to true here, while the other flags still come from the session file with
        // non-live defaults.
        paper.put("paper", true);
        paper.put("simulated", sessionJson.path("simulated").asBoolean(true));
        paper.put("live", sessionJson.path("live").asBoolean(false));
        paper.put("orderSent", sessionJson.path("orderSent").asBoolean(false));
        paper.put("exchangeAdapterInvoked", sessionJson.path("exchangeAdapterInvoked").asBoolean(false));
        paper.put("humanReviewRequired", sessionJson.path("humanReviewRequired").asBoolean(true));
        return paper;
    }

    /**
     * Fixed flags and messages that are not derived from any artifact. They feed both the Safety
     * section and the Home card.
     */
    private ObjectNode safety() {
        ObjectNode safety = objectMapper.createObjectNode();
        safety.put("paper", true);
        safety.put("simulated", true);
        safety.put("live", false);
        safety.put("orderSent", false);
        safety.put("exchangeAdapterInvoked", false);
        safety.put("humanReviewRequired", true);
        safety.put("localGuiMessage", "This Local GUI does not execute real trades.");
        safety.put("message", "This GUI shell is local, static, read-only and does not execute real trades.");
        return safety;
    }

    /**
     * Constant descriptive text copied into the state as-is.
     */
    private ObjectNode boundaries() {
        ObjectNode boundaries = objectMapper.createObjectNode();
        boundaries.put("allowed", "Public stb commands, Platform Access DTOs and official artifacts.");
        boundaries.put("forbidden", "Internal Stores, Readers, Core services, Executor, Exchange internals, secrets and Live execution.");
        boundaries.put("runtime", "No server, daemon, scheduler, WebSocket, Cloud runtime or remote mutable API is created.");
        return boundaries;
    }

    /**
     * Builds the nav links and the section bodies in a single pass over SECTIONS, then fills the
     * four %s slots of the page template in order. nav and sections are inserted unescaped because
     * every piece was already escaped when it was built. Any literal percent sign added to the
     * template must be written as %% or formatted will fail.
     */
    private String html(ObjectNode state) {
        JsonNode session = state.path("session");
        JsonNode safety = state.path("safety");
        StringBuilder nav = new StringBuilder();
        StringBuilder sectionsHtml = new StringBuilder();
        for (String section : SECTIONS) {
            // Lower-cases the name and turns spaces into hyphens, so "Home" becomes the anchor
            // "home" that the nav link targets.
            String id = section.toLowerCase(Locale.ROOT).replace(" ", "-");
            nav.append("<a href=\"#").append(id).append("\">").append(escape(section)).append("</a>");
            sectionsHtml.append(section(section, id, sectionBody(section, session, safety, state)));
        }
        return """
                <!doctype html>
                <html lang="en">
                <head>
                  <meta charset="utf-8">
                  <meta name="viewport" content="width=device-width, initial-scale=1">
                  <title>Smart Trade Boot Local GUI Shell</title>
                  <style>
                    :root { color-scheme: light; --ink: #17202a; --muted: #5f6b76; --line: #d7dde4; --panel: #f8fafc; --accent: #146c94; --ok: #116b43; --warn: #8a5a00; }
                    * { box-sizing: border-box; }
                    body { margin: 0; font-family: Arial, Helvetica, sans-serif; color: var(--ink); background: #ffffff; }
                    header { padding: 24px; border-bottom: 1px solid var(--line); background: #eef6f8; }
                    h1 { margin: 0 0 8px; font-size: 28px; }
                    h2 { margin: 0 0 12px; font-size: 20px; }
                    p { line-height: 1.45; }
                    nav { display: flex; flex-wrap: wrap; gap: 8px; padding: 12px 24px; border-bottom: 1px solid var(--line); position: sticky; top: 0; background: #fff; }
                    nav a { color: var(--accent); text-decoration: none; border: 1px solid var(--line); padding: 8px 10px; border-radius: 6px; font-weight: 700; }
                    main { padding: 20px 24px 40px; display: grid; gap: 16px; max-width: 1180px; margin: 0 auto; }
                    section { border: 1px solid var(--line); border-radius: 8px; padding: 16px; background: var(--panel); }
                    .grid { display: grid; grid-template-columns: repeat(auto-fit, minmax(180px, 1fr)); gap: 10px; }
                    .card { border: 1px solid var(--line); border-radius: 6px; padding: 12px; background: #fff; min-height: 72px; }
                    .label { color: var(--muted); font-size: 12px; text-transform: uppercase; font-weight: 700; }
                    .value { margin-top: 6px; font-size: 16px; font-weight: 700; overflow-wrap: anywhere; }
                    .ok { color: var(--ok); }
                    .warn { color: var(--warn); }
                    pre { white-space: pre-wrap; word-break: break-word; background: #fff; border: 1px solid var(--line); border-radius: 6px; padding: 12px; }
                    footer { color: var(--muted); padding: 24px; border-top: 1px solid var(--line); }
                  </style>
                </head>
                <body>
                  <header>
                    <h1>Smart Trade Boot Local GUI Shell</h1>
                    <p>Local static operator cockpit over public commands, public DTOs and official artifacts.</p>
                    <p><strong>GUI Shell Version:</strong> %s | <strong>Product Version:</strong> %s | <strong>Local Mode:</strong> true</p>
                  </header>
                  <nav>%s</nav>
                  <main>%s</main>
                  <footer>This shell does not execute real trades, does not connect Exchange, and does not enable Live Trading.</footer>
                </body>
                </html>
                """.formatted(escape(state.path("guiShellVersion").asText()), escape(state.path("productVersion").asText()), nav, sectionsHtml);
    }

    /**
     * Title and id are escaped here, but body is inserted raw because the renderers escape their
     * own text.
     */
    private String section(String title, String id, String body) {
        return "<section id=\"" + escape(id) + "\"><h2>" + escape(title) + "</h2>" + body + "</section>";
    }

    /**
     * Dispatches on the section name. The session, lab, strategy, paper and safety calls resolve
     * to the JsonNode overloads, not to the Path-based builders of the same names. Core, Reports
     * and Settings are fixed text cards, apart from the data root shown under Settings.
     */
    private String sectionBody(String section, JsonNode session, JsonNode safety, JsonNode state) {
        return switch (section) {
            case "Home" -> home(session, safety, state);
            case "Session" -> session(session);
            case "Lab" -> lab(state.path("lab"));
            case "Strategy" -> strategy(state.path("strategy"));
            case "Core" -> cards(List.of(
                    card("Scope", "Core decision, StrategyDecision, TradeSignal and explanation."),
                    card("Source", "data/core/evaluations/<strategyId>/ and public core commands."),
                    card("Boundary", "No internal Core service calls from the GUI.")));
            case "Paper" -> paper(state.path("paper"));
            case "Reports" -> cards(List.of(
                    card("Scope", "Research reports, paper reports, operational dashboard and export actions."),
                    card("Source", "Official reports and data/reports/public/report-export.json."),
                    card("Boundary", "Read-only presentation.")));
            case "Safety" -> safety(safety);
            case "Settings" -> cards(List.of(
                    card("Local Paths", state.path("dataRoot").asText()),
                    card("Safe Defaults", "symbol=BTCUSDT, timeframe=5m, capital=10000"),
                    card("Secrets", "No real secrets are handled by this GUI shell.")));
            default -> "";
        };
    }

    /**
     * The Latest Session card shows the session status whenever the file exists, including
     * INVALID_SOURCE, and falls back to the empty-state hint only when it does not.
     */
    private String home(JsonNode session, JsonNode safety, JsonNode state) {
        return cards(List.of(
                card("Product Version", state.path("productVersion").asText()),
                card("GUI Shell Version", state.path("guiShellVersion").asText()),
                card("Local Mode", "true"),
                card("Latest Session", session.path("present").asBoolean(false) ? session.path("status").asText("UNKNOWN") : session.path("emptyState").asText()),
                card("Safety", safety.path("message").asText()),
                card("Sources", "data/sessions/current, data/consumer, official reports")));
    }

    /**
     * Checks for presence before checking for INVALID_SOURCE, mirroring the order of the lab
     * builder's early returns.
     */
    private String lab(JsonNode lab) {
        if (!lab.path("present").asBoolean(false)) {
            return "<p class=\"warn\">No Lab run found. Run stb lab replay ...</p>"
                    + cards(List.of(
                    card("Expected Source", lab.path("sourceRoot").asText()),
                    card("Boundary", "Lab screen reads official replay/evidence/report artifacts only.")));
        }
        if ("INVALID_SOURCE".equals(lab.path("status").asText())) {
            return "<p class=\"warn\">Lab artifact is corrupt or unreadable. It is not treated as a successful Lab run.</p>"
                    + cards(List.of(
                    card("Status", "INVALID_SOURCE"),
                    card("Replay Path", lab.path("replayPath").asText()),
                    card("Read Error", lab.path("readError").asText()),
                    card("Boundary", "Corrupt Lab artifacts do not produce false success.")));
        }
        return cards(List.of(
                card("Latest Replay Status", lab.path("replayStatus").asText()),
                card("Evidence Status", lab.path("evidenceStatus").asText()),
                card("Research Report Status", lab.path("reportStatus").asText()),
                card("Promote Paper", lab.path("promotePaperStatus").asText()),
                card("Strategy", lab.path("strategyId").asText()),
                card("Market Artifact", lab.path("marketArtifact").asText()),
                card("Analyzed From", lab.path("from").asText()),
                card("Analyzed Until", lab.path("until").asText()),
                card("Candles", lab.path("candleCount").asText()),
                card("Replay Path", lab.path("replayPath").asText()),
                card("Evidence Path", lab.path("evidencePath").asText()),
                card("Report Path", lab.path("reportPath").asText())));
    }

    /**
     * Tests sourceStatus rather than status for corruption, because that is the key the strategy
     * builder sets in both its invalid and incomplete cases. The incomplete warning is placed
     * after the cards.
     */
    private String strategy(JsonNode strategy) {
        String warning = "<p class=\"warn\">Approved for Paper does not mean approved for Live.</p>";
        if (!strategy.path("present").asBoolean(false)) {
            return warning + "<p class=\"warn\">No StrategyDescriptor found. Run stb strategy compile-descriptor ...</p>"
                    + cards(List.of(
                    card("Expected Source", strategy.path("sourceRoot").asText()),
                    card("Boundary", "Strategy screen reads official StrategyDescriptor artifacts only.")));
        }
        if ("INVALID_SOURCE".equals(strategy.path("sourceStatus").asText())) {
            return warning + "<p class=\"warn\">StrategyDescriptor is corrupt or unreadable. It is not treated as approved.</p>"
                    + cards(List.of(
                    card("Status", "INVALID_SOURCE"),
                    card("Descriptor Path", strategy.path("descriptorPath").asText()),
                    card("Read Error", strategy.path("readError").asText()),
                    card("humanReviewRequired", "true")));
        }
        String incompleteWarning = "INCOMPLETE_SOURCE".equals(strategy.path("sourceStatus").asText())
                ? "<p class=\"warn\">StrategyDescriptor is incomplete. It is not treated as complete operational evidence.</p>"
                : "";
        return warning + cards(List.of(
                card("Strategy ID", strategy.path("strategyId").asText()),
                card("Name", strategy.path("strategyName").asText()),
                card("Source Status", strategy.path("sourceStatus").asText()),
                card("Descriptor Status", strategy.path("descriptorStatus").asText()),
                card("Approval Status", strategy.path("approvalStatus").asText()),
                card("Market", strategy.path("market").asText()),
                card("Symbol", strategy.path("symbol").asText()),
                card("Timeframe", strategy.path("timeframe").asText()),
                card("Side", strategy.path("side").asText()),
                card("Indicators", strategy.path("indicators").asText()),
                card("Important Parameters", strategy.path("importantParameters").asText()),
                card("paper", String.valueOf(strategy.path("paper").asBoolean(false))),
                card("live", String.valueOf(strategy.path("live").asBoolean(false))),
                card("runtimeEnabled", String.valueOf(strategy.path("runtimeEnabled").asBoolean(false))),
                card("humanReviewRequired", String.valueOf(strategy.path("humanReviewRequired").asBoolean(true))),
                card("Descriptor Path", strategy.path("descriptorPath").asText())))
                + incompleteWarning;
    }

    /**
     * PnL Status and Dashboard Status default to AVAILABLE because the builder writes pnlStatus
     * only on failure. The dashboard text is escaped before going into the pre block.
     */
    private String session(JsonNode session) {
        if (!session.path("present").asBoolean(false)) {
            return "<p class=\"warn\">No local Paper session found. Run stb session start ...</p>"
                    + cards(List.of(
                    card("Expected Source", session.path("sourcePath").asText()),
                    card("Dashboard Source", session.path("dashboardPath").asText())));
        }
        if ("INVALID_SOURCE".equals(session.path("status").asText())) {
            return "<p class=\"warn\">Session artifact is corrupt or unreadable. It is not treated as a valid Paper session.</p>"
                    + cards(List.of(
                    card("Status", "INVALID_SOURCE"),
                    card("Session Source", session.path("sourcePath").asText()),
                    card("Read Error", session.path("readError").asText()),
                    card("Safety", "live=false, orderSent=false, exchangeAdapterInvoked=false")));
        }
        return cards(List.of(
                card("Session ID", session.path("sessionId").asText()),
                card("Strategy", session.path("strategyId").asText()),
                card("Symbol", session.path("symbol").asText()),
                card("Timeframe", session.path("timeframe").asText()),
                card("Status", session.path("status").asText()),
                card("Capital", session.path("capital").asText()),
                card("Equity", session.path("equity").asText()),
                card("PnL Status", session.path("pnlStatus").asText("AVAILABLE")),
                card("Dashboard Status", session.path("dashboardStatus").asText("AVAILABLE")),
                card("Fees", session.path("fees").asText()),
                card("Slippage", session.path("slippage").asText()),
                card("Drawdown", session.path("drawdown").asText())))
                + "<h3>Session Dashboard</h3><pre>" + escape(session.path("dashboardText").asText()) + "</pre>";
    }

    /**
     * Same three-way branching as the paper builder: missing, corrupt, then the full set of cards.
     */
    private String paper(JsonNode paper) {
        if (!paper.path("present").asBoolean(false)) {
            return "<p class=\"warn\">No Paper execution found. Run stb paper start ... or stb session start ...</p>"
                    + cards(List.of(
                    card("Session Source", paper.path("sessionSource").asText()),
                    card("Paper Runtime Source", paper.path("paperRuntimeSource").asText()),
                    card("Boundary", "Paper screen reads fictitious local Paper artifacts only.")));
        }
        if ("INVALID_SOURCE".equals(paper.path("status").asText())) {
            return "<p class=\"warn\">Paper session artifact is corrupt or unreadable. It is not treated as valid Paper execution.</p>"
                    + cards(List.of(
                    card("Status", "INVALID_SOURCE"),
                    card("Session Path", paper.path("sessionPath").asText()),
                    card("Read Error", paper.path("readError").asText()),
                    card("Safety", "live=false, orderSent=false, exchangeAdapterInvoked=false")));
        }
        return cards(List.of(
                card("Session ID", paper.path("sessionId").asText()),
                card("Status", paper.path("status").asText()),
                card("PnL Status", paper.path("pnlStatus").asText()),
                card("Paper Execution Status", paper.path("paperExecutionStatus").asText()),
                card("Capital", paper.path("capital").asText()),
                card("Equity", paper.path("equity").asText()),
                card("Realized PnL", paper.path("realizedPnl").asText()),
                card("Unrealized PnL", paper.path("unrealizedPnl").asText()),
                card("Fees", paper.path("fees").asText()),
                card("Slippage", paper.path("slippage").asText()),
                card("Drawdown", paper.path("drawdown").asText()),
                card("Orders", paper.path("ordersCount").asText()),
                card("Fills", paper.path("fillsCount").asText()),
                card("Positions", paper.path("positionsCount").asText()),
                card("Ledger", paper.path("ledgerSummary").asText()),
                card("Report Status", paper.path("reportStatus").asText()),
                card("Execution Path", paper.path("paperExecutionPath").asText()),
                card("Report Path", paper.path("reportPath").asText()),
                card("live", String.valueOf(paper.path("live").asBoolean(false))),
                card("orderSent", String.valueOf(paper.path("orderSent").asBoolean(false))),
                card("exchangeAdapterInvoked", String.valueOf(paper.path("exchangeAdapterInvoked").asBoolean(false)))));
    }

    /**
     * asBoolean() without a default reads false for a missing flag, but safety() always sets all
     * six.
     */
    private String safety(JsonNode safety) {
        return cards(List.of(
                card("paper", String.valueOf(safety.path("paper").asBoolean())),
                card("simulated", String.valueOf(safety.path("simulated").asBoolean())),
                card("live", String.valueOf(safety.path("live").asBoolean())),
                card("orderSent", String.valueOf(safety.path("orderSent").asBoolean())),
                card("exchangeAdapterInvoked", String.valueOf(safety.path("exchangeAdapterInvoked").asBoolean())),
                card("humanReviewRequired", String.valueOf(safety.path("humanReviewRequired").asBoolean())),
                card("Local GUI", safety.path("localGuiMessage").asText()),
                card("Boundary", safety.path("message").asText())));
    }

    /**
     * Joins the cards with no separator and wraps them in the grid container styled by the page
     * CSS.
     */
    private String cards(List<String> cards) {
        return "<div class=\"grid\">" + String.join("", cards) + "</div>";
    }

    /**
     * Both label and value are escaped, and a null or blank value becomes "-", so a missing field
     * still renders a visible placeholder.
     */
    private String card(String label, String value) {
        return "<div class=\"card\"><div class=\"label\">" + escape(label) + "</div><div class=\"value\">"
                + escape(value == null || value.isBlank() ? "-" : value) + "</div></div>";
    }

    /**
     * The paths are printed as given, so a relative data root appears relative here too.
     */
    private String readme(Path dataRoot, Path indexPath, Path statePath) {
        return """
                # Local GUI Shell

                Generated by `stb gui shell`.

                Open:

                ```text
                %s
                ```

                State:

                ```text
                %s
                ```

                Data root:

                ```text
                %s
                ```

                This shell is static, local, Paper/Sandbox oriented and does not execute real trades.
                """.formatted(indexPath, statePath, dataRoot);
    }

    /**
     * Reads VERSION from the working directory as a Properties file and returns its version key,
     * such as a line version=<value>. It returns "unknown" when the file is missing, cannot be
     * read or lacks the key, so a bad version file never stops generate.
     */
    private String productVersion() {
        Path version = Path.of("VERSION");
        if (!Files.isRegularFile(version)) {
            return "unknown";
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(version)) {
            properties.load(reader);
        } catch (IOException exception) {
            return "unknown";
        }
        return properties.getProperty("version", "unknown");
    }

    /**
     * Tries, in order: the strategyPath named in the current session (resolved against the working
     * directory, not dataRoot); the newest *.approved.strategy.json under strategies; then the
     * newest *.strategy.json. The last step is reached only when no approved file exists.
     */
    private Optional<Path> descriptorPath(Path dataRoot) throws IOException {
        JsonNode session = readOptionalJson(dataRoot.resolve("sessions/current/session.json"));
        String sessionStrategyPath = session.path("strategyPath").asText("");
        // The blank check runs first, so a session without strategyPath never becomes Path.of("")
        // and is never probed on disk.
        if (!sessionStrategyPath.isBlank() && Files.isRegularFile(Path.of(sessionStrategyPath))) {
            return Optional.of(Path.of(sessionStrategyPath));
        }
        Optional<Path> approved = latestFile(dataRoot.resolve("strategies"), ".approved.strategy.json");
        if (approved.isPresent()) {
            return approved;
        }
        return latestFile(dataRoot.resolve("strategies"), ".strategy.json");
    }

    /**
     * Walks the whole tree below root and keeps regular files whose name equals filename exactly.
     * It returns the most recently modified match, and empty when root is not a directory or
     * nothing matches.
     */
    private Optional<Path> latestNamedFile(Path root, String filename) throws IOException {
        if (!Files.isDirectory(root)) {
            return Optional.empty();
        }
        // The walk stream holds open directory handles, so try-with-resources closes it even if
        // the terminal operation throws.
        try (Stream<Path> files = Files.walk(root)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> filename.equals(path.getFileName().toString()))
                    .max(Comparator.comparing(this::lastModified));
        }
    }

    /**
     * Same newest-file search as latestNamedFile, but matches a file-name suffix instead of an
     * exact name.
     */
    private Optional<Path> latestFile(Path root, String suffix) throws IOException {
        if (!Files.isDirectory(root)) {
            return Optional.empty();
        }
        try (Stream<Path> files = Files.walk(root)) {
            return files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(suffix))
                    .max(Comparator.comparing(this::lastModified));
        }
    }

    /**
     * A file whose modification time cannot be read is ranked at the epoch, so it sorts as oldest
     * instead of failing the whole search.
     */
    private Instant lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toInstant();
        } catch (IOException exception) {
            return Instant.EPOCH;
        }
    }

    /**
     * Yields three states: absent (missing node, present=false, invalid=false); parsed (the
     * document, present=true); and unparseable (the invalid-source marker, present=true,
     * invalid=true, the exception message as error). Parse errors are captured here and never
     * thrown.
     */
    private JsonRead readJson(Path path) {
        if (!Files.isRegularFile(path)) {
            return new JsonRead(path, MissingNode.getInstance(), false, false, "");
        }
        try {
            return new JsonRead(path, objectMapper.readTree(path.toFile()), true, false, "");
        } catch (IOException exception) {
            return new JsonRead(path, invalidSource(path, exception), true, true, exception.getMessage());
        }
    }

    /**
     * Drops the flags and keeps only the node. Callers tell the states apart with isMissingNode
     * and isInvalidSource.
     */
    private JsonNode readOptionalJson(Path path) {
        return readJson(path).node();
    }

    // Marker node standing in for a file that exists but could not be parsed.
    private ObjectNode invalidSource(Path path, Exception exception) {
        // The __invalidSource key is the only thing isInvalidSource looks at; sourcePath and
        // readError travel with it into the state for display.
        ObjectNode invalid = objectMapper.createObjectNode();
        invalid.put("__invalidSource", true);
        invalid.put("sourcePath", path.toString());
        invalid.put("readError", exception.getMessage());
        return invalid;
    }

    /**
     * False for a missing node and for any parsed document, unless that document itself carries
     * __invalidSource set to true.
     */
    private boolean isInvalidSource(JsonNode node) {
        return node.path("__invalidSource").asBoolean(false);
    }

    /**
     * A descriptor counts as complete only when id, status, market.symbol and market.timeframe are
     * all non-blank. A descriptor without market.timeframe, for example, is INCOMPLETE_SOURCE.
     */
    private boolean descriptorComplete(JsonNode descriptor) {
        if (descriptor.path("id").asText("").isBlank()
                || descriptor.path("status").asText("").isBlank()
                || descriptor.path("market").path("symbol").asText("").isBlank()
                || descriptor.path("market").path("timeframe").asText("").isBlank()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first candidate that exists as a regular file, then the second, and otherwise
     * "".
     */
    private String existingPath(Path first, Path second) {
        if (Files.isRegularFile(first)) {
            return first.toString();
        }
        if (Files.isRegularFile(second)) {
            return second.toString();
        }
        return "";
    }

    /**
     * A missing, null or blank field falls through to the fallback, so an empty string in pnl.json
     * does not hide a session value.
     */
    private String firstText(JsonNode node, String field, String fallback) {
        String value = node.path(field).asText("");
        return value.isBlank() ? fallback : value;
    }

    /**
     * Counts only real arrays: an object or a scalar in the preferred source is skipped in favor
     * of the fallback, and 0 is returned when neither is an array.
     */
    private int arraySize(JsonNode preferred, JsonNode fallback) {
        if (preferred.isArray()) {
            return preferred.size();
        }
        if (fallback.isArray()) {
            return fallback.size();
        }
        return 0;
    }

    /**
     * A non-empty entry.indicators array is joined with ", ", so ["EMA","RSI"] becomes "EMA, RSI".
     * Otherwise the result is entry.setup, then runtime.adapter, and "" when all are absent.
     */
    private String indicators(JsonNode descriptor) {
        JsonNode indicators = descriptor.path("entry").path("indicators");
        if (indicators.isArray() && indicators.size() > 0) {
            List<String> values = new ArrayList<>();
            indicators.forEach(value -> values.add(value.asText(value.toString())));
            return String.join(", ", values);
        }
        String setup = descriptor.path("entry").path("setup").asText("");
        String adapter = descriptor.path("runtime").path("adapter").asText("");
        if (!setup.isBlank()) {
            return setup;
        }
        return adapter;
    }

    /**
     * Emits only the parameters that have a value, in a fixed order, as key=value pairs. For
     * example, a descriptor with only side and adapter set gives "side=LONG, adapter=x".
     */
    private String importantParameters(JsonNode descriptor) {
        List<String> values = new ArrayList<>();
        addParameter(values, "side", descriptor.path("market").path("side").asText(""));
        addParameter(values, "setup", descriptor.path("entry").path("setup").asText(""));
        addParameter(values, "feeModel", descriptor.path("cost").path("feeModel").asText(""));
        addParameter(values, "slippageModel", descriptor.path("cost").path("slippageModel").asText(""));
        addParameter(values, "adapter", descriptor.path("runtime").path("adapter").asText(""));
        return String.join(", ", values);
    }

    /**
     * Null and blank values are skipped, so absent fields leave no empty key= entries.
     */
    private void addParameter(List<String> values, String key, String value) {
        if (value != null && !value.isBlank()) {
            values.add(key + "=" + value);
        }
    }

    /**
     * Ampersands are replaced first so that the entities added by the later replacements are not
     * escaped twice; for example, "a<b" becomes "a&lt;b". Null becomes "".
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * invalid is only ever true together with present. node is a missing node when the file is
     * absent and the invalid-source marker when it failed to parse.
     */
    private record JsonRead(Path path, JsonNode node, boolean present, boolean invalid, String error) {
    }

    /**
     * Returns the three written paths together with the same state tree that was serialized, not a
     * copy of it.
     */
    public record LocalGuiShellResult(Path indexPath, Path statePath, Path readmePath, JsonNode state) {
    }
}
