/*
 * Job tests of the console trading agent in simulation: Engine.createDefault, AgentRuntime,
 * CLIController and CommandHandler wired as SmartTradeApplication wires them, against a market
 * source on 127.0.0.1 that serves one more closed one-minute candle per kline request (a quiet
 * range, then a rising breakout, then a drop back), or daily candles up to today's forming one. Data
 * and config go to a temp directory.
 */
package com.quameno.smarttrade.app;

import com.quameno.smarttrade.config.AgentConfig;
import com.quameno.smarttrade.executor.model.PositionStatus;
import com.quameno.smarttrade.storage.RuntimeStorageConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartTradeConsoleTest {
    /**
     * One minute in epoch milliseconds, the step between consecutive fake candle open times.
     */
    private static final long MINUTE = 60_000L;

    @TempDir
    Path tempDir;
    /**
     * A new loopback HTTP server for each test, answering the Bybit-style market paths the agent
     * calls.
     */
    private HttpServer market;
    /**
     * Counts kline requests made to this test instance. JUnit creates a new instance for each test
     * by default, so every test starts from zero.
     */
    private final AtomicInteger klineRequests = new AtomicInteger();
    /**
     * The current time cut down to a whole minute, then moved 30 days back. Candle k opens at
     * firstCandle plus k minutes, so k = 201 opens 201 minutes after that point.
     */
    private final long firstCandle = (System.currentTimeMillis() / MINUTE - 30L * 24 * 60) * MINUTE;

    @BeforeEach
    void setUp() throws IOException {
        // The data and config roots are set before any controller is built, so every file the
        // agent writes lands in the temp directory that the tests read.
        System.setProperty("smarttrade.dataRoot", tempDir.resolve("data").toString());
        System.setProperty("smarttrade.configRoot", tempDir.resolve("config").toString());
        // Port 0 lets the system pick a free port. controller() reads it back through
        // getAddress().getPort().
        market = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        market.createContext("/v5/market/kline", exchange -> reply(exchange, klines(exchange.getRequestURI())));
        // A fixed BTCUSDT last price of 60000, the same as the flat level of the fake candles.
        market.createContext("/v5/market/tickers", exchange -> reply(exchange,
                "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{\"list\":[{\"symbol\":\"BTCUSDT\",\"lastPrice\":\"60000\"}]}}"));
        // Server time is the current second, so the agent sees no clock skew against the local
        // clock.
        market.createContext("/v5/market/time", exchange -> reply(exchange,
                "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{\"timeSecond\":\"" + System.currentTimeMillis() / 1000 + "\"}}"));
        // Lot-size and tick filters that the agent reads for BTCUSDT.
        market.createContext("/v5/market/instruments-info", exchange -> reply(exchange,
                "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{\"list\":[{\"symbol\":\"BTCUSDT\",\"status\":\"Trading\",\"baseCoin\":\"BTC\",\"quoteCoin\":\"USDT\","
                        + "\"lotSizeFilter\":{\"basePrecision\":\"0.000001\",\"minOrderQty\":\"0.000048\",\"maxOrderQty\":\"70\",\"qtyStep\":\"0.000001\",\"minOrderAmt\":\"1\",\"minNotionalValue\":\"1\"},"
                        + "\"priceFilter\":{\"tickSize\":\"0.01\"}}]}}"));
        market.start();
    }

    @AfterEach
    void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges. The properties
        // are cleared so later tests start without them.
        market.stop(0);
        System.clearProperty("smarttrade.dataRoot");
        System.clearProperty("smarttrade.configRoot");
    }

    /**
     * The body length is known before the headers are sent, so the response goes out with a fixed
     * length and status 200.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Newest first, as Bybit lists them; each request ends one candle later. */
    private String klines(URI uri) {
        // Reads the number after limit= in the query string and returns exactly that many candles.
        int limit = Integer.parseInt(uri.getQuery().replaceAll(".*limit=(\\d+).*", "$1"));
        // The first request ends at candle 201, the next at 202, and so on. Each poll therefore
        // sees one new closed candle beyond the one before.
        long last = klineRequests.incrementAndGet() + 200L;
        StringBuilder list = new StringBuilder();
        for (long k = last; k > last - limit; k--) {
            // A comma goes before every element except the first.
            list.append(list.length() == 0 ? "" : ",").append(candle(k));
        }
        return "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{\"list\":[" + list + "]}}";
    }

    /**
     * A 40-candle cycle. Phases 0 to 28 stay at 60000, phases 29 to 39 climb 0.12% per step up to
     * 60000 × 1.0132 = 60792 at phase 39, and phase 0 drops back to 60000. floorMod keeps the
     * phase non-negative.
     */
    private static double level(long k) {
        long phase = Math.floorMod(k, 40L);
        return 60000 * (1 + 0.0012 * Math.max(0, phase - 28));
    }

    private String candle(long k) {
        // Seeding with k makes a candle identical every time it appears across overlapping
        // requests.
        Random random = new Random(k);
        // The open follows the previous level and the close the current one, each within ±0.12%. A
        // rising phase therefore gives green candles that bridge the steps.
        double open = level(k - 1) * (1 + (random.nextDouble() - 0.5) * 0.0024);
        double close = level(k) * (1 + (random.nextDouble() - 0.5) * 0.0024);
        // The high sits 0.01% to 0.04% above the larger of open and close, and the low the same
        // distance below the smaller one. This keeps every candle well-formed.
        double high = Math.max(open, close) * (1 + 0.0001 + random.nextDouble() * 0.0003);
        double low = Math.min(open, close) * (1 - 0.0001 - random.nextDouble() * 0.0003);
        // Base volume is 5 to 10. From phase 28 to 39 it is tripled, one candle before the price
        // starts to climb.
        double volume = (5 + random.nextDouble() * 5) * (Math.floorMod(k, 40L) >= 28 ? 3 : 1);
        // The fields are start time, open, high, low, close, volume and a zero turnover.
        // Locale.ROOT forces a dot as the decimal separator.
        return String.format(Locale.ROOT, "[\"%d\",\"%.2f\",\"%.2f\",\"%.2f\",\"%.2f\",\"%.4f\",\"0\"]",
                firstCandle + k * MINUTE, open, high, low, close, volume);
    }

    private CLIController controller() {
        return controller(AgentConfig.defaultConfig());
    }

    private CLIController controller(AgentConfig base) {
        return controller(base, "1");
    }

    /**
     * Sends every market call to the local server and shortens the cycle to 100 ms and sensor
     * polling to 50 ms, so trades happen within the test deadlines.
     */
    private CLIController controller(AgentConfig base, String interval) {
        AgentConfig config = RuntimeStorageConfig.applyCanonicalPaths(base.toBuilder()
                .bybitBaseUrl("http://127.0.0.1:" + market.getAddress().getPort())
                .bybitInterval(interval)
                .cycleDelayMillis(100)
                .sensorPollingIntervalMillis(50)
                .build());
        // Wired the way the application wires it. The event logger is attached to the engine
        // before the controller gets it.
        Engine engine = Engine.createDefault(config);
        AgentRuntime runtime = new AgentRuntime(engine);
        EventLogger eventLogger = new EventLogger(200);
        engine.attachEventLogger(eventLogger);
        return new CLIController(runtime, new ConsoleView(), eventLogger, new AccountService(runtime));
    }

    @Test
    void startedEngineOpensAndClosesSimulatedPositionsFromNewCandles() throws Exception {
        CLIController controller = controller();
        CommandHandler handler = new CommandHandler(controller, new ConsoleView());
        Path tradeHistory = tempDir.resolve("data/history/trade-history.ndjson");

        assertTrue(handler.handle("start"));
        // Rereads the trade history every 200 ms for up to 60 s, until a closed outcome (WIN or
        // LOSS) appears.
        long deadline = System.currentTimeMillis() + 60_000;
        String trades = "";
        while (System.currentTimeMillis() < deadline && !(trades.contains("\"outcome\":\"WIN\"") || trades.contains("\"outcome\":\"LOSS\""))) {
            Thread.sleep(200);
            trades = Files.exists(tradeHistory) ? Files.readString(tradeHistory) : "";
        }
        // exit comes before the assertions, so the engine is shut down even if a check then fails.
        // The handler returns false for exit.
        assertFalse(handler.handle("exit"));

        assertTrue(trades.contains("\"outcome\":\"OPEN\""), "no entry opened: " + trades);
        assertTrue(trades.contains("\"outcome\":\"WIN\"") || trades.contains("\"outcome\":\"LOSS\""), "no position closed: " + trades);
        assertTrue(Files.readString(tempDir.resolve("data/history/execution-history.ndjson")).contains("SIGNAL_GENERATED"));
    }

    @Test
    void enabledOpenAiIsAskedThroughChatCompletionsAndItsRejectIsKept() throws Exception {
        List<String> chatRequests = new CopyOnWriteArrayList<>();
        // Added to the market server, so the model calls go to the same loopback port. Each call
        // records the Authorization header followed by the request body.
        market.createContext("/v1/chat/completions", exchange -> {
            chatRequests.add(exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The assistant content is itself a JSON string holding a REJECT decision with a
            // recognisable reason.
            reply(exchange, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":"
                    + "\"{\\\"decision\\\":\\\"REJECT\\\",\\\"side\\\":\\\"BUY\\\",\\\"confidence\\\":0,\\\"reason\\\":\\\"model says wait\\\"}\"}}]}");
        });
        // The base URL ends in /v1, so the client's chat/completions path reaches the context
        // above.
        CLIController controller = controller(AgentConfig.defaultConfig().toBuilder()
                .openAiEnabled(true)
                .openAiApiKey("test-key")
                .openAiModel("test-model")
                .openAiBaseUrl("http://127.0.0.1:" + market.getAddress().getPort() + "/v1")
                .build());
        CommandHandler handler = new CommandHandler(controller, new ConsoleView());
        Path history = tempDir.resolve("data/history/execution-history.ndjson");

        assertTrue(handler.handle("start"));
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && !(Files.exists(history) && Files.readString(history).contains("model says wait"))) {
            Thread.sleep(200);
        }
        assertFalse(handler.handle("exit"));

        assertFalse(chatRequests.isEmpty());
        // The bearer token comes first, then a body that opens with the configured model name.
        assertTrue(chatRequests.get(0).startsWith("Bearer test-key {\"model\":\"test-model\""), chatRequests.get(0));
        assertTrue(chatRequests.get(0).contains("\"role\":\"user\""));
        assertTrue(Files.readString(history).contains("model says wait"));
        // The kept rejection leaves the current position in CLOSED status.
        assertEquals(PositionStatus.CLOSED, controller.runtimeStatus().getCurrentPosition().getStatus());
    }

    @Test
    void consoleCommandsOpenAndCloseManualPositionsUntilEntriesAreGated() {
        CLIController controller = controller();
        CommandHandler handler = new CommandHandler(controller, new ConsoleView());

        assertTrue(handler.handle("buy"));
        assertEquals(PositionStatus.OPEN, controller.runtimeStatus().getCurrentPosition().getStatus());
        // The fill auto-starts the engine; stopping it keeps its cycles out of the manual steps.
        assertTrue(handler.handle("stop"));
        BigDecimal opened = controller.runtimeStatus().getCurrentPosition().getSize();
        // A 50% partial close must leave a size strictly between zero and the opened size.
        assertTrue(handler.handle("close partial 50"));
        BigDecimal remaining = controller.runtimeStatus().getCurrentPosition().getSize();
        assertTrue(remaining.signum() > 0 && remaining.compareTo(opened) < 0, opened + " -> " + remaining);
        assertTrue(handler.handle("close"));
        assertEquals(PositionStatus.CLOSED, controller.runtimeStatus().getCurrentPosition().getStatus());

        // A malformed leverage argument still returns true, so the session stays alive.
        assertTrue(handler.handle("leverage abc"));
        assertTrue(handler.handle("degraded on"));
        // With degraded mode on, a manual buy opens nothing and the position stays CLOSED.
        assertTrue(handler.handle("buy"));
        assertEquals(PositionStatus.CLOSED, controller.runtimeStatus().getCurrentPosition().getStatus());
        assertFalse(handler.handle("exit"));
    }

    @Test
    void dailyIntervalLeavesTodaysFormingCandleOut() throws Exception {
        long day = 24 * 60 * MINUTE;
        // Today's UTC midnight in epoch milliseconds, the open time of the daily candle still
        // forming.
        long today = System.currentTimeMillis() / day * day;
        market.removeContext("/v5/market/kline");
        market.createContext("/v5/market/kline", exchange -> {
            StringBuilder list = new StringBuilder();
            // 200 daily candles, newest first from today back. The closes swing ±300 on a sine,
            // and the high and low sit 200 away from the close.
            for (int i = 0; i < 200; i++) {
                double close = 60000 + 300 * Math.sin(i / 3.0);
                list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                        "[\"%d\",\"%.2f\",\"%.2f\",\"%.2f\",\"%.2f\",\"10\",\"0\"]",
                        today - i * day, close, close + 200, close - 200, close));
            }
            reply(exchange, "{\"retCode\":0,\"retMsg\":\"OK\",\"result\":{\"list\":[" + list + "]}}");
        });
        CLIController controller = controller(AgentConfig.defaultConfig(), "D");
        CommandHandler handler = new CommandHandler(controller, new ConsoleView());

        assertTrue(handler.handle("start"));
        long deadline = System.currentTimeMillis() + 30_000;
        // Waits up to 30 s for the first market data the runtime takes in.
        while (System.currentTimeMillis() < deadline && controller.runtimeStatus().getLastMarketData() == null) {
            Thread.sleep(100);
        }
        assertFalse(handler.handle("exit"));

        // The newest candle the agent keeps opens yesterday, because today's unfinished candle is
        // skipped.
        assertEquals(today - day, controller.runtimeStatus().getLastMarketData().getTimestamp().toEpochMilli());
    }
}
