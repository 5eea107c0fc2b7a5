/*
 * Builds the live-startup risk message from either raw runtime readiness or a pre-live review, and
 * asks a ConfirmationProvider to accept it. Each requestAcknowledgement overload builds the
 * message first, so the Result always carries the exact text that was, or would have been, shown.
 * The Result separates whether startup is allowed from whether confirmation was actually
 * requested, which lets callers tell a missing provider apart from a refusal. The two buildMessage
 * overloads share the disclaimer and header lines and differ only in their detail section:
 * readiness lists its warnings and technical blockers, while a review lists its classified items.
 */
package com.quameno.smarttrade.readiness;

import com.quameno.smarttrade.core.strategy.StrategyRuntimeReadiness;

import java.util.Objects;

public class TradingRiskAcknowledgementService {

    public Result requestAcknowledgement(
            StrategyRuntimeReadiness readiness,
            ConfirmationProvider confirmationProvider
    ) {
        // Only readiness is mandatory; a null provider is an expected input handled below.
        Objects.requireNonNull(readiness, "readiness must not be null");

        String message = buildMessage(readiness);
        // With no provider the result is denied with confirmationRequested false, meaning the
        // message was built but never shown.
        if (confirmationProvider == null) {
            return new Result(false, false, message, "Confirmation provider was not supplied");
        }

        // allowed follows the provider's answer alone; readiness is not rechecked here.
        boolean confirmed = confirmationProvider.confirm(message);
        if (confirmed) {
            return new Result(true, true, message, "User confirmed live engine startup risk");
        }
        return new Result(false, true, message, "User did not confirm live engine startup");
    }

    /**
     * Same flow as the readiness overload, but the message is built from the review's classified
     * items.
     */
    public Result requestAcknowledgement(
            StrategyPreLiveReview review,
            ConfirmationProvider confirmationProvider
    ) {
        Objects.requireNonNull(review, "review must not be null");

        String message = buildMessage(review);
        if (confirmationProvider == null) {
            return new Result(false, false, message, "Confirmation provider was not supplied");
        }

        boolean confirmed = confirmationProvider.confirm(message);
        if (confirmed) {
            return new Result(true, true, message, "User confirmed live engine startup risk");
        }
        return new Result(false, true, message, "User did not confirm live engine startup");
    }

    /**
     * Public and free of side effects, so the text can be produced without requesting
     * confirmation.
     */
    public String buildMessage(StrategyRuntimeReadiness readiness) {
        Objects.requireNonNull(readiness, "readiness must not be null");
        StringBuilder message = new StringBuilder();

        message.append("ATENÇÃO: trading envolve risco real de perda financeira.")
                .append(System.lineSeparator());
        message.append("O SMT não fornece conselho de investimento e não garante lucro.")
                .append(System.lineSeparator());
        message.append("Mesmo estratégias testadas pelo laboratório podem falhar em mercado real.")
                .append(System.lineSeparator());
        message.append("Você é responsável por qualquer decisão de operar.")
                .append(System.lineSeparator());
        message.append(System.lineSeparator());
        message.append("Estratégia selecionada: ").append(readiness.strategyId() == null ? "<legacy>" : readiness.strategyId())
                .append(System.lineSeparator());
        message.append("Status da estratégia: ").append(readiness.status() == null ? "unknown" : readiness.status().descriptorValue())
                .append(System.lineSeparator());
        // Validation is shown only as validated or unvalidated; there is no unknown state here,
        // unlike LaboratoryValidationState.
        message.append("Validação laboratorial: ").append(readiness.validatedForLive() ? "validated" : "unvalidated")
                .append(System.lineSeparator());
        message.append("Runtime enabled: ").append(readiness.runtimeEnabled())
                .append(System.lineSeparator());
        message.append("Live enabled: ").append(readiness.liveEnabled())
                .append(System.lineSeparator());

        if (!readiness.validatedForLive()) {
            message.append(System.lineSeparator());
            message.append("AVISO: a estratégia selecionada não possui aprovação laboratorial para live.")
                    .append(System.lineSeparator());
            message.append("Você pode continuar por sua conta e risco, ou cancelar a inicialização.")
                    .append(System.lineSeparator());
        }

        // The warning and blocker sections are omitted entirely when their lists are empty, so no
        // empty headings appear.
        if (!readiness.warnings().isEmpty()) {
            message.append(System.lineSeparator());
            message.append("Avisos:").append(System.lineSeparator());
            readiness.warnings().forEach(warning -> message.append("- ").append(warning).append(System.lineSeparator()));
        }

        if (!readiness.technicalBlockers().isEmpty()) {
            message.append(System.lineSeparator());
            message.append("Bloqueios técnicos obrigatórios:").append(System.lineSeparator());
            readiness.technicalBlockers().forEach(blocker -> message.append("- ").append(blocker).append(System.lineSeparator()));
        }

        message.append(System.lineSeparator());
        // Unlike every line above it, the prompt ends without a line separator.
        message.append("Deseja continuar iniciando o live engine? [s/N]");
        return message.toString();
    }

    public String buildMessage(StrategyPreLiveReview review) {
        Objects.requireNonNull(review, "review must not be null");
        StringBuilder message = new StringBuilder();

        message.append("ATENÇÃO: trading envolve risco real de perda financeira.")
                .append(System.lineSeparator());
        message.append("O SMT não fornece conselho de investimento e não garante lucro.")
                .append(System.lineSeparator());
        message.append("Mesmo estratégias testadas pelo laboratório podem falhar em mercado real.")
                .append(System.lineSeparator());
        message.append("Você é responsável por qualquer decisão de operar.")
                .append(System.lineSeparator());
        message.append(System.lineSeparator());
        message.append("Estratégia selecionada: ").append(review.strategyId() == null ? "<legacy>" : review.strategyId())
                .append(System.lineSeparator());
        message.append("Status da estratégia: ").append(review.status() == null ? "unknown" : review.status().descriptorValue())
                .append(System.lineSeparator());
        message.append("Validação laboratorial: ").append(review.validatedForLive() ? "validated" : "unvalidated")
                .append(System.lineSeparator());
        message.append("Runtime enabled: ").append(review.runtimeEnabled())
                .append(System.lineSeparator());
        message.append("Live enabled: ").append(review.liveEnabled())
                .append(System.lineSeparator());

        if (!review.validatedForLive()) {
            message.append(System.lineSeparator());
            message.append("AVISO: a estratégia selecionada não possui aprovação laboratorial para live.")
                    .append(System.lineSeparator());
            message.append("Você pode continuar por sua conta e risco, ou cancelar a inicialização.")
                    .append(System.lineSeparator());
        }

        // Severity and category are appended as objects, not through the renderer's short label
        // mapping, so WARNING_REQUIRES_ACKNOWLEDGEMENT is not shortened here.
        if (!review.items().isEmpty()) {
            message.append(System.lineSeparator());
            message.append("Itens pré-live:").append(System.lineSeparator());
            review.items().forEach(item -> message.append("- ")
                    .append(item.severity()).append(" ").append(item.category()).append(": ")
                    .append(item.message()).append(System.lineSeparator()));
        }

        message.append(System.lineSeparator());
        message.append("Deseja continuar iniciando o live engine? [s/N]");
        return message.toString();
    }

    /**
     * allowed is true only when a provider returned true; confirmationRequested is true whenever a
     * provider was supplied, whatever it answered.
     */
    public record Result(
            boolean allowed,
            boolean confirmationRequested,
            String message,
            String reason
    ) {
    }
}
