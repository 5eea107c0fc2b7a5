/*
 * Tests of the agent configuration through ConfigLoader: the first start that prompts and writes
 * the config file, the next start that reads it, the file round trip of a changed config, the
 * defaults passing validation, and validation refusing bad values with its messages.
 */
package com.quameno.smarttrade.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameno.smarttrade.storage.StoragePaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Scanner;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigLoaderTest {

    @TempDir
    Path tempDir;

    private final ConfigLoader loader = new ConfigLoader(new ObjectMapper());

    /**
     * System properties point both storage roots into the temp directory before each test, so
     * loadOrCreate reads and writes its config file there.
     */
    @BeforeEach
    void useTempRoots() {
        System.setProperty(StoragePaths.DATA_ROOT_PROPERTY, tempDir.resolve("data").toString());
        System.setProperty(StoragePaths.CONFIG_ROOT_PROPERTY, tempDir.resolve("config").toString());
    }

    @AfterEach
    void clearRoots() {
        // Clearing them afterwards returns later tests in the same JVM to the default roots.
        System.clearProperty(StoragePaths.DATA_ROOT_PROPERTY);
        System.clearProperty(StoragePaths.CONFIG_ROOT_PROPERTY);
    }

    @Test
    void firstStartPromptsAndSavesWithoutCredentialsThenNextStartReadsTheFile() throws Exception {
        // Answers: Symbol, then Enter up to prompt 16 (Bybit API key), then Enter for the rest.
        StringBuilder answers = new StringBuilder("ETHUSDT\n");
        // ETHUSDT answers the first prompt and 14 blank lines the next 14, so bybit-key-123 is the
        // 16th answer; the 60 trailing blank lines leave more than enough Enter presses for every
        // later prompt.
        answers.append("\n".repeat(14)).append("bybit-key-123\n").append("\n".repeat(60));

        AgentConfig first = loader.loadOrCreate(new Scanner(answers.toString()));

        assertEquals("ETHUSDT", first.getSymbol());
        assertEquals("bybit-key-123", first.getBybitApiKey());
        // No answer named a profile, so SCALP_5M is what blank answers produce.
        assertEquals(StrategyProfile.SCALP_5M, first.getStrategyProfile());
        Path file = tempDir.resolve("config").resolve(StoragePaths.AGENT_CONFIG_FILE);
        assertTrue(Files.exists(file));
        // The saved file must not contain the entered key, though the returned config holds it.
        assertFalse(Files.readString(file).contains("bybit-key-123"));

        // An empty Scanner supplies no answers, so this start must take its values from the file
        // written above; the key comes back empty because it was never saved.
        AgentConfig second = loader.loadOrCreate(new Scanner(""));
        assertEquals("ETHUSDT", second.getSymbol());
        assertEquals("", second.getBybitApiKey());
        // A value neither answer touched comes back the same from the file.
        assertEquals(first.getAiObserverMaxCallsPerHour(), second.getAiObserverMaxCallsPerHour());
    }

    @Test
    void defaultConfigPassesValidation() {
        assertDoesNotThrow(() -> loader.validate(AgentConfig.defaultConfig()));
    }

    @Test
    void savedFileLoadsBackWithValuesKeptAndCredentialsBlanked() {
        AgentConfig base = AgentConfig.defaultConfig();
        // loadFromFile rejects invalid values, as the last test shows, so DERIVATIVES is paired
        // with category linear to keep the saved file loadable; the changes reach top-level
        // fields, the nested entry calibration and candidate selection, a timeframe profile, and
        // all three credentials.
        AgentConfig changed = base.toBuilder()
                .symbol("SOLUSDT")
                .tradingMode(TradingMode.DERIVATIVES)
                .bybitCategory("linear")
                .cycleDelayMillis(2500)
                .emaFastPeriod(5)
                .emaSlowPeriod(30)
                .maxAggregateRiskPct(0.2)
                .feeAwareFilterMode(FeeAwareFilterMode.ENFORCE)
                .entryCalibration(base.entryCalibration().toBuilder().longRsiMin(40).rsiSlowPeriod(10).build())
                .candidateSelection(base.candidateSelection().toBuilder().enabled(true).minQualityScore(55).build())
                .timeframeProfiles(Map.of("5", TimeframeProfile.fiveMinuteScalpDefault().toBuilder()
                        .stopLossPoints(new BigDecimal("123")).build()))
                .openAiApiKey("sk-secret")
                .bybitApiKey("key")
                .bybitApiSecret("secret")
                .build();
        // The cfg directory does not exist yet, so saveToFile has to create it.
        Path file = tempDir.resolve("cfg").resolve("agent.json");

        loader.saveToFile(changed, file);
        AgentConfig loaded = loader.loadFromFile(file);

        assertEquals("SOLUSDT", loaded.getSymbol());
        assertEquals(TradingMode.DERIVATIVES, loaded.getTradingMode());
        assertEquals(2500, loaded.getCycleDelayMillis());
        assertEquals(5, loaded.activeEmaFastPeriod());
        assertEquals(30, loaded.activeEmaSlowPeriod());
        // The active RSI period of 10 comes from rsiSlowPeriod set inside the entry calibration.
        assertEquals(10, loaded.activeRsiPeriod());
        assertEquals(0.2, loaded.getMaxAggregateRiskPct());
        assertEquals(FeeAwareFilterMode.ENFORCE, loaded.getFeeAwareFilterMode());
        assertEquals(40, loaded.getLongRsiMin());
        assertTrue(loaded.candidateSelection().isEnabled());
        assertEquals(55, loaded.candidateSelection().getMinQualityScore());
        // BigDecimal equals is scale-sensitive, so 123 must come back with scale 0.
        assertEquals(new BigDecimal("123"), loaded.getTimeframeProfiles().get("5").getStopLossPoints());
        // Each credential returns as an empty string, not null.
        assertEquals("", loaded.getOpenAiApiKey());
        assertEquals("", loaded.getBybitApiKey());
        assertEquals("", loaded.getBybitApiSecret());
    }

    @Test
    void validateRefusesBadValuesWithTheirMessage() throws Exception {
        AgentConfig base = AgentConfig.defaultConfig();

        // A base risk of 0.03 above a max of 0.02 breaks the ordering between them.
        IllegalArgumentException risk = assertThrows(IllegalArgumentException.class, () -> loader.validate(
                base.toBuilder().baseRiskPerTrade(0.03).maxRiskPerTrade(0.02).build()));
        assertEquals("Base risk per trade cannot exceed max risk per trade", risk.getMessage());

        IllegalArgumentException category = assertThrows(IllegalArgumentException.class, () -> loader.validate(
                base.toBuilder().tradingMode(TradingMode.DERIVATIVES).build()));
        // DERIVATIVES with the default Bybit category fails; only the opening of the message is
        // checked.
        assertTrue(category.getMessage().startsWith("Bybit category must align with trading mode"));

        Path file = tempDir.resolve("bad.json");
        // A file holding just one field is enough to reach the cycle delay check, and 50 is below
        // the 100 ms floor.
        Files.writeString(file, "{\"cycleDelayMillis\": 50}");
        IllegalArgumentException delay = assertThrows(IllegalArgumentException.class, () -> loader.loadFromFile(file));
        assertEquals("Cycle delay must be at least 100 ms", delay.getMessage());
    }
}
