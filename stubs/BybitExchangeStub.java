/*
 * Stand-in for the Bybit v5 REST API (not the exchange itself): a small local exchange on this
 * machine that the agent is pointed at through bybitBaseUrl / SMARTTRADE_BYBIT_BASE_URL. It serves
 * only the endpoints the project calls and the fields its callers read, written from those callers.
 * Market: a seeded random walk in one-second steps, grouped into one-minute bars aligned to the
 * clock (volume rising with the size of the move), or the candles of an NDJSON file (MarketData
 * fields) replayed bar by bar from the start on, so new closed candles arrive while the agent
 * runs. Kline, ticker and fills share one price.
 * Signed calls are checked from the X-BAPI-* headers (HMAC-SHA256 hex of timestamp + key +
 * recvWindow + query or body) against the key pairs given at start. Each key owns an in-memory
 * unified wallet: market orders fill at once at the current price with a taker fee, conditional
 * (StopOrder) orders and linear TP/SL fire when the price crosses them, spot-margin borrow and
 * repay move the liability, and one linear position is kept per symbol.
 * Refusals carry retCode 10001 with a plain message (those about funds say "insufficient balance",
 * the words the callers look for), except a stale timestamp: 10002, on which the client resyncs.
 * Run (repo root): java -cp "target/lib/*" stubs/BybitExchangeStub.java --port=18080 [--seed=N]
 *   [--candles=file.ndjson --replaySymbol=BTCUSDT --history=300] [--apiKey=K --apiSecret=S]
 *   [--startBalance=USDT:10000,BTC:0.1] [--prices=BTCUSDT:60000] [--spotLeverage=3] [--spotMargin=1]
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BybitExchangeStub {
    static final ObjectMapper JSON = new ObjectMapper();
    static final BigDecimal SPOT_FEE = new BigDecimal("0.001");
    static final BigDecimal LINEAR_FEE = new BigDecimal("0.00055");
    static final BigDecimal MIN_ORDER_VALUE = new BigDecimal("5");
    static final BigDecimal DEFAULT_LINEAR_LEVERAGE = BigDecimal.TEN;
    static final double SECOND_SIGMA = 0.00012;
    static final Set<String> OPEN = Set.of("New", "Untriggered", "PartiallyFilled");
    /** The order and execution fields the callers read back; the rest of a stored order is this stand-in's own. */
    static final Set<String> READ_BACK = Set.of("orderId", "orderLinkId", "symbol", "side", "orderStatus", "avgPrice", "cumExecQty",
            "cumExecFee", "feeCurrency", "createdTime", "updatedTime", "execId", "execPrice", "execQty", "execFee", "execType", "execTime");

    final Map<String, String> secrets = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Feed> feeds = new HashMap<>();
    final Map<String, Double> startPrices = new HashMap<>();
    final long seed;
    final long startMillis = System.currentTimeMillis();
    final BigDecimal spotLeverage;
    final int spotMarginMode;
    Replay replay;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            opt.put(arg.substring(2, eq < 0 ? arg.length() : eq), eq < 0 ? "true" : arg.substring(eq + 1));
        }
        BybitExchangeStub stub = new BybitExchangeStub(opt);
        int port = Integer.parseInt(opt.getOrDefault("port", "18080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            synchronized (stub) {
                stub.accounts.values().forEach(account -> stub.fireTriggers(account, System.currentTimeMillis()));
            }
        }, 1, 1, TimeUnit.SECONDS);
        System.out.println("Bybit stand-in listening on http://127.0.0.1:" + port + " keys=" + stub.secrets.keySet()
                + (stub.replay == null ? " market=random-walk seed=" + stub.seed : " market=replay " + opt.get("candles")));
    }

    BybitExchangeStub(Map<String, String> opt) throws Exception {
        seed = Long.parseLong(opt.getOrDefault("seed", "42"));
        spotLeverage = new BigDecimal(opt.getOrDefault("spotLeverage", "3"));
        spotMarginMode = Integer.parseInt(opt.getOrDefault("spotMargin", "1"));
        for (String pair : opt.getOrDefault("prices", "BTCUSDT:60000,ETHUSDT:3000").split(",")) {
            startPrices.put(pair.split(":")[0], Double.parseDouble(pair.split(":")[1]));
        }
        String[] keys = opt.getOrDefault("apiKey", "stub-key").split(",");
        String[] keySecrets = opt.getOrDefault("apiSecret", "stub-secret").split(",");
        for (int i = 0; i < keys.length; i++) {
            secrets.put(keys[i], keySecrets[i]);
            Account account = new Account();
            for (String pair : opt.getOrDefault("startBalance", "USDT:10000").split(",")) {
                account.held.put(pair.split(":")[0], new BigDecimal(pair.split(":")[1]));
            }
            accounts.put(keys[i], account);
        }
        if (opt.containsKey("candles")) {
            String symbol = opt.getOrDefault("replaySymbol", "BTCUSDT");
            replay = new Replay(symbol, Path.of(opt.get("candles")), Integer.parseInt(opt.getOrDefault("history", "300")), startMillis);
            feeds.put(symbol, replay);
        }
    }

    // ---------------------------------------------------------------- HTTP
    void handle(HttpExchange exchange) {
        try (exchange) {
            int status = 200;
            ObjectNode reply;
            try {
                String rawQuery = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                ObjectNode result;
                synchronized (this) {
                    result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), rawQuery, body, exchange.getRequestHeaders());
                }
                reply = envelope(0, "OK", result);
            } catch (Fail fail) {
                status = fail.http;
                reply = envelope(fail.code, fail.getMessage(), JSON.createObjectNode());
            } catch (Exception exception) {
                status = 400;
                reply = envelope(10001, "bad request: " + exception.getMessage(), JSON.createObjectNode());
            }
            byte[] bytes = JSON.writeValueAsBytes(reply);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            // the client went away; nothing to answer
        }
    }

    ObjectNode envelope(int code, String message, ObjectNode result) {
        ObjectNode node = JSON.createObjectNode().put("retCode", code).put("retMsg", message);
        node.set("result", result);
        return node.put("time", System.currentTimeMillis());
    }

    ObjectNode route(String method, String path, String rawQuery, String body, Headers headers) throws Exception {
        long now = System.currentTimeMillis();
        Map<String, String> q = query(rawQuery);
        switch (method + " " + path) {
            case "GET /v5/market/time":
                return JSON.createObjectNode().put("timeSecond", String.valueOf(now / 1000)).put("timeNano", String.valueOf(now * 1_000_000L));
            case "GET /v5/market/kline":
                return kline(q, now);
            case "GET /v5/market/tickers": {
                Feed feed = feed(require(q, "symbol"));
                category(q.get("category"), true);
                ObjectNode result = JSON.createObjectNode();
                // Only lastPrice is returned here. Bybit's ticker rows also carry fields such as
                // bid1Price, ask1Price and volume24h, which a caller will not find in this stub.
                result.putArray("list").addObject().put("lastPrice", feed.price(now).toPlainString());
                return result;
            }
            case "GET /v5/market/instruments-info":
                // symbol is required here. Bybit's instruments-info lists every instrument of the
                // category when symbol is left out.
                return instruments(category(q.get("category"), true), feed(require(q, "symbol")));
            default:
                break;
        }
        if (!SIGNED.contains(method + " " + path)) {
            throw new Fail(404, 10001, "no such endpoint here: " + method + " " + path);
        }
        Account account = authenticate(headers, method, rawQuery, body, now);
        JsonNode b = "POST".equals(method) && !body.isBlank() ? JSON.readTree(body) : JSON.createObjectNode();
        switch (path) {
            case "/v5/account/wallet-balance":
                if (!"UNIFIED".equals(q.get("accountType"))) {
                    throw new Fail(200, 10001, "only the UNIFIED account is kept here");
                }
                return wallet(account, now);
            case "/v5/order/create":
                return createOrder(account, b, now);
            case "/v5/order/cancel":
                return cancelOrder(account, b, now);
            case "/v5/order/realtime":
                return orders(account, q, true);
            case "/v5/order/history":
                return orders(account, q, false);
            case "/v5/execution/list":
                return executions(account, q);
            case "/v5/position/list":
                return positions(account, q, now);
            case "/v5/position/set-leverage":
                return setLeverage(account, b);
            case "/v5/spot-margin-trade/state":
                return JSON.createObjectNode().put("spotLeverage", spotLeverage.toPlainString())
                        .put("spotMarginMode", String.valueOf(spotMarginMode)).put("effectiveLeverage", dec(effectiveLeverage(account, now)));
            case "/v5/spot-margin-trade/max-borrowable": {
                String coin = require(q, "currency");
                return JSON.createObjectNode().put("currency", coin).put("maxLoan", dec(maxLoan(account, coin, now)));
            }
            case "/v5/spot-margin-trade/currency-data": {
                String coin = require(q, "currency");
                ObjectNode result = JSON.createObjectNode();
                result.putArray("list").addObject().put("currency", coin).put("flexibleManualBorrowable", spotMarginMode > 0)
                        .put("fixedManualBorrowable", false).put("minBorrowAmount", dec(borrowStep(coin)))
                        .put("maxBorrowingAmount", dec(maxLoan(account, coin, now))).put("borrowStep", dec(borrowStep(coin)));
                return result;
            }
            case "/v5/spot-margin-trade/coinstate": {
                ObjectNode result = JSON.createObjectNode();
                result.putArray("list").addObject().put("currency", require(q, "currency")).put("borrowable", spotMarginMode > 0);
                return result;
            }
            case "/v5/spot-margin-trade/repayment-available-amount": {
                String coin = require(q, "currency");
                return JSON.createObjectNode()
                        .put("lossLessRepaymentAmount", dec(account.held(coin).min(account.borrowed(coin)).max(BigDecimal.ZERO)));
            }
            case "/v5/account/collateral-info": {
                ObjectNode result = JSON.createObjectNode();
                ArrayNode list = result.putArray("list");
                Set<String> coins = q.containsKey("currency") ? Set.of(q.get("currency")) : account.coins();
                for (String coin : coins) {
                    list.addObject().put("currency", coin).put("collateralSwitch", true).put("marginCollateral", true)
                            .put("borrowable", spotMarginMode > 0);
                }
                return result;
            }
            case "/v5/order/spot-borrow-check":
                return borrowCheck(account, q, now);
            case "/v5/spot-margin-trade/borrow":
                return borrow(account, text(b, "currency"), decimal(b, "qty"), now);
            case "/v5/account/borrow":
                return borrow(account, text(b, "coin"), decimal(b, "amount"), now);
            case "/v5/spot-margin-trade/repay":
                return repay(account, text(b, "currency"), decimal(b, "qty"));
            default: // /v5/account/repay and /v5/account/no-convert-repay
                return repay(account, text(b, "coin"), decimal(b, "amount"));
        }
    }

    static final Set<String> SIGNED = Set.of("GET /v5/account/wallet-balance", "POST /v5/order/create", "POST /v5/order/cancel",
            "GET /v5/order/realtime", "GET /v5/order/history", "GET /v5/execution/list", "GET /v5/position/list",
            "POST /v5/position/set-leverage", "GET /v5/spot-margin-trade/state", "GET /v5/spot-margin-trade/max-borrowable",
            "GET /v5/spot-margin-trade/currency-data", "GET /v5/spot-margin-trade/coinstate",
            "GET /v5/spot-margin-trade/repayment-available-amount", "GET /v5/account/collateral-info",
            "GET /v5/order/spot-borrow-check", "POST /v5/spot-margin-trade/borrow", "POST /v5/account/borrow",
            "POST /v5/spot-margin-trade/repay", "POST /v5/account/repay", "POST /v5/account/no-convert-repay");

    Account authenticate(Headers headers, String method, String rawQuery, String body, long now) throws Exception {
        String key = headers.getFirst("X-BAPI-API-KEY");
        String timestamp = headers.getFirst("X-BAPI-TIMESTAMP");
        String recvWindow = headers.getFirst("X-BAPI-RECV-WINDOW") == null ? "5000" : headers.getFirst("X-BAPI-RECV-WINDOW");
        String sign = headers.getFirst("X-BAPI-SIGN");
        // Here an unknown key and a bad signature both give retCode 10001. Bybit answers them with
        // 10003 and 10004.
        if (key == null || !secrets.containsKey(key)) {
            throw new Fail(401, 10001, "key not known here");
        }
        long ts = timestamp == null ? 0L : Long.parseLong(timestamp);
        long window = Long.parseLong(recvWindow);
        if (ts < now - window || ts >= now + 1000) {
            throw new Fail(200, 10002, "timestamp " + ts + " is outside the recv_window of " + window + " ms around " + now);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secrets.get(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] digest = mac.doFinal((timestamp + key + recvWindow + ("GET".equals(method) ? rawQuery : body)).getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (byte value : digest) {
            expected.append(String.format("%02x", value));
        }
        if (sign == null || !expected.toString().equalsIgnoreCase(sign)) {
            throw new Fail(401, 10001, "signature does not match");
        }
        return accounts.get(key);
    }

    // ---------------------------------------------------------------- market
    ObjectNode kline(Map<String, String> q, long now) {
        String category = category(q.get("category"), true);
        Feed feed = feed(require(q, "symbol"));
        String interval = require(q, "interval");
        // Bybit also serves the W and M intervals. Here they fall to the default branch and are
        // refused.
        long intervalMillis = "D".equals(interval) ? 86_400_000L : switch (interval) {
            case "1", "3", "5", "15", "30", "60", "120", "240", "360", "720" -> Long.parseLong(interval) * 60_000L;
            default -> throw new Fail(200, 10001, "interval " + interval + " is not served");
        };
        if (intervalMillis % feed.barMillis() != 0) {
            throw new Fail(200, 10001, "interval " + interval + " is finer than the replayed candles");
        }
        int limit = Math.max(1, Math.min(1000, Integer.parseInt(q.getOrDefault("limit", "200"))));
        ObjectNode result = JSON.createObjectNode().put("category", category).put("symbol", feed.symbol);
        ArrayNode list = result.putArray("list");
        long currentStart = Math.floorDiv(now, intervalMillis) * intervalMillis;
        for (int k = 0; k < limit; k++) {
            long start = currentStart - k * intervalMillis;
            double[] candle = null;
            for (long bar = start / feed.barMillis(); bar < (start + intervalMillis) / feed.barMillis(); bar++) {
                double[] part = feed.bar(bar, now);
                if (part == null) {
                    continue;
                }
                if (candle == null) {
                    candle = part.clone();
                } else {
                    candle[1] = Math.max(candle[1], part[1]);
                    candle[2] = Math.min(candle[2], part[2]);
                    candle[3] = part[3];
                    candle[4] += part[4];
                }
            }
            if (candle == null) {
                break;
            }
            // Each row has six fields, from start time to volume. Bybit's kline rows carry a
            // seventh field, turnover, which this stub never sends.
            list.addArray().add(String.valueOf(start)).add(feed.px(candle[0])).add(feed.px(candle[1])).add(feed.px(candle[2]))
                    .add(feed.px(candle[3])).add(BigDecimal.valueOf(candle[4]).setScale(6, RoundingMode.HALF_UP).toPlainString());
        }
        return result;
    }

    ObjectNode instruments(String category, Feed feed) {
        ObjectNode result = JSON.createObjectNode();
        ObjectNode item = result.putArray("list").addObject().put("symbol", feed.symbol)
                .put("baseCoin", base(feed.symbol)).put("quoteCoin", quote(feed.symbol));
        if ("spot".equals(category)) {
            item.putObject("lotSizeFilter").put("basePrecision", feed.spotStep.toPlainString()).put("quotePrecision", "0.00000001")
                    .put("minOrderQty", feed.spotStep.toPlainString()).put("maxOrderQty", feed.maxQty(feed.spotStep))
                    .put("minOrderAmt", MIN_ORDER_VALUE.toPlainString()).put("maxOrderAmt", "2000000");
        } else {
            item.put("contractType", "LinearPerpetual").put("priceScale", String.valueOf(feed.tick.scale()));
            item.putObject("leverageFilter").put("minLeverage", "1").put("maxLeverage", "100.00").put("leverageStep", "0.01");
            item.putObject("lotSizeFilter").put("minOrderQty", feed.linearStep.toPlainString()).put("qtyStep", feed.linearStep.toPlainString())
                    .put("maxOrderQty", feed.maxQty(feed.linearStep)).put("minNotionalValue", MIN_ORDER_VALUE.toPlainString());
        }
        item.putObject("priceFilter").put("tickSize", feed.tick.toPlainString());
        return result;
    }

    Feed feed(String symbol) {
        if (!symbol.matches("[A-Z0-9]{2,}(USDT|USDC)")) {
            throw new Fail(200, 10001, "symbol " + symbol + " is not served");
        }
        return feeds.computeIfAbsent(symbol, s -> new Walk(s, seed ^ s.hashCode(), startPrices.getOrDefault(s, 100.0), startMillis));
    }

    BigDecimal usdPrice(String coin, long now) {
        return "USDT".equals(coin) || "USDC".equals(coin) ? BigDecimal.ONE : feed(coin + "USDT").price(now);
    }

    /** One symbol's price source; bars are {open, high, low, close, volume} as of a moment. */
    abstract static class Feed {
        final String symbol;
        final BigDecimal tick;
        final BigDecimal spotStep;
        final BigDecimal linearStep;
        final double anchorPrice;

        Feed(String symbol, double anchorPrice) {
            this.symbol = symbol;
            this.anchorPrice = anchorPrice;
            int magnitude = (int) Math.floor(Math.log10(anchorPrice));
            tick = BigDecimal.ONE.movePointLeft(Math.max(0, 6 - magnitude));
            spotStep = BigDecimal.ONE.movePointLeft(Math.max(0, magnitude + 2));
            linearStep = BigDecimal.ONE.movePointLeft(Math.max(0, magnitude - 1));
        }

        abstract long barMillis();

        abstract double[] bar(long index, long now);

        BigDecimal price(long now) {
            return new BigDecimal(px(bar(Math.floorDiv(now, barMillis()), now)[3]));
        }

        String px(double value) {
            return BigDecimal.valueOf(value).setScale(tick.scale(), RoundingMode.HALF_UP).toPlainString();
        }

        String maxQty(BigDecimal step) {
            return BigDecimal.valueOf(2_000_000 / anchorPrice).setScale(step.scale(), RoundingMode.DOWN).toPlainString();
        }
    }

    /** Seeded random walk: each minute is 60 one-second log-normal steps drawn from (seed, minute). */
    static final class Walk extends Feed {
        final long seed;
        final long anchorMinute;
        double[] forward = new double[1024];
        double[] backward = new double[1024];
        int forwardCount = 1;
        int backwardCount;

        Walk(String symbol, long seed, double price, long startMillis) {
            super(symbol, price);
            this.seed = seed;
            this.anchorMinute = startMillis / 60_000L;
            forward[0] = price;
        }

        long barMillis() {
            return 60_000L;
        }

        double[] path(long minute) {
            SplittableRandom random = new SplittableRandom(seed * 0x9E3779B97F4A7C15L + minute);
            double[] path = new double[62];
            path[0] = 1.0;
            for (int second = 1; second <= 60; second++) {
                path[second] = path[second - 1] * Math.exp(SECOND_SIGMA * random.nextGaussian());
            }
            // Volume grows with the size of the minute's move (squared, in units of its usual size).
            double move = Math.log(path[60]) / (SECOND_SIGMA * Math.sqrt(60));
            path[61] = (0.3 + 0.4 * random.nextDouble()) * (0.5 + move * move) * 50_000 / anchorPrice;
            return path;
        }

        double open(long minute) {
            long offset = minute - anchorMinute;
            if (offset >= 0) {
                while (forwardCount <= offset) {
                    forward = forwardCount == forward.length ? java.util.Arrays.copyOf(forward, forward.length * 2) : forward;
                    forward[forwardCount] = forward[forwardCount - 1] * path(anchorMinute + forwardCount - 1)[60];
                    forwardCount++;
                }
                return forward[(int) offset];
            }
            long back = -offset - 1;
            while (backwardCount <= back) {
                backward = backwardCount == backward.length ? java.util.Arrays.copyOf(backward, backward.length * 2) : backward;
                double nextOpen = backwardCount == 0 ? forward[0] : backward[backwardCount - 1];
                backward[backwardCount] = nextOpen / path(anchorMinute - 1 - backwardCount)[60];
                backwardCount++;
            }
            return backward[(int) back];
        }

        double[] bar(long minute, long now) {
            long current = Math.floorDiv(now, 60_000L);
            if (minute > current) {
                return null;
            }
            double open = open(minute);
            double[] path = path(minute);
            int upTo = minute == current ? (int) ((now - minute * 60_000L) / 1000) : 60;
            double high = 1.0;
            double low = 1.0;
            for (int second = 0; second <= upTo; second++) {
                high = Math.max(high, path[second]);
                low = Math.min(low, path[second]);
            }
            return new double[]{open, open * high, open * low, open * path[upTo], path[61] * upTo / 60.0};
        }
    }

    /** NDJSON candles laid onto the clock: candle number `history` is the bar running at start. */
    static final class Replay extends Feed {
        final long barMillis;
        final double[][] candles;
        final long firstBar;

        Replay(String symbol, Path file, int history, long startMillis) throws Exception {
            this(symbol, load(file), history, startMillis);
        }

        private Replay(String symbol, TreeMap<Long, double[]> rows, int history, long startMillis) {
            super(symbol, rows.firstEntry().getValue()[0]);
            long step = Long.MAX_VALUE;
            Long previous = null;
            for (long timestamp : rows.keySet()) {
                if (previous != null) {
                    step = Math.min(step, timestamp - previous);
                }
                previous = timestamp;
            }
            if (step == Long.MAX_VALUE || step % 60_000L != 0) {
                throw new IllegalArgumentException("replay file needs at least two candles a whole number of minutes apart");
            }
            barMillis = step;
            long first = rows.firstKey();
            candles = new double[(int) ((rows.lastKey() - first) / step) + 1][];
            for (int i = 0; i < candles.length; i++) {
                double[] row = rows.get(first + i * step);
                double close = i == 0 ? row[3] : candles[i - 1][3];
                candles[i] = row != null ? row : new double[]{close, close, close, close, 0.0};
            }
            firstBar = Math.floorDiv(startMillis, step) - Math.min(history, candles.length - 1);
        }

        static TreeMap<Long, double[]> load(Path file) throws Exception {
            TreeMap<Long, double[]> rows = new TreeMap<>();
            try (BufferedReader reader = Files.newBufferedReader(file)) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.isBlank()) {
                        continue;
                    }
                    JsonNode root = JSON.readTree(line);
                    JsonNode c = root.hasNonNull("marketData") ? root.get("marketData") : root;
                    if (!c.isObject() || !c.hasNonNull("timestamp") || !c.hasNonNull("open") || !c.hasNonNull("high")
                            || !c.hasNonNull("low") || !c.hasNonNull("close") || !c.hasNonNull("volume")) {
                        continue;
                    }
                    JsonNode ts = c.get("timestamp");
                    long millis = ts.isTextual() ? Instant.parse(ts.asText()).toEpochMilli() : ts.decimalValue().movePointRight(3).longValue();
                    rows.put(millis, new double[]{c.get("open").asDouble(), c.get("high").asDouble(), c.get("low").asDouble(),
                            c.get("close").asDouble(), c.get("volume").asDouble()});
                }
            }
            if (rows.isEmpty()) {
                throw new IllegalArgumentException("no candles in " + file);
            }
            return rows;
        }

        long barMillis() {
            return barMillis;
        }

        double[] bar(long index, long now) {
            long current = Math.floorDiv(now, barMillis);
            long at = index - firstBar;
            if (index > current || at < 0) {
                return null;
            }
            double last = candles[candles.length - 1][3];
            double[] c = at < candles.length ? candles[(int) at] : new double[]{last, last, last, last, 0.0};
            if (index < current) {
                return c.clone();
            }
            // The running bar walks open -> low -> high -> close (or open -> high -> low -> close when it falls).
            double fraction = (now - index * barMillis) / (double) barMillis;
            double[] points = c[3] >= c[0] ? new double[]{c[0], c[2], c[1], c[3]} : new double[]{c[0], c[1], c[2], c[3]};
            double x = fraction * 3;
            int segment = Math.min(2, (int) x);
            double price = points[segment] + (points[segment + 1] - points[segment]) * (x - segment);
            double high = price;
            double low = price;
            for (int k = 0; k <= segment; k++) {
                high = Math.max(high, points[k]);
                low = Math.min(low, points[k]);
            }
            return new double[]{c[0], high, low, price, c[4] * fraction};
        }
    }

    // ---------------------------------------------------------------- accounts
    static final class Account {
        final Map<String, BigDecimal> held = new TreeMap<>();
        final Map<String, BigDecimal> borrowedCoins = new TreeMap<>();
        final Map<String, Position> positions = new TreeMap<>();
        final Map<String, BigDecimal> leverage = new HashMap<>();
        final List<ObjectNode> orders = new ArrayList<>();
        final List<ObjectNode> executions = new ArrayList<>();

        BigDecimal held(String coin) {
            return held.getOrDefault(coin, BigDecimal.ZERO);
        }

        BigDecimal borrowed(String coin) {
            return borrowedCoins.getOrDefault(coin, BigDecimal.ZERO);
        }

        void add(String coin, BigDecimal amount) {
            held.put(coin, held(coin).add(amount));
        }

        Set<String> coins() {
            Set<String> coins = new TreeSet<>(held.keySet());
            coins.addAll(borrowedCoins.keySet());
            return coins;
        }
    }

    static final class Position {
        String side = "";
        BigDecimal size = BigDecimal.ZERO;
        BigDecimal avgPrice = BigDecimal.ZERO;
        BigDecimal stopLoss;
        BigDecimal takeProfit;
    }

    BigDecimal unrealised(Position position, BigDecimal price) {
        BigDecimal move = price.subtract(position.avgPrice).multiply(position.size);
        return "Sell".equals(position.side) ? move.negate() : move;
    }

    BigDecimal lev(Account account, String symbol) {
        return account.leverage.getOrDefault(symbol, DEFAULT_LINEAR_LEVERAGE);
    }

    /** {net wallet in USD, unrealised PnL, initial margin}. */
    BigDecimal[] totals(Account account, long now) {
        BigDecimal wallet = BigDecimal.ZERO;
        BigDecimal pnl = BigDecimal.ZERO;
        BigDecimal margin = BigDecimal.ZERO;
        for (String coin : account.coins()) {
            wallet = wallet.add(account.held(coin).subtract(account.borrowed(coin)).multiply(usdPrice(coin, now)));
        }
        for (Map.Entry<String, Position> entry : account.positions.entrySet()) {
            BigDecimal price = feed(entry.getKey()).price(now);
            pnl = pnl.add(unrealised(entry.getValue(), price));
            margin = margin.add(entry.getValue().size.multiply(price).divide(lev(account, entry.getKey()), 8, RoundingMode.HALF_UP));
        }
        return new BigDecimal[]{wallet, pnl, margin};
    }

    BigDecimal available(Account account, long now) {
        BigDecimal[] t = totals(account, now);
        return t[0].add(t[1]).subtract(t[2]).max(BigDecimal.ZERO);
    }

    ObjectNode wallet(Account account, long now) {
        BigDecimal[] t = totals(account, now);
        ObjectNode result = JSON.createObjectNode();
        ObjectNode item = result.putArray("list").addObject()
                .put("totalWalletBalance", dec(t[0])).put("totalPerpUPL", dec(t[1]))
                .put("totalMarginBalance", dec(t[0].add(t[1]))).put("totalAvailableBalance", dec(available(account, now)));
        ArrayNode coins = item.putArray("coin");
        for (String coin : account.coins()) {
            coins.addObject().put("coin", coin).put("walletBalance", dec(account.held(coin))).put("locked", "0")
                    .put("spotBorrow", dec(account.borrowed(coin))).put("borrowAmount", dec(account.borrowed(coin)));
        }
        return result;
    }

    // ---------------------------------------------------------------- spot margin
    BigDecimal borrowStep(String coin) {
        return "USDT".equals(coin) || "USDC".equals(coin) ? new BigDecimal("0.0001") : new BigDecimal("0.00000001");
    }

    /** Borrowing may lift total liabilities up to net equity times (spotLeverage - 1). */
    BigDecimal maxLoan(Account account, String coin, long now) {
        if (spotMarginMode <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal liabilities = BigDecimal.ZERO;
        for (String held : account.coins()) {
            liabilities = liabilities.add(account.borrowed(held).multiply(usdPrice(held, now)));
        }
        BigDecimal[] t = totals(account, now);
        BigDecimal room = t[0].add(t[1]).multiply(spotLeverage.subtract(BigDecimal.ONE)).subtract(liabilities).max(BigDecimal.ZERO);
        return room.divide(usdPrice(coin, now), borrowStep(coin).scale(), RoundingMode.DOWN);
    }

    BigDecimal effectiveLeverage(Account account, long now) {
        BigDecimal[] t = totals(account, now);
        BigDecimal gross = BigDecimal.ZERO;
        for (String coin : account.coins()) {
            gross = gross.add(account.held(coin).multiply(usdPrice(coin, now)));
        }
        BigDecimal equity = t[0].add(t[1]);
        return equity.signum() <= 0 ? BigDecimal.ZERO : gross.divide(equity, 2, RoundingMode.HALF_UP);
    }

    ObjectNode borrow(Account account, String coin, BigDecimal amount, long now) {
        if (coin == null || amount.signum() <= 0) {
            throw new Fail(200, 10001, "coin and a positive amount are required");
        }
        if (amount.compareTo(maxLoan(account, coin, now)) > 0) {
            throw new Fail(200, 10001, "borrow amount exceeds max loan " + maxLoan(account, coin, now).toPlainString() + " " + coin);
        }
        account.add(coin, amount);
        account.borrowedCoins.put(coin, account.borrowed(coin).add(amount));
        return JSON.createObjectNode().put("transactId", UUID.randomUUID().toString());
    }

    ObjectNode repay(Account account, String coin, BigDecimal amount) {
        if (coin == null || amount.signum() <= 0) {
            throw new Fail(200, 10001, "coin and a positive amount are required");
        }
        if (account.borrowed(coin).signum() <= 0) {
            throw new Fail(200, 10001, "no liability to repay in " + coin);
        }
        BigDecimal paid = amount.min(account.borrowed(coin));
        if (account.held(coin).compareTo(paid) < 0) {
            throw new Fail(200, 10001, "insufficient balance: " + dec(account.held(coin)) + " " + coin + " held, " + dec(paid) + " to repay");
        }
        account.add(coin, paid.negate());
        account.borrowedCoins.put(coin, account.borrowed(coin).subtract(paid));
        return JSON.createObjectNode().put("repayId", UUID.randomUUID().toString());
    }

    ObjectNode borrowCheck(Account account, Map<String, String> q, long now) {
        Feed feed = feed(require(q, "symbol"));
        String side = require(q, "side");
        BigDecimal price = feed.price(now);
        BigDecimal maxQty;
        BigDecimal maxAmount;
        if ("Buy".equals(side)) {
            String quote = quote(feed.symbol);
            maxAmount = account.held(quote).max(BigDecimal.ZERO).add(maxLoan(account, quote, now));
            maxQty = maxAmount.divide(price, feed.spotStep.scale(), RoundingMode.DOWN);
        } else {
            String base = base(feed.symbol);
            maxQty = account.held(base).max(BigDecimal.ZERO).add(maxLoan(account, base, now)).setScale(feed.spotStep.scale(), RoundingMode.DOWN);
            maxAmount = maxQty.multiply(price);
        }
        return JSON.createObjectNode().put("maxTradeQty", dec(maxQty)).put("maxTradeAmount", dec(maxAmount));
    }

    // ---------------------------------------------------------------- orders
    ObjectNode createOrder(Account account, JsonNode b, long now) {
        String category = category(text(b, "category"), false);
        Feed feed = feed(text(b, "symbol") == null ? "" : text(b, "symbol"));
        String side = text(b, "side");
        if (!"Buy".equals(side) && !"Sell".equals(side)) {
            throw new Fail(200, 10001, "side must be Buy or Sell");
        }
        // Limit orders, which Bybit accepts, are refused in this stub; only Market orders fill.
        if (!"Market".equals(text(b, "orderType"))) {
            throw new Fail(200, 10001, "this stand-in fills Market orders only");
        }
        BigDecimal qty = decimal(b, "qty");
        if (qty.signum() <= 0) {
            throw new Fail(200, 10001, "qty must be positive");
        }
        String linkId = text(b, "orderLinkId") == null ? UUID.randomUUID().toString() : text(b, "orderLinkId");
        if (account.orders.stream().anyMatch(o -> linkId.equals(o.path("orderLinkId").asText()))) {
            throw new Fail(200, 10001, "orderLinkId " + linkId + " is already taken");
        }
        ObjectNode order = JSON.createObjectNode().put("category", category).put("orderId", UUID.randomUUID().toString())
                .put("orderLinkId", linkId).put("symbol", feed.symbol).put("side", side).put("qty", qty.toPlainString())
                .put("isLeverage", b.path("isLeverage").asText("0")).put("marketUnit", b.path("marketUnit").asText(""))
                .put("stopLoss", b.path("stopLoss").asText("")).put("takeProfit", b.path("takeProfit").asText(""))
                .put("createdTime", String.valueOf(now));
        if (text(b, "triggerPrice") != null) {
            BigDecimal trigger = decimal(b, "triggerPrice");
            // The direction is set from which side of the current price the trigger lies on, and
            // any triggerDirection sent in the request is ignored. Bybit takes triggerDirection
            // from the caller for linear conditional orders.
            order.put("triggerPrice", trigger.toPlainString()).put("triggerDirection", trigger.compareTo(feed.price(now)) > 0 ? 1 : 2)
                    .put("orderStatus", "Untriggered").put("updatedTime", String.valueOf(now));
        } else {
            fill(account, order, feed, now);
        }
        account.orders.add(order);
        return JSON.createObjectNode().put("orderId", order.get("orderId").asText()).put("orderLinkId", linkId);
    }

    void fill(Account account, ObjectNode order, Feed feed, long now) {
        String side = order.get("side").asText();
        BigDecimal qty = new BigDecimal(order.get("qty").asText());
        BigDecimal price = feed.price(now);
        BigDecimal execQty;
        BigDecimal fee;
        String feeCoin;
        if ("spot".equals(order.get("category").asText())) {
            String base = base(feed.symbol);
            String quote = quote(feed.symbol);
            String unit = order.get("marketUnit").asText();
            boolean inQuote = unit.isEmpty() ? "Buy".equals(side) : "quoteCoin".equals(unit);
            if (!inQuote && qty.stripTrailingZeros().scale() > feed.spotStep.scale()) {
                throw new Fail(200, 10001, "qty has more decimals than the step " + feed.spotStep.toPlainString());
            }
            execQty = inQuote ? qty.divide(price, feed.spotStep.scale(), RoundingMode.DOWN) : qty;
            if (execQty.compareTo(feed.spotStep) < 0) {
                throw new Fail(200, 10001, "qty is below the least step " + feed.spotStep.toPlainString());
            }
            BigDecimal value = execQty.multiply(price);
            if (value.compareTo(MIN_ORDER_VALUE) < 0) {
                throw new Fail(200, 10001, "order value is below " + MIN_ORDER_VALUE + " " + quote);
            }
            boolean leverage = "1".equals(order.get("isLeverage").asText());
            if ("Buy".equals(side)) {
                cover(account, quote, value, leverage, now);
                fee = execQty.multiply(SPOT_FEE).setScale(8, RoundingMode.HALF_UP);
                account.add(quote, value.negate());
                account.add(base, execQty.subtract(fee));
                feeCoin = base;
            } else {
                cover(account, base, execQty, leverage, now);
                fee = value.multiply(SPOT_FEE).setScale(8, RoundingMode.HALF_UP);
                account.add(base, execQty.negate());
                account.add(quote, value.subtract(fee));
                feeCoin = quote;
            }
        } else {
            if (qty.remainder(feed.linearStep).signum() != 0 || qty.compareTo(feed.linearStep) < 0) {
                throw new Fail(200, 10001, "qty must be a multiple of qtyStep " + feed.linearStep.toPlainString());
            }
            Position position = account.positions.computeIfAbsent(feed.symbol, s -> new Position());
            boolean increase = position.size.signum() == 0 || position.side.equals(side);
            BigDecimal opening = increase ? qty : qty.subtract(position.size).max(BigDecimal.ZERO);
            fee = qty.multiply(price).multiply(LINEAR_FEE).setScale(8, RoundingMode.HALF_UP);
            if (opening.signum() > 0) {
                BigDecimal value = opening.multiply(price);
                if (value.compareTo(MIN_ORDER_VALUE) < 0) {
                    throw new Fail(200, 10001, "order value below minNotionalValue " + MIN_ORDER_VALUE);
                }
                if (value.divide(lev(account, feed.symbol), 8, RoundingMode.HALF_UP).add(fee).compareTo(available(account, now)) > 0) {
                    // Funds refusals use retCode 10001 with "insufficient balance" in the message,
                    // in this check and in cover. Bybit uses dedicated codes, such as 110007 for
                    // linear and 170131 for spot.
                    throw new Fail(200, 10001, "insufficient balance for the margin and fee of this order");
                }
            }
            account.add("USDT", fee.negate());
            if (increase) {
                BigDecimal size = position.size.add(qty);
                position.avgPrice = position.avgPrice.multiply(position.size).add(price.multiply(qty)).divide(size, 8, RoundingMode.HALF_UP);
                position.size = size;
                position.side = side;
            } else {
                BigDecimal closing = qty.min(position.size);
                BigDecimal pnl = price.subtract(position.avgPrice).multiply(closing);
                account.add("USDT", "Buy".equals(position.side) ? pnl : pnl.negate());
                position.size = position.size.subtract(closing);
                if (position.size.signum() == 0) {
                    position.side = "";
                    position.avgPrice = BigDecimal.ZERO;
                    position.stopLoss = null;
                    position.takeProfit = null;
                }
                if (opening.signum() > 0) {
                    position.side = side;
                    position.avgPrice = price;
                    position.size = opening;
                }
            }
            if (position.size.signum() > 0 && !order.get("stopLoss").asText().isEmpty()) {
                position.stopLoss = new BigDecimal(order.get("stopLoss").asText());
            }
            if (position.size.signum() > 0 && !order.get("takeProfit").asText().isEmpty()) {
                position.takeProfit = new BigDecimal(order.get("takeProfit").asText());
            }
            execQty = qty;
            feeCoin = "USDT";
        }
        order.put("avgPrice", price.toPlainString()).put("cumExecQty", execQty.toPlainString()).put("cumExecFee", dec(fee))
                .put("feeCurrency", feeCoin).put("orderStatus", "Filled").put("updatedTime", String.valueOf(now));
        account.executions.add(JSON.createObjectNode().put("category", order.get("category").asText()).put("symbol", feed.symbol)
                .put("orderId", order.get("orderId").asText()).put("orderLinkId", order.get("orderLinkId").asText())
                .put("side", side).put("execId", UUID.randomUUID().toString()).put("execPrice", price.toPlainString())
                .put("execQty", execQty.toPlainString()).put("execFee", dec(fee)).put("feeCurrency", feeCoin).put("execType", "Trade")
                .put("execTime", String.valueOf(now)));
    }

    /** Makes sure `need` of `coin` is held, borrowing the shortfall for margin orders. */
    void cover(Account account, String coin, BigDecimal need, boolean leverage, long now) {
        BigDecimal shortfall = need.subtract(account.held(coin));
        if (shortfall.signum() <= 0) {
            return;
        }
        BigDecimal rounded = shortfall.setScale(borrowStep(coin).scale(), RoundingMode.UP);
        if (!leverage || rounded.compareTo(maxLoan(account, coin, now)) > 0) {
            throw new Fail(200, 10001, "insufficient balance: " + dec(account.held(coin)) + " " + coin + " held, " + dec(need) + " needed");
        }
        borrow(account, coin, rounded, now);
    }

    /** Fires conditional orders and linear stop-loss / take-profit whose price has been crossed. */
    void fireTriggers(Account account, long now) {
        for (ObjectNode order : new ArrayList<>(account.orders)) {
            if (!"Untriggered".equals(order.path("orderStatus").asText())) {
                continue;
            }
            Feed feed = feed(order.get("symbol").asText());
            int compare = feed.price(now).compareTo(new BigDecimal(order.get("triggerPrice").asText()));
            if (order.get("triggerDirection").asInt() == 1 ? compare >= 0 : compare <= 0) {
                try {
                    fill(account, order, feed, now);
                } catch (Fail fail) {
                    order.put("orderStatus", "Rejected").put("updatedTime", String.valueOf(now));
                }
            }
        }
        for (Map.Entry<String, Position> entry : new ArrayList<>(account.positions.entrySet())) {
            Position position = entry.getValue();
            if (position.size.signum() == 0) {
                continue;
            }
            BigDecimal price = feed(entry.getKey()).price(now);
            boolean longSide = "Buy".equals(position.side);
            boolean stop = position.stopLoss != null && position.stopLoss.signum() > 0
                    && (longSide ? price.compareTo(position.stopLoss) <= 0 : price.compareTo(position.stopLoss) >= 0);
            boolean take = position.takeProfit != null && position.takeProfit.signum() > 0
                    && (longSide ? price.compareTo(position.takeProfit) >= 0 : price.compareTo(position.takeProfit) <= 0);
            if (stop || take) {
                ObjectNode order = JSON.createObjectNode().put("category", "linear").put("orderId", UUID.randomUUID().toString())
                        .put("orderLinkId", "").put("symbol", entry.getKey()).put("side", longSide ? "Sell" : "Buy")
                        .put("qty", position.size.toPlainString()).put("stopLoss", "").put("takeProfit", "")
                        .put("createdTime", String.valueOf(now));
                fill(account, order, feed(entry.getKey()), now);
                account.orders.add(order);
            }
        }
    }

    ObjectNode cancelOrder(Account account, JsonNode b, long now) {
        String category = category(text(b, "category"), false);
        for (ObjectNode order : account.orders) {
            boolean match = order.get("orderId").asText().equals(text(b, "orderId"))
                    || (text(b, "orderId") == null && order.get("orderLinkId").asText().equals(text(b, "orderLinkId")));
            if (match && OPEN.contains(order.get("orderStatus").asText())) {
                order.put("orderStatus", "Untriggered".equals(order.get("orderStatus").asText()) ? "Deactivated" : "Cancelled")
                        .put("updatedTime", String.valueOf(now));
                // The cancel result is an empty object here. Bybit returns the orderId and
                // orderLinkId of the cancelled order.
                return JSON.createObjectNode();
            }
        }
        throw new Fail(200, 10001, "no open " + category + " order with that id");
    }

    ObjectNode orders(Account account, Map<String, String> q, boolean realtime) {
        String category = category(q.get("category"), false);
        boolean byId = q.containsKey("orderId") || q.containsKey("orderLinkId");
        int limit = Math.max(1, Math.min(50, Integer.parseInt(q.getOrDefault("limit", "20"))));
        ObjectNode result = JSON.createObjectNode();
        ArrayNode list = result.putArray("list");
        for (int i = account.orders.size() - 1; i >= 0 && list.size() < limit; i--) {
            ObjectNode order = account.orders.get(i);
            boolean match = category.equals(order.get("category").asText())
                    && (!q.containsKey("symbol") || q.get("symbol").equals(order.get("symbol").asText()))
                    && (!q.containsKey("orderId") || q.get("orderId").equals(order.get("orderId").asText()))
                    && (!q.containsKey("orderLinkId") || q.get("orderLinkId").equals(order.get("orderLinkId").asText()))
                    && (!realtime || byId || OPEN.contains(order.get("orderStatus").asText()));
            if (match) {
                // Rows keep only the READ_BACK fields. qty, triggerPrice, orderType, price and the
                // other fields Bybit returns on order rows are absent here.
                list.add(order.deepCopy().retain(READ_BACK));
            }
        }
        return result;
    }

    ObjectNode executions(Account account, Map<String, String> q) {
        String category = category(q.get("category"), false);
        int limit = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "50"))));
        // cursor is parsed as a numeric offset, and nextPageCursor is that number as text. Bybit's
        // cursors are opaque strings, so a cursor obtained from Bybit would fail to parse here.
        int offset = q.getOrDefault("cursor", "").isBlank() ? 0 : Integer.parseInt(q.get("cursor"));
        List<ObjectNode> matching = new ArrayList<>();
        for (int i = account.executions.size() - 1; i >= 0; i--) {
            ObjectNode execution = account.executions.get(i);
            if (category.equals(execution.get("category").asText())
                    && (!q.containsKey("symbol") || q.get("symbol").equals(execution.get("symbol").asText()))) {
                matching.add(execution);
            }
        }
        ObjectNode result = JSON.createObjectNode()
                .put("nextPageCursor", offset + limit < matching.size() ? String.valueOf(offset + limit) : "");
        ArrayNode list = result.putArray("list");
        matching.subList(Math.min(offset, matching.size()), Math.min(offset + limit, matching.size()))
                .forEach(execution -> list.add(execution.deepCopy().retain(READ_BACK)));
        return result;
    }

    ObjectNode positions(Account account, Map<String, String> q, long now) {
        if (!"linear".equals(q.get("category"))) {
            throw new Fail(200, 10001, "positions are kept for linear only");
        }
        ObjectNode result = JSON.createObjectNode();
        ArrayNode list = result.putArray("list");
        // Without a symbol, every open position is listed. Bybit's linear position list needs
        // either symbol or settleCoin.
        Set<String> symbols = q.containsKey("symbol") ? Set.of(feed(q.get("symbol")).symbol) : account.positions.keySet();
        for (String symbol : symbols) {
            Position position = account.positions.getOrDefault(symbol, new Position());
            if (!q.containsKey("symbol") && position.size.signum() == 0) {
                continue;
            }
            BigDecimal mark = feed(symbol).price(now);
            list.addObject().put("symbol", symbol).put("side", position.side)
                    .put("size", dec(position.size)).put("avgPrice", dec(position.avgPrice))
                    .put("positionValue", dec(position.size.multiply(position.avgPrice))).put("markPrice", mark.toPlainString())
                    .put("unrealisedPnl", dec(unrealised(position, mark)))
                    .put("stopLoss", position.stopLoss == null ? "" : position.stopLoss.toPlainString())
                    .put("takeProfit", position.takeProfit == null ? "" : position.takeProfit.toPlainString());
        }
        return result;
    }

    ObjectNode setLeverage(Account account, JsonNode b) {
        if (!"linear".equals(text(b, "category"))) {
            throw new Fail(200, 10001, "leverage is set for linear only");
        }
        Feed feed = feed(text(b, "symbol") == null ? "" : text(b, "symbol"));
        BigDecimal buy = decimal(b, "buyLeverage");
        // Setting the leverage a symbol already has succeeds here, while Bybit refuses it with
        // retCode 110043.
        if (buy.compareTo(decimal(b, "sellLeverage")) != 0 || buy.compareTo(BigDecimal.ONE) < 0 || buy.compareTo(new BigDecimal("100")) > 0) {
            throw new Fail(200, 10001, "buyLeverage must equal sellLeverage within [1, 100]");
        }
        account.leverage.put(feed.symbol, buy);
        return JSON.createObjectNode();
    }

    // ---------------------------------------------------------------- helpers
    static final class Fail extends RuntimeException {
        final int http;
        final int code;

        Fail(int http, int code, String message) {
            super(message);
            this.http = http;
            this.code = code;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    static String require(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isBlank()) {
            throw new Fail(200, 10001, name + " is required");
        }
        return value;
    }

    static String category(String category, boolean publicCall) {
        // Only spot and linear are served. Bybit's inverse and option categories are refused here.
        if (!"spot".equals(category) && !"linear".equals(category)) {
            throw new Fail(200, 10001, "category " + category + " is not served" + (publicCall ? "" : " for this account"));
        }
        return category;
    }

    static String text(JsonNode node, String field) {
        String value = node.path(field).asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    static BigDecimal decimal(JsonNode node, String field) {
        String value = text(node, field);
        if (value == null) {
            throw new Fail(200, 10001, field + " is required");
        }
        return new BigDecimal(value);
    }

    static String dec(BigDecimal value) {
        return value.setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String quote(String symbol) {
        return symbol.substring(symbol.length() - 4);
    }

    static String base(String symbol) {
        return symbol.substring(0, symbol.length() - 4);
    }
}
