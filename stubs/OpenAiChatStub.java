/*
 * Stand-in for an OpenAI-compatible chat-completions API (no language model runs here): a small
 * local server that the agent reaches through openAiBaseUrl. It answers POST {base}/chat/completions
 * (served as /v1/chat/completions and /chat/completions) for the Bearer key given at start and
 * refuses a wrong or missing key with 401. The reply has the chat-completions shape
 * (choices[0].message.content); the content is the decision JSON that AIResponseParser reads,
 * worked out from the decision prompt in the last user message: the side is the prompt's signal
 * side, the entry its current price, the stop sits beyond the structure low (BUY) or high (SELL)
 * of the prompt's candles, kept inside the prompt's stop-distance limits, and the target lies at
 * the prompt's minimum reward/risk. A prompt without a usable side or price gets a REJECT with
 * its reason.
 * Run (repo root): java -cp "target/lib/*" stubs/OpenAiChatStub.java --port=18081 --apiKey=K
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class OpenAiChatStub {
    static final ObjectMapper JSON = new ObjectMapper();
    static final AtomicLong COUNTER = new AtomicLong();
    static String apiKey;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            opt.put(arg.substring(2, eq < 0 ? arg.length() : eq), eq < 0 ? "true" : arg.substring(eq + 1));
        }
        apiKey = opt.getOrDefault("apiKey", "stub-openai-key");
        int port = Integer.parseInt(opt.getOrDefault("port", "18081"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/chat/completions", OpenAiChatStub::handle);
        server.createContext("/chat/completions", OpenAiChatStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(2));
        server.start();
        System.out.println("OpenAI chat-completions stand-in listening on http://127.0.0.1:" + port + "/v1");
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            int status = 200;
            ObjectNode reply;
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = error("Only POST is served", "invalid_request_error", null);
            } else if (auth == null || !auth.equals("Bearer " + apiKey)) {
                status = 401;
                reply = error("Incorrect API key provided", "invalid_request_error", "invalid_api_key");
            } else {
                // A body that is not JSON throws here and the exchange is closed with no response
                // sent, unlike the OpenAI API, which answers such a request with a 400 error.
                JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
                String prompt = null;
                // Only the last user message is read, and its content is taken as text. A content
                // array of parts, which the OpenAI API accepts, reads as an empty string here.
                // System messages and options such as temperature or response_format are ignored.
                for (JsonNode message : body.path("messages")) {
                    if ("user".equals(message.path("role").asText())) {
                        prompt = message.path("content").asText();
                    }
                }
                if (prompt == null) {
                    status = 400;
                    reply = error("messages must hold a user message", "invalid_request_error", null);
                } else {
                    // The model name is echoed back without any check, whereas the OpenAI API
                    // rejects an unknown model. The reply also omits the usage token counts that
                    // the real response includes.
                    reply = JSON.createObjectNode().put("id", "chatcmpl-stub-" + COUNTER.incrementAndGet())
                            .put("object", "chat.completion").put("created", System.currentTimeMillis() / 1000)
                            .put("model", body.path("model").asText());
                    // Exactly one choice is returned, whatever n the request asks for, while the
                    // OpenAI API returns n choices.
                    reply.putArray("choices").addObject().put("index", 0).put("finish_reason", "stop")
                            .putObject("message").put("role", "assistant").put("content", JSON.writeValueAsString(decide(prompt)));
                }
            }
            byte[] bytes = JSON.writeValueAsBytes(reply);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception ignored) {
            // the client went away or sent no JSON; the exchange is closed
        }
    }

    static ObjectNode error(String message, String type, String code) {
        ObjectNode reply = JSON.createObjectNode();
        reply.putObject("error").put("message", message).put("type", type).put("code", code);
        return reply;
    }

    static ObjectNode decide(String prompt) {
        JsonNode p;
        try {
            p = JSON.readTree(prompt);
        } catch (Exception exception) {
            return reject("NONE", "The prompt is not the JSON decision request");
        }
        String side = p.path("signal").path("signalType").asText(p.path("currentPositionState").path("signalSide").asText(""));
        String mode = p.path("tradingMode").asText("");
        if (!"BUY".equals(side) && !"SELL".equals(side)) {
            return reject("NONE", "No usable side in the prompt: signal side is " + (side.isBlank() ? "missing" : side));
        }
        if ("SELL".equals(side) && "SPOT".equals(mode)) {
            return reject(side, "SELL cannot open a position in SPOT trading mode (no short selling)");
        }
        BigDecimal price = positive(p.get("currentPrice"));
        if (price == null) {
            price = positive(p.path("marketStructure").get("lastClose"));
        }
        if (price == null) {
            return reject(side, "No usable current price in the prompt");
        }
        boolean buy = "BUY".equals(side);
        BigDecimal extreme = positive(p.path("marketStructure").get(buy ? "lowestLow" : "highestHigh"));
        for (JsonNode candle : p.path("recentCandles")) {
            BigDecimal value = positive(candle.get(buy ? "low" : "high"));
            if (value != null && (extreme == null || (buy ? value.compareTo(extreme) < 0 : value.compareTo(extreme) > 0))) {
                extreme = value;
            }
        }
        JsonNode policy = p.path("riskPolicy");
        BigDecimal structural = extreme == null ? BigDecimal.ZERO : (buy ? price.subtract(extreme) : extreme.subtract(price));
        BigDecimal minDistance = price.multiply(positiveOr(policy.get("minStopDistancePct"), BigDecimal.ZERO));
        BigDecimal maxStop = positive(policy.get("maxStopDistancePct"));
        BigDecimal distance = structural.max(minDistance);
        if (maxStop != null) {
            distance = distance.min(price.multiply(maxStop));
        }
        if (distance.signum() <= 0) {
            return reject(side, "The prompt gives no price distance for a stop (no structure beyond the current price and no minimum stop distance)");
        }
        BigDecimal rewardRisk = positiveOr(policy.get("minRiskReward"), BigDecimal.ONE);
        int scale = Math.max(2, price.scale());
        BigDecimal stop = (buy ? price.subtract(distance) : price.add(distance)).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal risk = price.subtract(stop).abs();
        BigDecimal target = buy ? price.add(risk.multiply(rewardRisk)).setScale(scale, RoundingMode.UP)
                : price.subtract(risk.multiply(rewardRisk)).setScale(scale, RoundingMode.DOWN);
        BigDecimal realised = target.subtract(price).abs().divide(risk, 2, RoundingMode.DOWN);
        BigDecimal confidence = positive(p.path("signal").get("confidence"));
        if (confidence == null || confidence.compareTo(BigDecimal.ONE) > 0) {
            confidence = switch (p.path("signal").path("strength").asText("")) {
                case "STRONG" -> new BigDecimal("0.80");
                case "MEDIUM" -> new BigDecimal("0.65");
                default -> new BigDecimal("0.50");
            };
        }
        BigDecimal distancePct = risk.divide(price, 6, RoundingMode.HALF_UP);
        ObjectNode decision = JSON.createObjectNode().put("decision", "APPROVE").put("side", side)
                .put("confidence", confidence).put("technicalConfidence", confidence)
                .put("technicalReason", side + " signal (" + p.path("signal").path("strength").asText("unknown strength") + ") at "
                        + price.toPlainString() + "; stop beyond the " + (buy ? "structure low " : "structure high ")
                        + (extreme == null ? "n/a" : extreme.toPlainString()))
                .put("riskReason", "stop distance " + distancePct.toPlainString() + " of price, reward/risk " + realised.toPlainString())
                .put("executionReason", "tradingMode=" + mode + " executionAllowed=" + p.path("operationalContext").path("executionAllowed").asText("unknown"))
                .put("invalidationCondition", "price trades through " + stop.toPlainString())
                .put("recommendedAction", (buy ? "Open long at " : "Open short at ") + price.toPlainString())
                .put("entryPrice", price).put("stopLoss", stop).put("takeProfit", target).put("riskReward", realised);
        return decision;
    }

    static ObjectNode reject(String side, String reason) {
        return JSON.createObjectNode().put("decision", "REJECT").put("side", side).put("confidence", BigDecimal.ZERO)
                .put("reason", reason).put("technicalReason", reason).put("recommendedAction", "HOLD");
    }

    static BigDecimal positive(JsonNode node) {
        if (node == null || node.isNull() || node.asText().isBlank()) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(node.asText());
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    static BigDecimal positiveOr(JsonNode node, BigDecimal fallback) {
        BigDecimal value = positive(node);
        return value == null ? fallback : value;
    }
}
