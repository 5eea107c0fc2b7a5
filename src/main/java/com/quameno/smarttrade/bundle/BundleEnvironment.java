/*
 * Runs the doctor checks and returns them in a fixed order. It checks the Java runtime version and
 * whether the reference CLI class is on the classpath. It also probes the platform-access HTTP
 * endpoint and checks that the working and temp directories are readable. The remaining checks
 * declare fixed identifiers and always pass. Problems found by a probe are reported as failed
 * checks and are not thrown.
 */
package com.quameno.smarttrade.bundle;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BundleEnvironment {

    /**
     * Fixed identifiers that the status and doctor output report.
     */
    public static final String BUNDLE_ID = "stb-local-bundle";
    public static final String BUNDLE_NAME = "Smart Trade Boot Local Product Bundle";
    public static final String BUNDLE_VERSION = "1.0.0-mvp";
    public static final String BUNDLE_CONTRACT_VERSION = "bundle-contract.v1";
    public static final String PLATFORM_ACCESS_VERSION = "platform-access.v1";
    public static final String CLI_VERSION = "stb-cli v1";
    public static final String PACKAGING_VERSION = "packaging.v1";

    /**
     * Compared with Runtime.version().feature(); for example, a runtime of 21 passes and one of 11
     * fails.
     */
    private static final int MINIMUM_JAVA_VERSION = 17;
    private static final String CLI_MAIN_CLASS = "com.quameno.smarttrade.external.cli.CliMain";

    private final HttpClient httpClient;
    private final Duration timeout;

    /**
     * Both the connect timeout and the request timeout are one second, so doctor does not wait
     * long for an unreachable platform.
     */
    public BundleEnvironment() {
        this(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(1)).build(), Duration.ofSeconds(1));
    }

    /**
     * Lets another client or timeout be injected; neither may be null.
     */
    BundleEnvironment(HttpClient httpClient, Duration timeout) {
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient must not be null");
        this.timeout = Objects.requireNonNull(timeout, "timeout must not be null");
    }

    /**
     * The list order is the order printed, and List.copyOf makes the returned list unmodifiable.
     */
    public List<BundleCheck> doctor(URI baseUrl) {
        List<BundleCheck> checks = new ArrayList<>();
        checks.add(javaAvailable());
        checks.add(new BundleCheck("bundle.present", true, BUNDLE_ID));
        checks.add(cliPresent());
        checks.add(platformAccessAvailable(baseUrl));
        // If the property is unset, the path falls back to ".", the current directory.
        checks.add(directoryAvailable("directory.working", Path.of(System.getProperty("user.dir", "."))));
        checks.add(directoryAvailable("directory.tmp", Path.of(System.getProperty("java.io.tmpdir", "."))));
        checks.add(new BundleCheck("bundle.version", true, BUNDLE_VERSION));
        checks.add(new BundleCheck("cli.version", true, CLI_VERSION));
        checks.add(new BundleCheck("compatibility.declared", true, PLATFORM_ACCESS_VERSION + " + " + CLI_VERSION));
        return List.copyOf(checks);
    }

    private BundleCheck javaAvailable() {
        int feature = Runtime.version().feature();
        boolean passed = feature >= MINIMUM_JAVA_VERSION;
        return new BundleCheck("java.available", passed, "detected=" + feature + " minimum=" + MINIMUM_JAVA_VERSION);
    }

    private BundleCheck cliPresent() {
        try {
            // Passing false loads the class without running its static initializers; only its
            // presence matters here.
            Class.forName(CLI_MAIN_CLASS, false, BundleEnvironment.class.getClassLoader());
            return new BundleCheck("cli.present", true, CLI_VERSION);
        } catch (ClassNotFoundException exception) {
            return new BundleCheck("cli.present", false, "Reference CLI entrypoint not found");
        }
    }

    private BundleCheck platformAccessAvailable(URI baseUrl) {
        URI uri = platformAccessHealthUrl(baseUrl);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .GET()
                .build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status below 500, including 404, counts as reachable, so this tests that a
            // server answers rather than that the inventory exists.
            boolean passed = response.statusCode() >= 200 && response.statusCode() < 500;
            return new BundleCheck("platform-access.available", passed, "httpStatus=" + response.statusCode());
        } catch (IOException exception) {
            return new BundleCheck("platform-access.available", false, "unavailable at " + baseUrl);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            return new BundleCheck("platform-access.available", false, "interrupted while checking " + baseUrl);
        } catch (IllegalArgumentException exception) {
            return new BundleCheck("platform-access.available", false, "invalid base URL: " + baseUrl);
        }
    }

    private URI platformAccessHealthUrl(URI baseUrl) {
        String normalized = baseUrl.toString();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return URI.create(normalized + "/platform/v1/dataset-inventory");
    }

    private BundleCheck directoryAvailable(String name, Path path) {
        // The path must be a directory and readable; the message always shows its absolute,
        // normalized form.
        boolean passed = Files.isDirectory(path) && Files.isReadable(path);
        return new BundleCheck(name, passed, path.toAbsolutePath().normalize().toString());
    }
}
