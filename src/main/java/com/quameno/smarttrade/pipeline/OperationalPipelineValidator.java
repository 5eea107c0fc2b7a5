/*
 * Checks that a persisted operational pipeline run is complete, self-consistent and within its
 * sandbox safety flags, without re-running or changing anything. validate parses the arguments
 * into a target, either the latest run or a named run. validateTarget then finds that run's
 * pipeline-result.json and run directory and runs three independent checks: required files are
 * present, strategyId and laboratoryRunId agree across every JSON artifact, and four safety
 * booleans hold their expected values. status folds the three lists into one verdict, and result
 * renders them as key=value text with a matching exit code. Nothing is shared between calls beyond
 * the root path and a private mapper copy.
 */
package com.quameno.smarttrade.pipeline;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class OperationalPipelineValidator {

    /**
     * Exit code 0 is used only for VALID or help. Any other verdict gives 1, including a read
     * error, and argument errors give 2.
     */
    static final int EXIT_SUCCESS = 0;
    static final int EXIT_FAILURE = 1;
    static final int EXIT_USAGE = 2;

    private static final String COMMAND = "stb pipeline validate";
    /**
     * Each entry must be a regular file in the run directory. summary.txt is only checked for
     * presence, because inconsistentFields reads just the five JSON files.
     */
    private static final List<String> REQUIRED_ARTIFACTS = List.of(
            "summary.txt",
            "pipeline-result.json",
            "evidence.json",
            "research-report.json",
            "paper-readiness.json",
            "sandbox-execution.json"
    );

    private final Path operationalRoot;
    private final ObjectMapper objectMapper;

    public OperationalPipelineValidator() {
        this(Path.of("data", "operational"), new ObjectMapper().findAndRegisterModules());
    }

    public OperationalPipelineValidator(Path operationalRoot, ObjectMapper objectMapper) {
        this.operationalRoot = Objects.requireNonNull(operationalRoot, "operationalRoot");
        // The mapper is copied before modules are registered, so the caller's mapper is left
        // unchanged.
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper")
                .copy()
                .findAndRegisterModules();
    }

    public OperationalPipelineValidationResult validate(String[] args) {
        ParseResult parseResult = parse(args == null ? new String[0] : args);
        if (!parseResult.valid()) {
            return new OperationalPipelineValidationResult(
                    EXIT_USAGE,
                    "",
                    parseResult.message() + System.lineSeparator() + usage(),
                    "",
                    OperationalPipelineValidationStatus.INVALID,
                    List.of(),
                    List.of(),
                    List.of()
            );
        }
        if (parseResult.help()) {
            return new OperationalPipelineValidationResult(
                    EXIT_SUCCESS,
                    usage(),
                    "",
                    "",
                    OperationalPipelineValidationStatus.VALID,
                    List.of(),
                    List.of(),
                    List.of()
            );
        }

        // Read failures become an INVALID result with an empty runId; the message is recorded as
        // an "io=<message>" entry under inconsistentFields. A malformed pipeline-result.json
        // therefore yields INVALID, not MISSING.
        try {
            return validateTarget(parseResult.target());
        } catch (IOException | IllegalStateException exception) {
            return result(
                    "",
                    OperationalPipelineValidationStatus.INVALID,
                    List.of(),
                    List.of("io=" + exception.getMessage()),
                    List.of()
            );
        }
    }

    private OperationalPipelineValidationResult validateTarget(ValidationTarget target) throws IOException {
        // With --latest this is root/latest/pipeline-result.json; with --run abc it is
        // root/runs/abc/pipeline-result.json.
        Path initialPipelineResultPath = target.latest()
                ? operationalRoot.resolve("latest").resolve("pipeline-result.json")
                : operationalRoot.resolve("runs").resolve(target.runId()).resolve("pipeline-result.json");
        // The runId here is the requested one, so a missing latest file reports an empty runId,
        // rendered as "-".
        if (!Files.isRegularFile(initialPipelineResultPath)) {
            return result(
                    target.runId(),
                    OperationalPipelineValidationStatus.MISSING,
                    List.of(initialPipelineResultPath.toString()),
                    List.of(),
                    List.of()
            );
        }

        JsonNode initialPipelineResult = objectMapper.readTree(initialPipelineResultPath.toFile());
        // The run id stored in the file wins, and the requested id is used only when the field is
        // absent or null.
        String runId = text(initialPipelineResult, "runId", target.runId());
        Path runPath = runPath(initialPipelineResult, target, initialPipelineResultPath, runId);
        // The directory must exist; otherwise the whole run is MISSING and no file or safety
        // checks are made.
        if (!Files.isDirectory(runPath)) {
            return result(
                    runId,
                    OperationalPipelineValidationStatus.MISSING,
                    List.of(runPath.toString()),
                    List.of(),
                    List.of()
            );
        }

        List<String> missingFiles = missingFiles(runPath);
        Path pipelineResultPath = runPath.resolve("pipeline-result.json");
        // The run directory's own pipeline-result.json is preferred, so with --latest the checks
        // use the run copy. If that copy is absent, it is listed as missing and the initially read
        // file is used instead.
        JsonNode pipelineResult = Files.isRegularFile(pipelineResultPath)
                ? objectMapper.readTree(pipelineResultPath.toFile())
                : initialPipelineResult;
        // These values become the expected ones across all artifacts; when one is blank, that
        // field is not compared at all.
        String strategyId = text(pipelineResult, "strategyId");
        String laboratoryRunId = text(pipelineResult, "laboratoryRunId");

        List<String> inconsistentFields = inconsistentFields(runPath, strategyId, laboratoryRunId);
        List<String> safetyViolations = safetyViolations(pipelineResult);
        OperationalPipelineValidationStatus status = status(missingFiles, inconsistentFields, safetyViolations);

        return result(runId, status, missingFiles, inconsistentFields, safetyViolations);
    }

    /**
     * The order of choice is: a non-blank stored runPath used as given, then root/runs/<runId>
     * from the file, then root/runs/<requested id>, and finally the latest directory itself. For
     * example, with no runPath and runId r7, the result is root/runs/r7.
     */
    private Path runPath(JsonNode pipelineResult, ValidationTarget target, Path pipelineResultPath, String runId) {
        String stored = text(pipelineResult, "runPath");
        if (!stored.isBlank()) {
            return Path.of(stored);
        }
        if (!runId.isBlank()) {
            return operationalRoot.resolve("runs").resolve(runId);
        }
        if (!target.latest()) {
            return operationalRoot.resolve("runs").resolve(target.runId());
        }
        return pipelineResultPath.getParent();
    }

    /**
     * Full resolved paths are listed in REQUIRED_ARTIFACTS order, so the output is stable between
     * runs.
     */
    private List<String> missingFiles(Path runPath) {
        List<String> missing = new ArrayList<>();
        for (String artifact : REQUIRED_ARTIFACTS) {
            Path path = runPath.resolve(artifact);
            if (!Files.isRegularFile(path)) {
                missing.add(path.toString());
            }
        }
        return List.copyOf(missing);
    }

    private List<String> inconsistentFields(Path runPath, String expectedStrategyId, String expectedLaboratoryRunId) {
        List<String> inconsistent = new ArrayList<>();
        for (String artifact : List.of(
                "pipeline-result.json",
                "evidence.json",
                "research-report.json",
                "paper-readiness.json",
                "sandbox-execution.json"
        )) {
            Path path = runPath.resolve(artifact);
            // Absent files are skipped here because missingFiles already reports them. An
            // unreadable file adds an "artifact:unreadable=..." entry and does not stop the loop.
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try {
                JsonNode root = objectMapper.readTree(path.toFile());
                collectMismatches(root, artifact, "strategyId", expectedStrategyId, inconsistent);
                collectMismatches(root, artifact, "laboratoryRunId", expectedLaboratoryRunId, inconsistent);
            } catch (IOException exception) {
                inconsistent.add(artifact + ":unreadable=" + exception.getMessage());
            }
        }
        return List.copyOf(inconsistent);
    }

    /**
     * Depth-first walk that compares the named field on every object at any depth. For example,
     * with expected s1, evidence.json {"strategyId":"s1","items":[{"strategyId":"s2"}]} yields one
     * entry: "evidence.json:strategyId=s2 expected=s1". Values are compared as text, so the number
     * 7 matches an expected "7". Blank or non-scalar values are ignored.
     */
    private void collectMismatches(
            JsonNode node,
            String artifact,
            String fieldName,
            String expected,
            List<String> inconsistent
    ) {
        if (node == null || expected == null || expected.isBlank()) {
            return;
        }
        if (node.isObject()) {
            JsonNode value = node.get(fieldName);
            if (value != null && value.isValueNode()) {
                String actual = value.asText("");
                if (!actual.isBlank() && !expected.equals(actual)) {
                    inconsistent.add(artifact + ":" + fieldName + "=" + actual + " expected=" + expected);
                }
            }
            // Every child is visited, including the value just checked. Scalar nodes are neither
            // objects nor arrays, so the recursion stops there.
            node.fields().forEachRemaining(entry -> collectMismatches(
                    entry.getValue(),
                    artifact,
                    fieldName,
                    expected,
                    inconsistent
            ));
            return;
        }
        if (node.isArray()) {
            node.forEach(child -> collectMismatches(child, artifact, fieldName, expected, inconsistent));
        }
    }

    /**
     * Requires sandbox to be JSON true and live, orderSent and exchangeAdapterInvoked to be JSON
     * false.
     */
    private List<String> safetyViolations(JsonNode pipelineResult) {
        List<String> violations = new ArrayList<>();
        requireBoolean(pipelineResult, "sandbox", true, violations);
        requireBoolean(pipelineResult, "live", false, violations);
        requireBoolean(pipelineResult, "orderSent", false, violations);
        requireBoolean(pipelineResult, "exchangeAdapterInvoked", false, violations);
        return List.copyOf(violations);
    }

    private void requireBoolean(JsonNode root, String field, boolean expected, List<String> violations) {
        JsonNode value = root.path(field);
        // Only a real JSON boolean passes. A missing field gives "live= expected=false", and the
        // string "false" gives "live=false expected=false".
        if (!value.isBoolean() || value.asBoolean() != expected) {
            violations.add(field + "=" + text(root, field) + " expected=" + expected);
        }
    }

    /**
     * Inconsistencies and safety violations outrank missing files. A run lacking summary.txt with
     * live=true is INVALID, not INCOMPLETE.
     */
    private OperationalPipelineValidationStatus status(
            List<String> missingFiles,
            List<String> inconsistentFields,
            List<String> safetyViolations
    ) {
        if (!safetyViolations.isEmpty() || !inconsistentFields.isEmpty()) {
            return OperationalPipelineValidationStatus.INVALID;
        }
        if (!missingFiles.isEmpty()) {
            return OperationalPipelineValidationStatus.INCOMPLETE;
        }
        return OperationalPipelineValidationStatus.VALID;
    }

    /**
     * stderr is always empty here, even for read errors; the exit code follows the verdict alone.
     */
    private OperationalPipelineValidationResult result(
            String runId,
            OperationalPipelineValidationStatus status,
            List<String> missingFiles,
            List<String> inconsistentFields,
            List<String> safetyViolations
    ) {
        String stdout = render(runId, status, missingFiles, inconsistentFields, safetyViolations);
        int exitCode = status == OperationalPipelineValidationStatus.VALID ? EXIT_SUCCESS : EXIT_FAILURE;
        return new OperationalPipelineValidationResult(
                exitCode,
                stdout,
                "",
                runId,
                status,
                missingFiles,
                inconsistentFields,
                safetyViolations
        );
    }

    private String render(
            String runId,
            OperationalPipelineValidationStatus status,
            List<String> missingFiles,
            List<String> inconsistentFields,
            List<String> safetyViolations
    ) {
        String line = System.lineSeparator();
        StringBuilder output = new StringBuilder();
        output.append("Operational Pipeline Validation").append(line);
        output.append(line);
        // Blank run ids and empty lists print as "-", so every key always has a value; list
        // entries are joined with commas.
        output.append("runId=").append(dash(runId)).append(line);
        output.append("validationStatus=").append(status.name()).append(line);
        output.append("missingFiles=").append(listText(missingFiles)).append(line);
        output.append("inconsistentFields=").append(listText(inconsistentFields)).append(line);
        output.append("safetyViolations=").append(listText(safetyViolations)).append(line);
        output.append("recommendation=").append(recommendation(status)).append(line);
        return output.toString();
    }

    private String recommendation(OperationalPipelineValidationStatus status) {
        // The switch has no default, so a new enum constant stops compilation until it gets a
        // recommendation.
        return switch (status) {
            case VALID -> "Artifacts are consistent. Continue with inspect or the next workflow step.";
            case MISSING -> "Run artifacts are missing. Choose another runId or execute stb pipeline run.";
            case INCOMPLETE -> "Restore missing artifacts or rerun the operational pipeline before using this run.";
            case INVALID -> "Do not use this run for operator decisions until inconsistencies are resolved.";
        };
    }

    private String listText(List<String> values) {
        return values == null || values.isEmpty() ? "-" : String.join(",", values);
    }

    private String dash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * Help is accepted as "--help" alone or as the sole option after "pipeline validate". For
     * example, "pipeline validate --latest --help" fails with "Unknown option: --help".
     */
    private ParseResult parse(String[] args) {
        if (args.length == 0) {
            return ParseResult.invalidResult("Missing command: " + COMMAND);
        }
        if (args.length == 1 && "--help".equals(args[0])) {
            return ParseResult.helpResult();
        }
        if (args.length < 2 || !"pipeline".equals(args[0]) || !"validate".equals(args[1])) {
            return ParseResult.invalidResult("Expected command: " + COMMAND);
        }
        if (args.length == 3 && "--help".equals(args[2])) {
            return ParseResult.helpResult();
        }

        boolean latest = false;
        String runId = "";
        int index = 2;
        // Options may appear in any order. Repeating --latest is harmless, and with repeated --run
        // the last value wins.
        while (index < args.length) {
            String token = args[index];
            if ("--latest".equals(token)) {
                latest = true;
                index++;
                continue;
            }
            // "--run=abc" gives abc after trimming, while "--run=" or "--run=  " is rejected as a
            // missing value.
            if (token.startsWith("--run=")) {
                runId = token.substring("--run=".length()).trim();
                if (runId.isBlank()) {
                    return ParseResult.invalidResult("Missing value for option: --run");
                }
                index++;
                continue;
            }
            if ("--run".equals(token)) {
                // A following token that starts with "--" is not taken as a value, so "--run
                // --latest" is an error rather than a run named --latest.
                if (index + 1 >= args.length || args[index + 1].startsWith("--")) {
                    return ParseResult.invalidResult("Missing value for option: --run");
                }
                runId = args[index + 1].trim();
                index += 2;
                continue;
            }
            return ParseResult.invalidResult("Unknown option: " + token);
        }

        // Exactly one target is required: either --latest or a non-blank run id.
        if (latest && !runId.isBlank()) {
            return ParseResult.invalidResult("Use either --latest or --run <run-id>, not both.");
        }
        if (!latest && runId.isBlank()) {
            return ParseResult.invalidResult("Missing required option: --latest or --run <run-id>");
        }
        return ParseResult.validResult(new ValidationTarget(latest, runId));
    }

    private String usage() {
        return String.join(System.lineSeparator(),
                "Usage:",
                "  stb pipeline validate --latest",
                "  stb pipeline validate --run <run-id>",
                "",
                "Validate reads persisted artifacts only.",
                "It does not re-run the pipeline or modify artifacts."
        ) + System.lineSeparator();
    }

    private String text(JsonNode root, String field) {
        return text(root, field, "");
    }

    /**
     * Same conversion as the single-argument form, but missing or null yields the fallback, with a
     * null fallback treated as empty.
     */
    private String text(JsonNode root, String field, String fallback) {
        JsonNode value = root.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return fallback == null ? "" : fallback;
        }
        return value.isTextual() ? value.asText() : value.toString();
    }

    /**
     * For --latest the run id is empty; otherwise it is trimmed and never null.
     */
    private record ValidationTarget(boolean latest, String runId) {
        private ValidationTarget {
            runId = runId == null ? "" : runId.trim();
        }
    }

    /**
     * The target is null for help and invalid results, and validate reads it only after both of
     * those cases have returned.
     */
    private record ParseResult(boolean valid, boolean help, ValidationTarget target, String message) {
        static ParseResult validResult(ValidationTarget target) {
            return new ParseResult(true, false, target, "");
        }

        static ParseResult invalidResult(String message) {
            return new ParseResult(false, false, null, message);
        }

        static ParseResult helpResult() {
            return new ParseResult(true, true, null, "");
        }
    }
}
