/*
 * Runs a fixed contract check against a running platform access HTTP API and folds the nine
 * results into one PlatformContractVerificationResult. run calls verifyResource for three
 * resources, with and without query filters, and verifyPublicError for three error cases. Each
 * request goes through send and parse, collects violations with require, requireText and
 * requireNoInternalLeak, and becomes a record through check, or through failed if anything throws.
 * A failing check never stops the run, and the instance holds only final configuration, so run can
 * be repeated.
 */
package com.quameno.smarttrade.external.contract;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class PlatformContractVerificationSuite {

  /**
   * Expected accessVersion for every response, success and error alike.
   */
  private static final String ACCESS_VERSION = "platform-access.v1";

  /**
   * Each spec ties a resourceId to the resourceVersion the body must report and the path it is
   * served on.
   */
  private static final ResourceSpec OPERATOR_REPORT = new ResourceSpec(
      "operator-report",
      "operator-report.v1",
      "/platform/v1/operator-report"
  );

  private static final ResourceSpec EVIDENCE_HEALTH = new ResourceSpec(
      "evidence-health",
      "evidence-health.v1",
      "/platform/v1/evidence-health"
  );

  private static final ResourceSpec DATASET_INVENTORY = new ResourceSpec(
      "dataset-inventory",
      "dataset-inventory.v1",
      "/platform/v1/dataset-inventory"
  );

  private final URI baseUri;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final Clock clock;

  public PlatformContractVerificationSuite(URI baseUri) {
    this(
        baseUri,
        HttpClient.newHttpClient(),
        new ObjectMapper().findAndRegisterModules(),
        Clock.systemUTC()
    );
  }

  /**
   * Package-private so callers in this package can supply their own client, mapper and clock; the
   * clock only stamps the result. The mapper is copied, so later changes to the caller's instance
   * do not reach this suite.
   */
  PlatformContractVerificationSuite(URI baseUri, HttpClient httpClient, ObjectMapper objectMapper, Clock clock) {
    this.baseUri = normalizeBaseUri(baseUri);
    this.httpClient = Objects.requireNonNull(httpClient, "httpClient must not be null");
    this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
    this.clock = Objects.requireNonNull(clock, "clock must not be null");
  }

  public PlatformContractVerificationResult run() {
    List<PlatformContractResourceCheck> checks = new ArrayList<>();

    checks.add(verifyResource("operator-report-envelope", OPERATOR_REPORT, OPERATOR_REPORT.path()));
    checks.add(verifyResource("evidence-health-envelope", EVIDENCE_HEALTH, EVIDENCE_HEALTH.path()));
    checks.add(verifyResource("dataset-inventory-envelope", DATASET_INVENTORY, DATASET_INVENTORY.path()));

    checks.add(verifyResource(
        "operator-report-query",
        OPERATOR_REPORT,
        OPERATOR_REPORT.path() + "?sourceType=STRATEGY_DERIVED&strategyId=sell-5m-vwap-guard"
    ));
    checks.add(verifyResource(
        "evidence-health-query",
        EVIDENCE_HEALTH,
        EVIDENCE_HEALTH.path() + "?sourceType=STRATEGY_DERIVED&strategyId=sell-5m-vwap-guard"
    ));
    checks.add(verifyResource(
        "dataset-inventory-query",
        DATASET_INVENTORY,
        DATASET_INVENTORY.path() + "?ownerLayer=PAPER&datasetRole=CANONICAL"
    ));

    // Error cases must return the given HTTP status, status FAILED and the named code; the unknown
    // path is expected to answer as resourceId platform-access.
    checks.add(verifyPublicError(
        "invalid-query",
        "GET",
        OPERATOR_REPORT.path() + "?sourceType=INVALID",
        "operator-report",
        400,
        "INVALID_QUERY"
    ));
    checks.add(verifyPublicError(
        "read-only-post",
        "POST",
        EVIDENCE_HEALTH.path(),
        "evidence-health",
        405,
        "READ_ONLY_VIOLATION"
    ));
    checks.add(verifyPublicError(
        "not-found",
        "GET",
        "/platform/v1/does-not-exist",
        "platform-access",
        404,
        "NOT_FOUND"
    ));

    // One failed check is enough to make the whole run FAIL.
    PlatformContractVerificationStatus status = checks.stream().allMatch(PlatformContractResourceCheck::passed)
        ? PlatformContractVerificationStatus.PASS
        : PlatformContractVerificationStatus.FAIL;
    return new PlatformContractVerificationResult(status, Instant.now(clock), baseUri.toString(), checks);
  }

  /**
   * All rules run even after one fails, so the failure list names every problem at once. The
   * status must be non-blank text and match SUCCESS, EMPTY or FAILED in full, because
   * String.matches anchors the pattern: EMPTY_RESULT is rejected. A non-200 response is still
   * parsed and checked, while a body that is not JSON throws and becomes a failed check with HTTP
   * status 0.
   */
  private PlatformContractResourceCheck verifyResource(String checkName, ResourceSpec spec, String path) {
    // resolve runs before the try, so a URI error here propagates out of run instead of becoming a
    // failed check.
    URI uri = resolve(path);
    try {
      HttpResponse<String> response = send("GET", uri);
      JsonNode body = parse(response.body());
      List<String> failures = new ArrayList<>();
      require(response.statusCode() == 200, failures, "expected HTTP 200");
      requireText(body, "accessVersion", ACCESS_VERSION, failures);
      requireText(body, "resourceId", spec.resourceId(), failures);
      requireText(body, "resourceVersion", spec.resourceVersion(), failures);
      requireText(body, "status", null, failures);
      require(body.has("errors") && body.path("errors").isArray(), failures, "errors must be an array");
      require(body.has("sourceReferences") && body.path("sourceReferences").isArray(), failures, "sourceReferences must be an array");
      require(body.path("status").asText("").matches("SUCCESS|EMPTY|FAILED"), failures, "status must be stable public status");
      requireNoInternalLeak(response.body(), failures);
      return check(checkName, spec.resourceId(), "GET", uri, response.statusCode(), body, failures);
    } catch (Exception exception) {
      return failed(checkName, spec.resourceId(), "GET", uri, exception);
    }
  }

  /**
   * Unlike verifyResource, this does not check resourceVersion or sourceReferences, and the status
   * must equal FAILED exactly.
   */
  private PlatformContractResourceCheck verifyPublicError(
      String checkName,
      String method,
      String path,
      String resourceId,
      int expectedStatus,
      String expectedError) {
    URI uri = resolve(path);
    try {
      HttpResponse<String> response = send(method, uri);
      JsonNode body = parse(response.body());
      List<String> failures = new ArrayList<>();
      List<String> errors = errors(body);
      require(response.statusCode() == expectedStatus, failures, "unexpected HTTP status");
      requireText(body, "accessVersion", ACCESS_VERSION, failures);
      requireText(body, "resourceId", resourceId, failures);
      requireText(body, "status", "FAILED", failures);
      require(body.has("errors") && body.path("errors").isArray(), failures, "errors must be an array");
      require(errors.contains(expectedError), failures, "missing expected public error: " + expectedError);
      requireNoInternalLeak(response.body(), failures);
      return check(checkName, resourceId, method, uri, response.statusCode(), body, failures);
    } catch (Exception exception) {
      return failed(checkName, resourceId, method, uri, exception);
    }
  }

  /**
   * Non-GET methods are sent with an empty body, which is how the POST case reaches the read-only
   * resource. The call blocks until the whole body is read as a string; I/O errors and
   * interruption reach the caller's catch.
   */
  private HttpResponse<String> send(String method, URI uri) throws IOException, InterruptedException {
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
    HttpRequest request = "GET".equals(method)
        ? builder.GET().build()
        : builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
    return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A null body is replaced with an empty string before parsing; malformed JSON throws and the
   * caller records a failed check.
   */
  private JsonNode parse(String body) throws IOException {
    return objectMapper.readTree(body == null ? "" : body);
  }

  private PlatformContractResourceCheck check(
      String checkName,
      String resourceId,
      String method,
      URI uri,
      int statusCode,
      JsonNode body,
      List<String> failures) {
    return new PlatformContractResourceCheck(
        checkName,
        resourceId,
        method,
        uri.toString(),
        statusCode,
        body.path("status").asText(""),
        body.path("accessVersion").asText(""),
        body.path("resourceVersion").asText(""),
        errors(body),
        failures.isEmpty(),
        failures
    );
  }

  /**
   * Record for a request that threw: HTTP status 0 and no response fields. Only the exception's
   * simple class name is kept, for example "request failed: ConnectException", so no exception
   * message text enters the result.
   */
  private PlatformContractResourceCheck failed(
      String checkName,
      String resourceId,
      String method,
      URI uri,
      Exception exception) {
    return new PlatformContractResourceCheck(
        checkName,
        resourceId,
        method,
        uri.toString(),
        0,
        "",
        "",
        "",
        List.of(),
        false,
        List.of("request failed: " + exception.getClass().getSimpleName())
    );
  }

  // Requires a non-blank text field; when expected is given, the value must also match it.
  private void requireText(JsonNode body, String field, String expected, List<String> failures) {
    // Both rules can fire for one field: a missing accessVersion fails the text test, and its ""
    // then differs from the expected value, which adds a second message.
    JsonNode value = body.path(field);
    require(value.isTextual() && !value.asText().isBlank(), failures, field + " must be non-empty text");
    if (expected != null) {
      require(expected.equals(value.asText("")), failures, field + " changed");
    }
  }

  // Collects the non-blank "code" values of the errors array.
  private List<String> errors(JsonNode body) {
    JsonNode errors = body.path("errors");
    if (!errors.isArray()) {
      return List.of();
    }
    List<String> values = new ArrayList<>();
    // Entries that are not objects or have no code give "" and are dropped by the filter, so
    // [{"code":"INVALID_QUERY"},{"message":"x"}] yields [INVALID_QUERY].
    errors.forEach(error -> values.add(error.path("code").asText("")));
    return values.stream().filter(value -> !value.isBlank()).toList();
  }

  private void require(boolean condition, List<String> failures, String message) {
    if (!condition) {
      failures.add(message);
    }
  }

  /**
   * This is a plain, case-sensitive substring search over the raw body, and overlapping terms each
   * add a failure. A body naming LocalEvidenceSummaryReader also contains EvidenceSummaryReader,
   * and a field called dataStore contains Store.
   */
  private void requireNoInternalLeak(String body, List<String> failures) {
    String value = body == null ? "" : body;
    List<String> forbidden = List.of(
        "com.quameno",
        "Exception",
        "StackTrace",
        "java.lang",
        "ObjectMapper",
        "PlatformAccessApplicationService",
        "LocalEvidenceSummaryReader",
        "EvidenceSummaryReader",
        "DatasetManifestReader",
        "PaperArtifactReader",
        "Store",
        "Analyzer",
        "RuntimeAdapter",
        "PaperRuntime",
        "StrategyDecision",
        "TradeSignal",
        "Executor",
        "Exchange",
        "exchangeOrderId",
        "/home/",
        "/tmp/",
        "/private/",
        "must-not-leak"
    );
    for (String term : forbidden) {
      if (value.contains(term)) {
        failures.add("response leaked forbidden term: " + term);
      }
    }
  }

  // Escapes angle brackets and drops the leading slash so the path resolves below the base URI.
  private URI resolve(String path) {
    String encoded = path
        .replace("<", URLEncoder.encode("<", StandardCharsets.UTF_8))
        .replace(">", URLEncoder.encode(">", StandardCharsets.UTF_8));
    return baseUri.resolve(encoded.startsWith("/") ? encoded.substring(1) : encoded);
  }

  /**
   * Appends a trailing slash so relative paths resolve below the whole base path; without it a
   * base ending in /api would lose its api segment during resolve.
   */
  private static URI normalizeBaseUri(URI baseUri) {
    URI value = Objects.requireNonNull(baseUri, "baseUri must not be null");
    String text = value.toString();
    if (!text.endsWith("/")) {
      text = text + "/";
    }
    return URI.create(text);
  }

  private record ResourceSpec(String resourceId, String resourceVersion, String path) {
  }
}
