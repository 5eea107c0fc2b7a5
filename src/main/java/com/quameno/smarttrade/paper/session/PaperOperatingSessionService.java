/*
 * Runs a simulated trading session from start to finish. start resolves an approved strategy
 * descriptor and checks that its market matches the requested symbol and timeframe. It then
 * creates sample market data if none exists, asks the core evaluator for a trade signal and opens
 * a paper execution session with the given capital. Every result is written as JSON, plus a text
 * dashboard, under sessions/current of the data root. status, signals, positions, pnl, dashboard
 * and stop read those files back, so they need an earlier start on the same root; a null root
 * always falls back to the relative "data" directory.
 */
package com.quameno.smarttrade.paper.session;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameno.smarttrade.core.strategy.DescriptorRuntimeEvaluation;
import com.quameno.smarttrade.core.strategy.DescriptorRuntimeEvaluationService;
import com.quameno.smarttrade.core.strategy.TradeSignal;
import com.quameno.smarttrade.data.strategy.StrategyDescriptor;
import com.quameno.smarttrade.data.strategy.StrategyDescriptorLoader;
import com.quameno.smarttrade.data.strategy.StrategyStatus;
import com.quameno.smarttrade.paper.execution.PaperExecutionSession;
import com.quameno.smarttrade.paper.execution.PaperExecutionSessionService;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;

public final class PaperOperatingSessionService {

	private final ObjectMapper objectMapper;
	private final Clock clock;
	private final DescriptorRuntimeEvaluationService coreService;
	private final PaperExecutionSessionService paperService;
	private final StrategyDescriptorLoader descriptorLoader;

	public PaperOperatingSessionService() {
		this(new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
	}

	PaperOperatingSessionService(ObjectMapper objectMapper, Clock clock) {
		// The caller's mapper is copied before it is reconfigured, so indented output and ISO date
		// strings do not leak into the instance passed in; this one configured mapper is then
		// shared with the evaluator and the descriptor loader.
		this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper").copy().findAndRegisterModules()
				.enable(SerializationFeature.INDENT_OUTPUT).disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		this.clock = Objects.requireNonNull(clock, "clock");
		// The evaluator gets the same clock, so its timestamps line up with the ones stamped by
		// this service.
		this.coreService = new DescriptorRuntimeEvaluationService(this.objectMapper, clock);
		this.paperService = new PaperExecutionSessionService();
		this.descriptorLoader = new StrategyDescriptorLoader(this.objectMapper);
	}

	public Path defaultDataRoot() {
		// A relative path, so it resolves against the process working directory.
		return Path.of("data");
	}

	public ObjectNode start(Path dataRoot, String strategyRef, String symbol, String timeframe, BigDecimal capital)
			throws IOException {
		Path root = root(dataRoot);
		Path strategyPath = resolveStrategy(root, strategyRef);
		StrategyDescriptor descriptor = descriptorLoader.load(strategyPath);
		// The approval check runs before the symbol and timeframe are validated, so an unapproved
		// descriptor is rejected even when the other arguments are also bad.
		if (descriptor.status() != StrategyStatus.APPROVED) {
			throw new IllegalArgumentException("Paper Operating Session requires an approved StrategyDescriptor.");
		}
		// The symbol is trimmed and upper-cased with the root locale, so " btcusdt " becomes
		// "BTCUSDT" and the market directory name does not depend on the caller's casing; the
		// timeframe is only trimmed.
		String normalizedSymbol = requireText(symbol, "symbol").toUpperCase(Locale.ROOT);
		String normalizedTimeframe = requireText(timeframe, "timeframe");
		requireMarketCompatibility(descriptor, normalizedSymbol, normalizedTimeframe);
		Path marketPath = marketPath(root, normalizedSymbol, normalizedTimeframe);
		// An existing market file is reused unchanged, and only a missing one gets the generated
		// sample, so repeated starts on the same root evaluate the same candles.
		if (!Files.isRegularFile(marketPath)) {
			writeMarketArtifact(marketPath, normalizedSymbol, normalizedTimeframe);
		}
		DescriptorRuntimeEvaluation evaluation = coreService.evaluate(strategyPath, marketPath,
				root.resolve("core/evaluations"));
		TradeSignal signal = evaluation.tradeSignal()
				.orElseThrow(() -> new IllegalArgumentException("Core evaluation did not produce a Paper TradeSignal."));
		// The paper runtime lives inside the current session directory, so each new start writes
		// over the previous session's files there.
		Path paperRoot = current(root).resolve("paper-runtime");
		PaperExecutionSession paperSession = paperService.start(paperRoot, capital);
		ObjectNode session = sessionArtifact(root, descriptor, strategyPath, marketPath, evaluation, signal,
				paperSession);
		// The session node must exist before this call because pnl.json copies its sessionId.
		persistSession(root, session, evaluation, paperSession, paperRoot);
		return session;
	}

	public ObjectNode status(Path dataRoot) throws IOException {
		return readSession(root(dataRoot));
	}

	public JsonNode signals(Path dataRoot) throws IOException {
		return readRequired(current(root(dataRoot)).resolve("signal.json"), "Session signal");
	}

	public JsonNode positions(Path dataRoot) throws IOException {
		return readRequired(current(root(dataRoot)).resolve("positions.json"), "Session positions");
	}

	public JsonNode pnl(Path dataRoot) throws IOException {
		return readRequired(current(root(dataRoot)).resolve("pnl.json"), "Session PnL");
	}

	public String dashboard(Path dataRoot) throws IOException {
		Path dashboard = current(root(dataRoot)).resolve("dashboard.txt");
		if (!Files.isRegularFile(dashboard)) {
			throw new IOException("Session dashboard not found: " + dashboard);
		}
		return Files.readString(dashboard);
	}

	public ObjectNode stop(Path dataRoot) throws IOException {
		Path root = root(dataRoot);
		ObjectNode session = readSession(root);
		// pnl.json is read before anything is written, so a missing file aborts stop and leaves
		// session.json unchanged.
		JsonNode pnl = readRequired(current(root).resolve("pnl.json"), "Session PnL");
		session.put("status", PaperOperatingSessionStatus.STOPPED.name());
		session.put("stoppedAt", Instant.now(clock).toString());
		session.put("live", false);
		session.put("orderSent", false);
		session.put("exchangeAdapterInvoked", false);
		try {
			paperService.stop(current(root).resolve("paper-runtime"));
		} catch (IOException ignored) {
			// A failing paper runtime stop does not prevent the session from being marked stopped.
		}
		writeJson(current(root).resolve("session.json"), session);
		// The dashboard is rebuilt from the stored PnL, so it shows the STOPPED status next to the
		// figures recorded at start.
		writeDashboard(root, session, pnl);
		return session;
	}

	private ObjectNode sessionArtifact(Path root, StrategyDescriptor descriptor, Path strategyPath, Path marketPath,
			DescriptorRuntimeEvaluation evaluation, TradeSignal signal, PaperExecutionSession paperSession) {
		Instant now = Instant.now(clock);
		ObjectNode session = objectMapper.createObjectNode();
		session.put("schemaVersion", "paper-operating-session.v1");
		// The id comes from the clock's epoch milliseconds, so two starts in the same millisecond,
		// or under a fixed clock, get the same id.
		session.put("sessionId", "paper-operating-session-" + now.toEpochMilli());
		session.put("status", PaperOperatingSessionStatus.RUNNING.name());
		session.put("strategyId", descriptor.id());
		session.put("strategyPath", strategyPath.toString());
		session.put("marketPath", marketPath.toString());
		// Symbol and timeframe are taken from the signal rather than from the arguments, so the
		// session records what the evaluation actually produced.
		session.put("symbol", signal.symbol());
		session.put("timeframe", signal.timeframe());
		session.put("coreEvaluationId", evaluation.evaluationId());
		session.put("paperExecutionSessionId", paperSession.sessionId());
		session.put("startedAt", now.toString());
		session.put("paper", true);
		session.put("simulated", true);
		session.put("live", false);
		session.put("orderSent", false);
		session.put("exchangeAdapterInvoked", false);
		session.put("humanReviewRequired", true);
		session.put("reason",
				"Knowledge-To-Paper loop produced Core decision, TradeSignal and Paper execution artifacts.");
		session.put("sessionRoot", current(root).toString());
		return session;
	}

	private void persistSession(Path root, ObjectNode session, DescriptorRuntimeEvaluation evaluation,
			PaperExecutionSession paperSession, Path paperRoot) throws IOException {
		Path current = current(root);
		Files.createDirectories(current);
		// session.json is written before the copies, so if a later copy throws, it already points
		// at a session directory whose other files may still be from an earlier run.
		writeJson(current.resolve("session.json"), session);
		copyWithSessionSafety(evaluation.outputDirectory().resolve("decision.json"), current.resolve("decision.json"));
		copyWithSessionSafety(evaluation.outputDirectory().resolve("signal.json"), current.resolve("signal.json"));
		copy(paperService.artifactPath(paperRoot), current.resolve("paper-execution.json"));
		// Orders, fills and positions are turned into JSON trees by the shared mapper, so they use
		// its date and indentation settings.
		writeJson(current.resolve("orders.json"), objectMapper.valueToTree(paperSession.orders()));
		writeJson(current.resolve("fills.json"), objectMapper.valueToTree(paperSession.fills()));
		writeJson(current.resolve("positions.json"), objectMapper.valueToTree(paperSession.positions()));
		ObjectNode pnl = objectMapper.createObjectNode();
		pnl.put("schemaVersion", "paper-operating-session-pnl.v1");
		pnl.put("sessionId", session.path("sessionId").asText());
		// capital records the starting capital passed to the paper session; the other figures are
		// read from that session's totals.
		pnl.put("capital", paperSession.startingCapital());
		pnl.put("cashBalance", paperSession.cashBalance());
		pnl.put("equity", paperSession.equity());
		pnl.put("realizedPnl", paperSession.realizedPnl());
		pnl.put("unrealizedPnl", paperSession.unrealizedPnl());
		pnl.put("fees", paperSession.totalFees());
		pnl.put("slippage", paperSession.totalSlippage());
		pnl.put("drawdown", paperSession.maxDrawdown());
		pnl.put("paper", true);
		pnl.put("simulated", true);
		pnl.put("live", false);
		pnl.put("orderSent", false);
		pnl.put("exchangeAdapterInvoked", false);
		pnl.put("humanReviewRequired", true);
		writeJson(current.resolve("pnl.json"), pnl);
		writeDashboard(root, session, pnl);
	}

	private void writeDashboard(Path root, ObjectNode session, JsonNode pnl) throws IOException {
		// Builds one key=value line per field, ending each line with the platform separator; a
		// field missing from the session or PnL JSON prints as empty text, because
		// path(...).asText() on a missing node returns an empty string.
		String text = "session.dashboard.status=" + session.path("status").asText() + System.lineSeparator()
				+ "sessionId=" + session.path("sessionId").asText() + System.lineSeparator() + "strategyId="
				+ session.path("strategyId").asText() + System.lineSeparator() + "symbol="
				+ session.path("symbol").asText() + System.lineSeparator() + "timeframe="
				+ session.path("timeframe").asText() + System.lineSeparator() + "coreEvaluationId="
				+ session.path("coreEvaluationId").asText() + System.lineSeparator() + "paperExecutionSessionId="
				+ session.path("paperExecutionSessionId").asText() + System.lineSeparator() + "equity="
				+ pnl.path("equity").asText() + System.lineSeparator() + "realizedPnl="
				+ pnl.path("realizedPnl").asText() + System.lineSeparator() + "unrealizedPnl="
				+ pnl.path("unrealizedPnl").asText() + System.lineSeparator() + "fees=" + pnl.path("fees").asText()
				+ System.lineSeparator() + "slippage=" + pnl.path("slippage").asText() + System.lineSeparator()
				+ "drawdown=" + pnl.path("drawdown").asText() + System.lineSeparator() + "paper=true"
				+ System.lineSeparator() + "simulated=true" + System.lineSeparator() + "live=false"
				+ System.lineSeparator() + "orderSent=false" + System.lineSeparator() + "exchangeAdapterInvoked=false"
				+ System.lineSeparator() + "humanReviewRequired=true" + System.lineSeparator();
		Files.writeString(current(root).resolve("dashboard.txt"), text);
	}

	private Path resolveStrategy(Path root, String strategyRef) throws IOException {
		String value = requireText(strategyRef, "strategy");
		// The reference is first tried as a file path, relative to the working directory rather
		// than the data root; only after that does the lookup fall back to the strategies folder.
		Path direct = Path.of(value);
		if (Files.isRegularFile(direct)) {
			return direct;
		}
		// For a reference "trend", data/strategies/trend.approved.strategy.json is preferred over
		// trend.strategy.json when both exist.
		Path approved = root.resolve("strategies").resolve(value + ".approved.strategy.json");
		if (Files.isRegularFile(approved)) {
			return approved;
		}
		Path plain = root.resolve("strategies").resolve(value + ".strategy.json");
		if (Files.isRegularFile(plain)) {
			return plain;
		}
		throw new IOException("Strategy descriptor not found: " + value);
	}

	private void requireMarketCompatibility(StrategyDescriptor descriptor, String symbol, String timeframe) {
		// A missing market entry becomes "", which can never equal the required non-blank symbol
		// or timeframe, so a descriptor without them is always rejected.
		String descriptorSymbol = String.valueOf(descriptor.market().getOrDefault("symbol", ""));
		String descriptorTimeframe = String.valueOf(descriptor.market().getOrDefault("timeframe", ""));
		// The comparison ignores case, so the descriptor may store the symbol in lower case even
		// though the session upper-cases it.
		if (!descriptorSymbol.equalsIgnoreCase(symbol)) {
			throw new IllegalArgumentException("Session symbol does not match StrategyDescriptor market.symbol.");
		}
		if (!descriptorTimeframe.equalsIgnoreCase(timeframe)) {
			throw new IllegalArgumentException("Session timeframe does not match StrategyDescriptor market.timeframe.");
		}
	}

	private void writeMarketArtifact(Path path, String symbol, String timeframe) throws IOException {
		Instant from = Instant.parse("2026-01-01T00:00:00Z");
		ArrayNode candles = objectMapper.createArrayNode();
		// Builds 12 candles spaced 300 seconds apart. Index 0 has open 100.0, close 100.75, high
		// 101.75, low 99.0 and volume 1000; index 11 has open 111.0, close 111.75 and volume 1110.
		// Every candle closes 0.75 above its open.
		for (int index = 0; index < 12; index++) {
			double open = 100.0 + index;
			double close = open + 0.75;
			ObjectNode candle = candles.addObject();
			candle.put("timestamp", from.plusSeconds(index * 300L).toString());
			candle.put("symbol", symbol);
			candle.put("timeframe", timeframe);
			candle.put("open", open);
			candle.put("high", close + 1.0);
			candle.put("low", open - 1.0);
			candle.put("close", close);
			candle.put("volume", 1000 + index * 10);
		}
		ObjectNode market = objectMapper.createObjectNode();
		market.put("schemaVersion", "lab-market-data.v1");
		// For "BTCUSDT" and "5m" this gives "session-market-btcusdt-5m".
		market.put("marketDataId", "session-market-" + symbol.toLowerCase(Locale.ROOT) + "-" + timeframe);
		market.put("symbol", symbol);
		market.put("timeframe", timeframe);
		market.put("from", from.toString());
		// 3300 seconds is 11 × 300, the timestamp of the last candle.
		market.put("until", from.plusSeconds(3300L).toString());
		market.put("importedAt", Instant.now(clock).toString());
		market.put("source", "DETERMINISTIC_SESSION_SAMPLE");
		market.put("candleCount", candles.size());
		market.set("candles", candles);
		market.put("live", false);
		market.put("exchangeAdapterInvoked", false);
		market.put("humanReviewRequired", true);
		writeJson(path, market);
	}

	private Path marketPath(Path root, String symbol, String timeframe) {
		// For example data/lab/market/BTCUSDT/5m/market-data.json; the symbol and timeframe become
		// directory names.
		return root.resolve("lab/market").resolve(symbol).resolve(timeframe).resolve("market-data.json");
	}

	private ObjectNode readSession(Path root) throws IOException {
		JsonNode node = readRequired(current(root).resolve("session.json"), "Paper Operating Session");
		// Non-object JSON, such as an array, is rejected so that stop can add fields with put.
		if (node instanceof ObjectNode objectNode) {
			return objectNode;
		}
		throw new IllegalArgumentException("Paper Operating Session must be a JSON object.");
	}

	private JsonNode readRequired(Path path, String label) throws IOException {
		if (!Files.isRegularFile(path)) {
			throw new IOException(label + " not found: " + path);
		}
		return objectMapper.readTree(path.toFile());
	}

	private void copy(Path source, Path target) throws IOException {
		if (!Files.isRegularFile(source)) {
			throw new IOException("Required source artifact not found: " + source);
		}
		// toAbsolutePath gives a bare file name a parent directory, which getParent alone would
		// return as null.
		Files.createDirectories(target.toAbsolutePath().getParent());
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	private void copyWithSessionSafety(Path source, Path target) throws IOException {
		JsonNode node = readRequired(source, "Session source artifact");
		// When the root is an object, the flag fields are forced to the paper values, replacing
		// whatever the evaluator wrote, and the result is written out again; any other JSON is
		// copied byte for byte.
		if (node instanceof ObjectNode objectNode) {
			objectNode.put("paper", true);
			objectNode.put("simulated", true);
			objectNode.put("live", false);
			objectNode.put("orderSent", false);
			objectNode.put("exchangeAdapterInvoked", false);
			objectNode.put("humanReviewRequired", true);
			writeJson(target, objectNode);
			return;
		}
		copy(source, target);
	}

	private void writeJson(Path path, JsonNode node) throws IOException {
		// The parent is null only for a filesystem root, so in practice the directories are always
		// created first.
		Path parent = path.toAbsolutePath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		objectMapper.writeValue(path.toFile(), node);
	}

	private Path current(Path root) {
		return root.resolve("sessions/current");
	}

	private Path root(Path root) {
		return root == null ? defaultDataRoot() : root;
	}

	private String requireText(String value, String field) {
		// Null and whitespace-only values are rejected; the value returned is trimmed, so callers
		// never see surrounding spaces.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(field + " must not be blank");
		}
		return value.trim();
	}
}
