/*
 * Probes a running platform access API over HTTP with eight fixed requests and reports PASS,
 * PARTIAL or FAILED. run calls validateResource for six successful reads and validatePublicError
 * for two error cases. Each request goes through send and parse, collects violations with require
 * and requireNoLeak, and becomes an ExternalResourceCheck through check, or through failed if it
 * throws. status then folds the per-check results into the outcome.
 */
package com.quameno.smarttrade.external.probe;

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

public final class LocalPlatformClientProbe {

  private static final String ACCESS_VERSION = "platform-access.v1";
  private static final String OPERATOR_REPORT_PATH = "/platform/v1/operator-report";
  private static final String EVIDENCE_HEALTH_PATH = "/platform/v1/evidence-health";
  private static final String DATASET_INVENTORY_PATH = "/platform/v1/dataset-inventory";

  private final URI baseUri;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;
  private final Clock clock;

  /**
   * Defaults are a new HttpClient, a mapper with modules found on the class path, and the UTC
   * system clock, which only stamps the result time.
   */
  public LocalPlatformClientProbe(URI baseUri) {
    this(baseUri, HttpClient.newHttpClient(), new ObjectMapper().findAndRegisterModules(), Clock.systemUTC());
  }

  /**
   * Package-private so callers in this package can inject client, mapper and clock; the mapper is
   * copied, so later changes to the caller's instance have no effect.
   */
  LocalPlatformClientProbe(URI baseUri, HttpClient httpClient, ObjectMapper objectMapper, Clock clock) {
    this.baseUri = normalizeBaseUri(baseUri);
    this.httpClient = Objects.requireNonNull(httpClient, "httpClient must not be null");
    this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper must not be null").copy();
    this.clock = Objects.requireNonNull(clock, "clock must not be null");
  }

  public ExternalProbeResult run() {
    List<ExternalResourceCheck> checks = new ArrayList<>();
    checks.add(validateResource("operator-report", "operator-report.v1", OPERATOR_REPORT_PATH));
    checks.add(validateResource("evidence-health", "evidence-health.v1", EVIDENCE_HEALTH_PATH));
    checks.add(validateResource("dataset-inventory", "dataset-inventory.v1", DATASET_INVENTORY_PATH));
    // Query variants reuse the same resourceId, so their results differ from the plain ones only
    // in url.
    checks.add(validateResource("operator-report", "operator-report.v1", OPERATOR_REPORT_PATH + "?sourceType=STRATEGY_DERIVED"));
    checks.add(validateResource("evidence-health", "evidence-health.v1", EVIDENCE_HEALTH_PATH + "?sourceType=STRATEGY_DERIVED"));
    checks.add(validateResource("dataset-inventory", "dataset-inventory.v1", DATASET_INVENTORY_PATH + "?ownerLayer=PAPER"));
    checks.add(validatePublicError("operator-report", "GET", OPERATOR_REPORT_PATH + "?sourceType=INVALID", 400, "INVALID_QUERY"));
    checks.add(validatePublicError("evidence-health", "POST", EVIDENCE_HEALTH_PATH, 405, "READ_ONLY_VIOLATION"));
    return new ExternalProbeResult(status(checks), Instant.now(clock), baseUri.toString(), checks);
  }

  /**
   * All rules run even after one fails, so the message lists every problem. asText() on an absent
   * field gives "", so a missing resourceId is reported as invalid without throwing. A body that
   * is not JSON throws and yields a failed check with HTTP status 0.
   */
  private ExternalResourceCheck validateResource(String resourceId, String resourceVersion, String path) {
    // resolve runs before the try, so a URI error propagates out of run instead of becoming a
    // failed check.
    URI uri = resolve(path);
    try {
      HttpResponse<String> response = send("GET", uri);
      JsonNode body = parse(response.body());
      List<String> errors = errors(body);
      List<String> failures = new ArrayList<>();
      require(response.statusCode() == 200, failures, "expected HTTP 200");
      require(ACCESS_VERSION.equals(body.path("accessVersion").asText()), failures, "invalid accessVersion");
      require(resourceId.equals(body.path("resourceId").asText()), failures, "invalid resourceId");
      require(resourceVersion.equals(body.path("resourceVersion").asText()), failures, "invalid resourceVersion");
      // hasNonNull accepts any present non-null value, including a number or an empty string.
      require(body.hasNonNull("status"), failures, "missing public status");
      require(body.has("errors") && body.path("errors").isArray(), failures, "missing errors array");
      requireNoLeak(response.body(), failures);
      return check(resourceId, uri, response.statusCode(), body, errors, failures);
    } catch (Exception exception) {
      return failed(resourceId, uri, "request failed: " + exception.getClass().getSimpleName());
    }
  }

  /**
   * If the errors field is missing or not an array, errors returns an empty list, so the problem
   * shows up as the missing-code failure.
   */
  private ExternalResourceCheck validatePublicError(
      String resourceId,
      String method,
      String path,
      int expectedHttpStatus,
      String expectedError) {
    URI uri = resolve(path);
    try {
      HttpResponse<String> response = send(method, uri);
      JsonNode body = parse(response.body());
      List<String> errors = errors(body);
      List<String> failures = new ArrayList<>();
      require(response.statusCode() == expectedHttpStatus, failures, "unexpected HTTP status");
      require(ACCESS_VERSION.equals(body.path("accessVersion").asText()), failures, "invalid accessVersion");
      require(resourceId.equals(body.path("resourceId").asText()), failures, "invalid resourceId");
      require(body.hasNonNull("status"), failures, "missing public status");
      require(errors.contains(expectedError), failures, "missing expected public error");
      requireNoLeak(response.body(), failures);
      return check(resourceId, uri, response.statusCode(), body, errors, failures);
    } catch (Exception exception) {
      return failed(resourceId, uri, "request failed: " + exception.getClass().getSimpleName());
    }
  }

  /**
   * Non-GET methods go out with an empty body. The call blocks until the full body is read, and
   * I/O errors or interruption reach the caller's catch.
   */
  private HttpResponse<String> send(String method, URI uri) throws IOException, InterruptedException {
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
    HttpRequest request = "GET".equals(method)
        ? builder.GET().build()
        : builder.method(method, HttpRequest.BodyPublishers.noBody()).build();
    return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * A null body is parsed as an empty string; malformed JSON throws and the caller records a
   * failed check.
   */
  private JsonNode parse(String body) throws IOException {
    return objectMapper.readTree(body == null ? "" : body);
  }

  /**
   * The message is "ok" when there are no failures, otherwise the failures joined with semicolons,
   * e.g. "expected HTTP 200; invalid resourceId". Missing status or version fields are stored as
   * "".
   */
  private ExternalResourceCheck check(
      String resourceId,
      URI uri,
      int statusCode,
      JsonNode body,
      List<String> errors,
      List<String> failures) {
    boolean passed = failures.isEmpty();
    return new ExternalResourceCheck(
        resourceId,
        uri.toString(),
        statusCode,
        body.path("status").asText(""),
        body.path("accessVersion").asText(""),
        body.path("resourceVersion").asText(""),
        errors,
        passed,
        passed ? "ok" : String.join("; ", failures)
    );
  }

  /**
   * Used when the request or parsing threw, so HTTP status 0 and empty fields mark that no
   * response was recorded.
   */
  private ExternalResourceCheck failed(String resourceId, URI uri, String message) {
    return new ExternalResourceCheck(resourceId, uri.toString(), 0, "", "", "", List.of(), false, message);
  }

  // Collects the non-blank "code" values of the errors array.
  private List<String> errors(JsonNode body) {
    JsonNode errors = body.path("errors");
    if (!errors.isArray()) {
      return List.of();
    }
    List<String> values = new ArrayList<>();
    // Entries without a code give "" and are filtered out, so [{"code":"X"},{}] yields [X].
    errors.forEach(error -> values.add(error.path("code").asText("")));
    return values.stream().filter(value -> !value.isBlank()).toList();
  }

  private void require(boolean condition, List<String> failures, String message) {
    if (!condition) {
      failures.add(message);
    }
  }

  /**
   * Case-sensitive substring search over the raw body, with one failure added for each matching
   * term.
   */
  private void requireNoLeak(String body, List<String> failures) {
    String value = body == null ? "" : body;
    List<String> forbidden = List.of(
        "com.quameno",
        "Exception",
        "StackTrace",
        "/home/",
        "/private/",
        "java.lang",
        "ObjectMapper",
        "must-not-leak",
        "LocalEvidenceSummaryReader",
        "PlatformAccessApplicationService"
    );
    for (String term : forbidden) {
      if (value.contains(term)) {
        failures.add("response leaked forbidden term: " + term);
      }
    }
  }

  // PASS when every check passed, FAILED when none did, PARTIAL otherwise.
  private ExternalProbeStatus status(List<ExternalResourceCheck> checks) {
    // An empty list would give PASS, because the size test comes first, but run always supplies
    // eight checks.
    long passed = checks.stream().filter(ExternalResourceCheck::passed).count();
    if (passed == checks.size()) {
      return ExternalProbeStatus.PASS;
    }
    if (passed == 0) {
      return ExternalProbeStatus.FAILED;
    }
    return ExternalProbeStatus.PARTIAL;
  }

  // Escapes angle brackets and drops the leading slash so the path resolves below the base URI.
  private URI resolve(String path) {
    String encoded = path
        .replace("<", URLEncoder.encode("<", StandardCharsets.UTF_8))
        .replace(">", URLEncoder.encode(">", StandardCharsets.UTF_8));
    return baseUri.resolve(encoded.startsWith("/") ? encoded.substring(1) : encoded);
  }

  /**
   * The trailing slash keeps relative paths below the full base path; a base ending in /api would
   * otherwise lose its api segment.
   */
  private static URI normalizeBaseUri(URI baseUri) {
    URI value = Objects.requireNonNull(baseUri, "baseUri must not be null");
    String text = value.toString();
    if (!text.endsWith("/")) {
      text = text + "/";
    }
    return URI.create(text);
  }
}
