/*
 * Reads a Product Manifest from a Java properties file (keys such as manifestVersion, productId,
 * productVersion, javaMinimumVersion) into a ProductManifest. A missing or unreadable file ends in
 * an IOException, which LocalUpdatePlannerMain reports as a read failure.
 */
package com.quameno.smarttrade.product.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ProductManifestReader {

    public ProductManifest read(Path manifestPath) throws IOException {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(manifestPath)) {
            properties.load(input);
        }
        Map<String, String> fields = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            fields.put(name, properties.getProperty(name));
        }
        return new ProductManifest(fields);
    }
}
