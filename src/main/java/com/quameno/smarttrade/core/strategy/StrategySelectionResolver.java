/*
 * Picks the runtime strategy id from the first non-blank source, in order: a system property, an
 * environment variable, then an optional config object read by reflection. If none yields a value,
 * it falls back to a legacy selection. Each value found is trimmed and lower-cased, and its origin
 * is recorded as the selection's source.
 */
package com.quameno.smarttrade.core.strategy;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Resolves the Data Pack strategy selected for runtime.
 *
 * <p>Priority: system property, environment variable, config field, then legacy mode.</p>
 */
public class StrategySelectionResolver {

    public static final String SYSTEM_PROPERTY = "smarttrade.strategyId";
    public static final String ENVIRONMENT_VARIABLE = "SMARTTRADE_STRATEGY_ID";

    private final Properties systemProperties;
    private final Map<String, String> environment;

    public StrategySelectionResolver() {
        this(System.getProperties(), System.getenv());
    }

    public StrategySelectionResolver(Properties systemProperties, Map<String, String> environment) {
        this.systemProperties = Objects.requireNonNull(systemProperties, "systemProperties must not be null");
        this.environment = Objects.requireNonNull(environment, "environment must not be null");
    }

    public StrategySelection resolve() {
        return resolve(null);
    }

    public StrategySelection resolve(Object config) {
        String systemValue = text(systemProperties.getProperty(SYSTEM_PROPERTY));
        if (systemValue != null) {
            return StrategySelection.selected(systemValue, "system-property:" + SYSTEM_PROPERTY);
        }

        String environmentValue = text(environment.get(ENVIRONMENT_VARIABLE));
        if (environmentValue != null) {
            return StrategySelection.selected(environmentValue, "env:" + ENVIRONMENT_VARIABLE);
        }

        String configValue = resolveFromConfig(config);
        if (configValue != null) {
            return StrategySelection.selected(configValue, "config");
        }

        return StrategySelection.legacy();
    }

    private String resolveFromConfig(Object config) {
        if (config == null) {
            return null;
        }
        // Names are tried in this order and the loop stops at the first public no-argument method
        // returning exactly String. If that method returns blank, the result is null and later
        // names are not tried.
        for (String methodName : new String[]{"getStrategyId", "strategyId", "getSelectedStrategyId", "selectedStrategyId"}) {
            try {
                // getMethod finds only public methods, inherited ones included. A missing method
                // or a failing invoke throws ReflectiveOperationException, and the loop moves on
                // to the next name.
                Method method = config.getClass().getMethod(methodName);
                if (method.getReturnType() != String.class) {
                    continue;
                }
                return text((String) method.invoke(config));
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private String text(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Lower-casing with Locale.ROOT turns "  My-Strat " into "my-strat", whichever source
        // supplied it.
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
