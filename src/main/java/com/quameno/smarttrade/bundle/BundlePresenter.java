/*
 * Renders stb-bundle output as text: the help and version banners, a key=value status listing of
 * BundleEnvironment's fixed identifiers, and the doctor report. It only builds strings, and
 * BundleMain decides where they are written.
 */
package com.quameno.smarttrade.bundle;

import java.util.List;

public final class BundlePresenter {

    /**
     * The default base URL is taken from the parser, so the help text shows the default that
     * parsing actually uses.
     */
    public String help() {
        return """
                stb-bundle v1
                bundle-contract.v1

                Usage:
                  stb-bundle --help
                  stb-bundle --version
                  stb-bundle status
                  stb-bundle doctor [--base-url=<url>]

                Options:
                  --base-url=<url>  Default: %s
                  --help
                  --version
                """.formatted(BundleCommandParser.DEFAULT_BASE_URL);
    }

    public String version() {
        // Lines end in "\n" here, whereas the doctor report uses System.lineSeparator().
        return "stb-bundle v1\n"
                + BundleEnvironment.BUNDLE_CONTRACT_VERSION + "\n";
    }

    public String status() {
        return """
                bundleId=%s
                bundleName=%s
                bundleVersion=%s
                bundleContractVersion=%s
                platformAccessVersion=%s
                cliVersion=%s
                packagingVersion=%s
                compatibility=DECLARED_COMPATIBLE
                """.formatted(
                BundleEnvironment.BUNDLE_ID,
                BundleEnvironment.BUNDLE_NAME,
                BundleEnvironment.BUNDLE_VERSION,
                BundleEnvironment.BUNDLE_CONTRACT_VERSION,
                BundleEnvironment.PLATFORM_ACCESS_VERSION,
                BundleEnvironment.CLI_VERSION,
                BundleEnvironment.PACKAGING_VERSION
        );
    }

    /**
     * The header line gives the overall verdict, followed by one "name=PASS|FAILED message" line
     * per check in the given order. An empty list yields PASS because allMatch on an empty stream
     * is true.
     */
    public String doctor(List<BundleCheck> checks) {
        StringBuilder builder = new StringBuilder();
        builder.append("bundleDoctor.status=").append(allPassed(checks) ? "PASS" : "FAILED").append(System.lineSeparator());
        for (BundleCheck check : checks) {
            builder.append(check.name())
                    .append("=")
                    .append(check.passed() ? "PASS" : "FAILED")
                    .append(" ")
                    .append(check.message())
                    .append(System.lineSeparator());
        }
        return builder.toString();
    }

    /**
     * Uses the same rule as BundleMain's exit-code choice, so the header and the exit code agree.
     */
    private boolean allPassed(List<BundleCheck> checks) {
        return checks.stream().allMatch(BundleCheck::passed);
    }
}
