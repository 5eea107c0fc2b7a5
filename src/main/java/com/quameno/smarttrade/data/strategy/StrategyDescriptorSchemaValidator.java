/*
 * Checks a parsed descriptor against a parsed schema using only the schema's top-level
 * additionalProperties, properties, required, type, minLength, pattern and enum keys. validate
 * first rejects unknown top-level keys when the schema forbids them, then walks the required list
 * and type-checks each required field. Every failure is an IllegalArgumentException whose message
 * names the file and the first problem found.
 */
package com.quameno.smarttrade.data.strategy;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Small validator for the subset of JSON Schema used by the strategy descriptor schema.
 * Only top-level descriptor fields are checked.
 */
final class StrategyDescriptorSchemaValidator {

    private StrategyDescriptorSchemaValidator() {
    }

    static void validate(JsonNode descriptor, JsonNode schema, Path path) {
        if (descriptor == null || !descriptor.isObject()) {
            throw invalid(path, "descriptor must be a JSON object");
        }
        if (schema == null || !schema.isObject()) {
            throw invalid(path, "strategy descriptor schema must be a JSON object");
        }

        Set<String> allowedTopLevelFields = allowedTopLevelFields(schema);
        // An absent additionalProperties reads as true, so unknown keys are allowed unless the
        // schema explicitly says false.
        boolean additionalProperties = schema.path("additionalProperties").asBoolean(true);
        Iterator<String> fieldNames = descriptor.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if (!additionalProperties && !allowedTopLevelFields.contains(fieldName)) {
                throw invalid(path, "unexpected top-level field: " + fieldName);
            }
        }

        // Only required fields are type-checked, so a present optional field passes whatever its
        // type. A JSON null counts as missing.
        for (JsonNode requiredField : schema.path("required")) {
            String fieldName = requiredField.asText();
            if (!descriptor.has(fieldName) || descriptor.get(fieldName).isNull()) {
                throw invalid(path, "missing required field: " + fieldName);
            }
            // A required field with no entry under properties gets a missing node whose type reads
            // as empty text, so it passes with no type check.
            validateTopLevelField(
                    descriptor.get(fieldName),
                    schema.path("properties").path(fieldName),
                    fieldName,
                    path
            );
        }
    }

    private static Set<String> allowedTopLevelFields(JsonNode schema) {
        Set<String> fields = new HashSet<>();
        Iterator<String> names = schema.path("properties").fieldNames();
        while (names.hasNext()) {
            fields.add(names.next());
        }
        return fields;
    }

    private static void validateTopLevelField(JsonNode value, JsonNode fieldSchema, String fieldName, Path path) {
        // Only the string and object types are checked. Any other type, or no type, accepts the
        // value.
        String expectedType = fieldSchema.path("type").asText();
        if ("string".equals(expectedType)) {
            if (!value.isTextual()) {
                throw invalid(path, fieldName + " must be a string");
            }
            // Length is counted in UTF-16 units. An absent minLength gives 0, which every string
            // meets.
            int minLength = fieldSchema.path("minLength").asInt(0);
            if (value.asText().length() < minLength) {
                throw invalid(path, fieldName + " must have minLength=" + minLength);
            }
            String pattern = fieldSchema.path("pattern").asText(null);
            // Pattern.matches needs the whole value to match: the pattern [a-z]+ accepts abc but
            // rejects abc1.
            if (pattern != null && !Pattern.matches(pattern, value.asText())) {
                throw invalid(path, fieldName + " does not match required pattern");
            }
            validateEnumValue(value, fieldSchema, fieldName, path);
            return;
        }

        if ("object".equals(expectedType) && !value.isObject()) {
            throw invalid(path, fieldName + " must be an object");
        }
    }

    private static void validateEnumValue(JsonNode value, JsonNode fieldSchema, String fieldName, Path path) {
        // An absent or empty enum allows any value. Otherwise the text must equal one listed entry
        // exactly, including case.
        JsonNode enumValues = fieldSchema.path("enum");
        if (!enumValues.isArray() || enumValues.isEmpty()) {
            return;
        }
        for (JsonNode enumValue : enumValues) {
            if (value.asText().equals(enumValue.asText())) {
                return;
            }
        }
        throw invalid(path, fieldName + " has unsupported value: " + value.asText());
    }

    /**
     * Returned rather than thrown, so callers write throw invalid(...) and the compiler sees that
     * each failure ends the method.
     */
    private static IllegalArgumentException invalid(Path path, String reason) {
        return new IllegalArgumentException("Invalid strategy descriptor " + path + ": " + reason);
    }
}
