/*
 * Compares an installed manifest with a candidate manifest and returns the most severe status
 * found, with one reason string per finding and any manual steps. check runs its rules in order:
 * required fields, manifest format on both sides, product id equality, exact support of three
 * target contract fields, and the Java minimum version. Each rule folds its outcome into one
 * running status through merge, so a later, milder finding never lowers an earlier, harsher one.
 * Rules that read a field skip it when it is missing and leave that case to the required-field
 * check.
 */
package com.quameno.smarttrade.product.update;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Conservative, read-only compatibility checker for the two Manifests only.
 */
public final class ProductCompatibilityChecker {

    /**
     * The checker accepts only these exact strings; any other value, including one that differs
     * only in letter case, is unsupported.
     */
    static final String SUPPORTED_MANIFEST_VERSION = "product-manifest.v1";
    static final String SUPPORTED_PLATFORM_ACCESS = "platform-access.v1";
    static final String SUPPORTED_DISTRIBUTION = "distribution-contract.v1";
    static final String SUPPORTED_PACKAGING = "packaging.v1";

    /**
     * Each field must be present and non-blank in both manifests. Set.of has no fixed iteration
     * order, so the order of names in the missing-fields reason may vary between runs.
     */
    private static final Set<String> REQUIRED_FIELDS = Set.of(
            "manifestVersion",
            "productId",
            "productVersion",
            "productCompatibility",
            "distributionCompatibility",
            "platformAccessCompatibility",
            "javaMinimumVersion",
            "packagingVersion",
            "integrity"
    );

    /**
     * Reasons build up in the order the rules run; only the Java rule adds to manualActions.
     */
    public ProductCompatibilityDecision check(ProductManifest current, ProductManifest target) {
        ProductCompatibilityStatus status = ProductCompatibilityStatus.COMPATIBLE;
        List<String> reasons = new ArrayList<>();
        List<String> manualActions = new ArrayList<>();

        // Missing fields raise the status to UNKNOWN, not INCOMPATIBLE. For example, a current
        // manifest without integrity gives "requiredFields.missing=current.integrity".
        MissingFields missingFields = missingRequiredFields(current, target);
        if (!missingFields.fields().isEmpty()) {
            status = merge(status, ProductCompatibilityStatus.UNKNOWN);
            reasons.add("requiredFields.missing=" + String.join(",", missingFields.fields()));
        }

        // Both sides get the format check; the support checks below look at the target alone.
        status = checkManifestVersion("current", current, status, reasons);
        status = checkManifestVersion("target", target, status, reasons);

        Optional<String> currentProductId = current.value("productId");
        Optional<String> targetProductId = target.value("productId");
        // Ids are compared only when both are present, after ProductManifest.value has trimmed
        // them; a mismatch is INCOMPATIBLE.
        if (currentProductId.isPresent()
                && targetProductId.isPresent()
                && !currentProductId.get().equals(targetProductId.get())) {
            status = merge(status, ProductCompatibilityStatus.INCOMPATIBLE);
            reasons.add("productId.different current=" + currentProductId.get() + " target=" + targetProductId.get());
        }

        // A target value that is present but differs from the supported constant is INCOMPATIBLE;
        // a missing value adds nothing here.
        status = checkSupportedExact(
                "target.platformAccessCompatibility",
                target.value("platformAccessCompatibility"),
                SUPPORTED_PLATFORM_ACCESS,
                status,
                reasons
        );
        status = checkSupportedExact(
                "target.distributionCompatibility",
                target.value("distributionCompatibility"),
                SUPPORTED_DISTRIBUTION,
                status,
                reasons
        );
        status = checkSupportedExact(
                "target.packagingVersion",
                target.value("packagingVersion"),
                SUPPORTED_PACKAGING,
                status,
                reasons
        );

        // A higher Java minimum yields REQUIRES_MANUAL_ACTION plus a preparation step. Unparseable
        // versions yield UNKNOWN with a reason but no step.
        JavaComparison javaComparison = compareJavaMinimum(current, target);
        if (javaComparison.status() != ProductCompatibilityStatus.COMPATIBLE) {
            status = merge(status, javaComparison.status());
            reasons.add(javaComparison.reason());
            if (javaComparison.status() == ProductCompatibilityStatus.REQUIRES_MANUAL_ACTION) {
                manualActions.add("Prepare Java runtime " + javaComparison.targetJava() + " or newer before update.");
            }
        }

        // The positive reason is added only when no rule raised the status, so a decision never
        // has an empty reasons list.
        if (status == ProductCompatibilityStatus.COMPATIBLE) {
            reasons.add("manifests.compatible");
        }

        return new ProductCompatibilityDecision(status, reasons, manualActions);
    }

    private ProductCompatibilityStatus checkManifestVersion(String side,
                                                            ProductManifest manifest,
                                                            ProductCompatibilityStatus status,
                                                            List<String> reasons) {
        Optional<String> manifestVersion = manifest.value("manifestVersion");
        if (manifestVersion.isEmpty()) {
            return status;
        }
        // An unsupported format raises the status to UNKNOWN and records which side it came from,
        // e.g. "target.manifestVersion.unsupported=product-manifest.v2".
        if (!SUPPORTED_MANIFEST_VERSION.equals(manifestVersion.get())) {
            reasons.add(side + ".manifestVersion.unsupported=" + manifestVersion.get());
            return merge(status, ProductCompatibilityStatus.UNKNOWN);
        }
        return status;
    }

    private ProductCompatibilityStatus checkSupportedExact(String label,
                                                           Optional<String> value,
                                                           String supported,
                                                           ProductCompatibilityStatus status,
                                                           List<String> reasons) {
        if (value.isEmpty()) {
            return status;
        }
        if (!supported.equals(value.get())) {
            reasons.add(label + ".unsupported=" + value.get());
            return merge(status, ProductCompatibilityStatus.INCOMPATIBLE);
        }
        return status;
    }

    private JavaComparison compareJavaMinimum(ProductManifest current, ProductManifest target) {
        Optional<String> currentJava = current.value("javaMinimumVersion");
        Optional<String> targetJava = target.value("javaMinimumVersion");
        // A value missing on either side counts as compatible here, because the required-field
        // check already reports it.
        if (currentJava.isEmpty() || targetJava.isEmpty()) {
            return JavaComparison.compatible();
        }
        try {
            // Versions must be plain integers such as 17 or 21. A value like "17.0.2" throws
            // NumberFormatException and becomes UNKNOWN. For example, current 17 and target 21
            // give "javaMinimumVersion.increased current=17 target=21".
            int currentVersion = Integer.parseInt(currentJava.get());
            int targetVersion = Integer.parseInt(targetJava.get());
            if (targetVersion > currentVersion) {
                return new JavaComparison(
                        ProductCompatibilityStatus.REQUIRES_MANUAL_ACTION,
                        "javaMinimumVersion.increased current=" + currentVersion + " target=" + targetVersion,
                        targetVersion
                );
            }
            // An equal or lower target minimum passes.
            return JavaComparison.compatible();
        } catch (NumberFormatException exception) {
            return new JavaComparison(
                    ProductCompatibilityStatus.UNKNOWN,
                    "javaMinimumVersion.invalid current=" + currentJava.get() + " target=" + targetJava.get(),
                    -1
            );
        }
    }

    private MissingFields missingRequiredFields(ProductManifest current, ProductManifest target) {
        List<String> missing = new ArrayList<>();
        // Each field is checked on both sides, so a field absent from both manifests adds two
        // entries.
        for (String field : REQUIRED_FIELDS) {
            if (current.value(field).isEmpty()) {
                missing.add("current." + field);
            }
            if (target.value(field).isEmpty()) {
                missing.add("target." + field);
            }
        }
        return new MissingFields(missing);
    }

    private ProductCompatibilityStatus merge(ProductCompatibilityStatus current, ProductCompatibilityStatus candidate) {
        // Returns whichever status has the higher severity; on a tie the running status is kept.
        return ProductCompatibilityStatus.mostRestrictive(current, candidate);
    }

    private record MissingFields(List<String> fields) {
    }

    /**
     * targetJava is -1 unless the status is REQUIRES_MANUAL_ACTION, which is the only case where
     * check reads it.
     */
    private record JavaComparison(ProductCompatibilityStatus status, String reason, int targetJava) {
        static JavaComparison compatible() {
            return new JavaComparison(ProductCompatibilityStatus.COMPATIBLE, "", -1);
        }
    }
}
