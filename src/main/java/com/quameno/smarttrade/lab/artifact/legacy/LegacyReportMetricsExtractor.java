/*
 * Maps a parsed legacy JSON report of unknown layout onto a fixed set of canonical metric names
 * and wraps the result in an immutable LegacyReportMetrics snapshot. For each name it tries, in
 * order: a metricChanges entry, a special location for trades, a breadth-first search through
 * nested objects, and finally a search through arrays. Field names match exactly or ignoring case.
 * Found values are reduced to Boolean, BigDecimal or String, and each metric not found becomes a
 * warning. The snapshot's typed accessors then coerce those values for the findings extractor.
 */
package com.quameno.smarttrade.lab.artifact.legacy;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Normaliza aliases conhecidos de relatorios legados.
 */
public class LegacyReportMetricsExtractor {
    /**
     * Maps each canonical metric name to its accepted field names, in priority order within one
     * object. acceptedCandidates is an alias of both candidates and accepted, so a single field
     * can fill both metrics.
     */
    private static final Map<String, List<String>> ALIASES = Map.ofEntries(
            Map.entry("trades", List.of("totalTrades", "trades", "tradesExecuted", "processedTrades")),
            Map.entry("netPnl", List.of("netPnl", "netPnL", "pnlAfterFees")),
            Map.entry("grossPnl", List.of("grossPnl", "grossPnL", "pnlBeforeFees")),
            Map.entry("profitFactor", List.of("profitFactor")),
            Map.entry("expectancy", List.of("expectancy", "expectancyNet", "expectancyGross")),
            Map.entry("feeRatio", List.of("feeRatio")),
            Map.entry("maxDrawdown", List.of("maxDrawdown", "maxDD")),
            Map.entry("scenarioValid", List.of("scenarioValid", "validScenario")),
            Map.entry("approved", List.of("approved", "replayApproved")),
            Map.entry("finalVerdict", List.of("finalVerdict", "robustnessVerdict", "verdict")),
            Map.entry("decision", List.of("decision", "recommendation", "liveReadinessRecommendation")),
            Map.entry("outlierDependency", List.of("outlierDependency", "outlierDependencyGlobal", "maxOutlierDependency")),
            Map.entry("monthlyPositiveRate", List.of("monthlyPositiveRate", "positiveMonthlyRate")),
            Map.entry("tradesWithFeeRatioAbove1", List.of("tradesWithFeeRatioAbove1")),
            Map.entry("candidates", List.of("candidates", "totalCandidates", "acceptedCandidates")),
            Map.entry("accepted", List.of("accepted", "acceptedCandidates")),
            Map.entry("rejected", List.of("rejected", "rejectedCandidates")),
            Map.entry("shadowTradesOpened", List.of("shadowTradesOpened")),
            Map.entry("shadowTradesClosed", List.of("shadowTradesClosed"))
    );

    /**
     * Extrai metricas conhecidas, registrando ausencias em warnings.
     */
    public LegacyReportMetrics extract(JsonNode report, Path sourceReportPath) {
        Objects.requireNonNull(report, "report");
        Objects.requireNonNull(sourceReportPath, "sourceReportPath");
        Map<String, Object> metrics = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        // Map.ofEntries has no defined iteration order, so the keys are sorted to keep the metrics
        // map and the warnings in a stable alphabetical order.
        for (String metric : ALIASES.keySet().stream().sorted().toList()) {
            Optional<JsonNode> value = findMetric(report, metric, ALIASES.get(metric));
            // An explicit JSON null counts as missing and produces a warning instead of an entry,
            // so the metrics map never holds null values.
            if (value.isPresent() && !value.get().isNull()) {
                metrics.put(metric, jsonValue(value.get()));
            } else {
                warnings.add("Metric not found in legacy report: " + metric);
            }
        }
        String scenario = findString(report, List.of("scenario", "scenarioId", "comparisonName"))
                .orElse("unknown");
        // decision falls back to finalVerdict and then to UNKNOWN. Both lookups read the map
        // already built, so they reflect the same alias search.
        String decision = stringMetric(metrics, "decision")
                .orElse(stringMetric(metrics, "finalVerdict").orElse("UNKNOWN"));
        return new LegacyReportMetrics(
                sourceReportPath.toString(),
                scenario,
                decision,
                metrics,
                warnings
        );
    }

    /**
     * Procura aliases primeiro nas formas esperadas pelo laboratorio e depois de maneira defensiva.
     */
    private Optional<JsonNode> findMetric(JsonNode report, String metric, List<String> aliases) {
        // path returns a missing node instead of null, so this chain never needs null checks. This
        // lookup uses the canonical name only, not the aliases, and prefers expanded over value.
        JsonNode fromMetricChanges = report.path("metricChanges").path(metric);
        if (fromMetricChanges.isObject()) {
            JsonNode expanded = fromMetricChanges.get("expanded");
            if (expanded != null && !expanded.isNull()) {
                return Optional.of(expanded);
            }
            JsonNode value = fromMetricChanges.get("value");
            if (value != null && !value.isNull()) {
                return Optional.of(value);
            }
        }
        // trades alone has a fixed extra location under temporalRobustness, checked before the
        // general search.
        if ("trades".equals(metric)) {
            JsonNode temporalTrades = report.path("temporalRobustness").get("totalTrades");
            if (temporalTrades != null && !temporalTrades.isNull()) {
                return Optional.of(temporalTrades);
            }
        }
        // Plain nested objects are searched before arrays, so a match in an ordinary object always
        // wins over one inside an array element.
        Optional<JsonNode> objectValue = findInObjects(report, aliases);
        if (objectValue.isPresent()) {
            return objectValue;
        }
        return findInArrays(report, aliases);
    }

    /**
     * Procura um campo textual nao vazio pelos aliases, primeiro em objetos e depois em arrays.
     */
    private Optional<String> findString(JsonNode report, List<String> aliases) {
        // Non-text nodes are converted with asText. Blank text gives empty, which lets extract
        // fall back to unknown.
        return findInObjects(report, aliases)
                .or(() -> findInArrays(report, aliases))
                .map(JsonNode::asText)
                .filter(value -> !value.isBlank());
    }

    /**
     * Varre os objetos aninhados do relatorio em breadth-first para localizar aliases independentes da secao.
     */
    private Optional<JsonNode> findInObjects(JsonNode root, List<String> aliases) {
        // Breadth-first order means shallower matches win over deeper ones, whatever the alias
        // priority. With a root field trades=7 and summary.totalTrades=5 this returns 7, because
        // the root is checked against every alias before summary is visited.
        ArrayDeque<JsonNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            JsonNode current = queue.removeFirst();
            if (!current.isObject()) {
                continue;
            }
            // Within one object, aliases are tried in list order, so the earlier alias wins when
            // several are present.
            for (String alias : aliases) {
                JsonNode value = directField(current, alias);
                if (value != null && !value.isNull()) {
                    return Optional.of(value);
                }
            }
            // Only object-valued fields are queued; arrays and everything inside them are never
            // entered here.
            current.fields().forEachRemaining(entry -> {
                if (entry.getValue().isObject()) {
                    queue.add(entry.getValue());
                }
            });
        }
        return Optional.empty();
    }

    /**
     * Fallback para relatorios onde os aliases estao em registros serializados em array.
     */
    private Optional<JsonNode> findInArrays(JsonNode root, List<String> aliases) {
        ArrayDeque<JsonNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            JsonNode current = queue.removeFirst();
            if (current.isObject()) {
                for (String alias : aliases) {
                    JsonNode value = directField(current, alias);
                    if (value != null && !value.isNull()) {
                        return Optional.of(value);
                    }
                }
                // Every child is queued, including arrays, whose elements are queued in turn, so
                // objects inside arrays at any depth are reached. Plain objects are checked again,
                // but this runs only after findInObjects has found nothing.
                current.fields().forEachRemaining(entry -> queue.add(entry.getValue()));
            } else if (current.isArray()) {
                current.forEach(queue::add);
            }
        }
        return Optional.empty();
    }

    /**
     * Tries an exact field first, then the first field whose name matches ignoring case, in the
     * node's field order. An exact field holding JSON null is returned as is, so the
     * case-insensitive scan is skipped for that alias and the caller moves on to the next one.
     */
    private JsonNode directField(JsonNode node, String fieldName) {
        JsonNode exact = node.get(fieldName);
        if (exact != null) {
            return exact;
        }
        String expected = fieldName.toLowerCase(Locale.ROOT);
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            if (entry.getKey().toLowerCase(Locale.ROOT).equals(expected)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Converte primitivas Jackson para tipos Java simples.
     */
    private Object jsonValue(JsonNode value) {
        // Numbers become BigDecimal through decimalValue, so integers and decimals share one type.
        // Anything that is neither boolean nor number becomes text.
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNumber()) {
            return value.decimalValue();
        }
        return value.asText();
    }

    /**
     * Recupera uma metrica textual nao vazia.
     */
    private Optional<String> stringMetric(Map<String, Object> metrics, String key) {
        // Values from jsonValue are Boolean, BigDecimal or String, so String.valueOf gives their
        // plain text form.
        Object value = metrics.get(key);
        if (value == null) {
            return Optional.empty();
        }
        String text = String.valueOf(value);
        return text.isBlank() ? Optional.empty() : Optional.of(text);
    }

    /**
     * Snapshot imutavel de metricas ja normalizadas.
     */
    public record LegacyReportMetrics(
            String sourceReportPath,
            String scenario,
            String decision,
            Map<String, Object> metrics,
            List<String> warnings
    ) {
        /**
         * Null fields fall back to defaults. The metrics map is copied into a LinkedHashMap behind
         * an unmodifiable view, which keeps the caller's insertion order and blocks later changes.
         */
        public LegacyReportMetrics {
            sourceReportPath = sourceReportPath == null ? "" : sourceReportPath;
            scenario = scenario == null ? "unknown" : scenario;
            decision = decision == null ? "UNKNOWN" : decision;
            metrics = metrics == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(metrics));
            warnings = warnings == null ? List.of() : List.copyOf(warnings);
        }

        /**
         * Retorna uma metrica decimal quando o valor veio de JSON numerico ou texto.
         */
        public Optional<BigDecimal> decimal(String key) {
            // Text is parsed as BigDecimal, so a string field of 1.5 still works, while
            // unparseable text gives empty. Number types other than BigDecimal are converted
            // through their double value.
            Object value = metrics.get(key);
            if (value instanceof BigDecimal decimal) {
                return Optional.of(decimal);
            }
            if (value instanceof Number number) {
                return Optional.of(BigDecimal.valueOf(number.doubleValue()));
            }
            if (value instanceof String text && !text.isBlank()) {
                try {
                    return Optional.of(new BigDecimal(text));
                } catch (NumberFormatException ignored) {
                    return Optional.empty();
                }
            }
            return Optional.empty();
        }

        /**
         * Retorna uma metrica booleana quando o relatorio representa flags de validacao.
         */
        public Optional<Boolean> bool(String key) {
            // Text goes through Boolean.parseBoolean, so only true in any letter case is true, and
            // other non-blank text such as yes is false. Numbers give empty.
            Object value = metrics.get(key);
            if (value instanceof Boolean bool) {
                return Optional.of(bool);
            }
            if (value instanceof String text && !text.isBlank()) {
                return Optional.of(Boolean.parseBoolean(text));
            }
            return Optional.empty();
        }

        /**
         * Retorna uma metrica textual sem perder ausencias como Optional vazio.
         */
        public Optional<String> text(String key) {
            // Any stored value becomes text, so a flag reads as true or false and a number keeps
            // its BigDecimal form.
            Object value = metrics.get(key);
            if (value == null) {
                return Optional.empty();
            }
            String text = String.valueOf(value);
            return text.isBlank() ? Optional.empty() : Optional.of(text);
        }
    }
}
