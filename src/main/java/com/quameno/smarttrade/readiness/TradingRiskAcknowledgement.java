/*
 * Asks a user on a console-style stream to confirm starting the live engine: it prints a risk
 * disclaimer, the strategy's id, status, laboratory validation state and runtime flags, then reads
 * one line from the scanner. Only an answer of s or sim, ignoring case and surrounding spaces,
 * confirms; end of input or any other answer cancels with a reason. The runtime flags are read
 * from the descriptor's runtime map by key rather than from typed fields.
 */
package com.quameno.smarttrade.readiness;

import com.quameno.smarttrade.data.strategy.StrategyDescriptor;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

public class TradingRiskAcknowledgement {

    public Result request(
            StrategyDescriptor descriptor,
            LaboratoryValidationState validationState,
            Scanner scanner,
            PrintStream out
    ) {
        Objects.requireNonNull(descriptor, "descriptor must not be null");
        Objects.requireNonNull(validationState, "validationState must not be null");
        Objects.requireNonNull(scanner, "scanner must not be null");
        Objects.requireNonNull(out, "out must not be null");

        out.println("ATENÇÃO: trading envolve risco real de perda financeira.");
        out.println("O SMT não fornece conselho de investimento e não garante lucro.");
        out.println("Mesmo estratégias testadas pelo laboratório podem falhar em mercado real.");
        out.println("Você é responsável por qualquer decisão de operar.");
        out.println();
        out.println("Estratégia selecionada: " + descriptor.id());
        out.println("Status da estratégia: " + descriptor.status().descriptorValue());
        out.println("Validação laboratorial: " + validationState.displayValue());
        // A missing key or a non-Boolean value in the runtime map prints false.
        out.println("Runtime enabled: " + booleanFlag(descriptor, "enabled"));
        out.println("Live enabled: " + booleanFlag(descriptor, "liveEnabled"));
        out.println();

        // Both UNVALIDATED and UNKNOWN trigger the extra warning; only VALIDATED skips it.
        if (validationState != LaboratoryValidationState.VALIDATED) {
            out.println("AVISO: a estratégia selecionada não possui aprovação laboratorial para live.");
            out.println("Você pode continuar por sua conta e risco, ou cancelar a inicialização.");
            out.println();
        }

        // The prompt uses print so the answer is typed on the same line; an empty line is not s or
        // sim and cancels, matching the N default shown.
        out.print("Deseja continuar iniciando o live engine? [s/N] ");

        // When input has ended the call cancels instead of reading; println closes the prompt line
        // that was left open.
        if (!scanner.hasNextLine()) {
            out.println();
            return Result.cancelled("No confirmation response was provided");
        }

        // Locale.ROOT keeps lowercasing independent of the default locale, so " SIM " becomes
        // "sim" and confirms.
        String answer = scanner.nextLine().trim().toLowerCase(Locale.ROOT);
        if ("s".equals(answer) || "sim".equals(answer)) {
            return Result.confirmedResult();
        }

        return Result.cancelled("User did not confirm live engine startup");
    }

    private boolean booleanFlag(StrategyDescriptor descriptor, String field) {
        Object value = descriptor.runtime().get(field);
        // Only a Boolean true passes the pattern match; null or the string "true" gives false.
        return value instanceof Boolean enabled && enabled;
    }

    public enum LaboratoryValidationState {
        VALIDATED("validated"),
        UNVALIDATED("unvalidated"),
        UNKNOWN("unknown");

        private final String displayValue;

        LaboratoryValidationState(String displayValue) {
            this.displayValue = displayValue;
        }

        public String displayValue() {
            return displayValue;
        }
    }

    /**
     * The factories are package-private, so confirmed is true only via confirmedResult inside this
     * package or by calling the constructor directly.
     */
    public record Result(boolean confirmed, String reason) {

        static Result confirmedResult() {
            return new Result(true, "User confirmed live engine startup risk");
        }

        static Result cancelled(String reason) {
            return new Result(false, reason);
        }
    }
}
