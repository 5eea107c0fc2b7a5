/*
 * Adapts an OperatorReportGenerator to the ConsumerCommand interface. run turns a query into a
 * generated report and maps the report status onto a ConsumerCommandResult. Any RuntimeException
 * from generation is caught and returned as a FAILED result, so callers receive a result rather
 * than an exception.
 */
package com.quameno.smarttrade.consumer.operator;

import com.quameno.smarttrade.consumer.ConsumerCommand;
import com.quameno.smarttrade.consumer.ConsumerCommandResult;
import com.quameno.smarttrade.consumer.ConsumerCommandStatus;
import com.quameno.smarttrade.data.paper.EvidenceSummaryQuery;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;

public class OperatorReportCommand implements ConsumerCommand
{
    public static final String NAME = "operator-report";

    private final OperatorReportGenerator generator;
    /**
     * Read only to timestamp FAILED results. Successful results take their time from the
     * generation result.
     */
    private final Clock clock;
    /**
     * The query that the no-argument run() uses. A null passed at construction becomes all().
     */
    private final EvidenceSummaryQuery defaultQuery;

    public OperatorReportCommand(OperatorReportGenerator generator)
    {
        this(generator, EvidenceSummaryQuery.all(), Clock.systemUTC());
    }

    public OperatorReportCommand(OperatorReportGenerator generator, Clock clock)
    {
        this(generator, EvidenceSummaryQuery.all(), clock);
    }

    public OperatorReportCommand(OperatorReportGenerator generator, EvidenceSummaryQuery defaultQuery)
    {
        this(generator, defaultQuery, Clock.systemUTC());
    }

    public OperatorReportCommand(OperatorReportGenerator generator, EvidenceSummaryQuery defaultQuery, Clock clock)
    {
        this.generator = Objects.requireNonNull(generator, "generator must not be null");
        this.defaultQuery = defaultQuery == null ? EvidenceSummaryQuery.all() : defaultQuery;
        this.clock = Objects.requireNonNull(clock, "clock must not be null");
    }

    @Override
    public String name()
    {
        return NAME;
    }

    @Override
    public ConsumerCommandResult run()
    {
        return run(defaultQuery);
    }

    public ConsumerCommandResult run(EvidenceSummaryQuery query)
    {
        try
        {
            EvidenceSummaryQuery effectiveQuery = query == null ? EvidenceSummaryQuery.all() : query;
            OperatorReportGenerationResult result = generator.generate(effectiveQuery);
            // The report status name is kept in the map because statusFrom collapses every status
            // other than READY and EMPTY into FAILED.
            return new ConsumerCommandResult(
                    NAME,
                    statusFrom(result.status()),
                    result.message(),
                    result.outputPath(),
                    result.generatedAt(),
                    Map.of("operatorReportStatus", result.status().name())
            );
        }
        catch (RuntimeException exception)
        {
            return new ConsumerCommandResult(
                    NAME,
                    ConsumerCommandStatus.FAILED,
                    exception.getMessage(),
                    null,
                    Instant.now(clock),
                    Map.of("exceptionType", exception.getClass().getName())
            );
        }
    }

    /**
     * READY maps to SUCCESS and EMPTY maps to EMPTY. Any other report status becomes a failed
     * command, even though the generator has already written the report by then.
     */
    private ConsumerCommandStatus statusFrom(OperatorReportStatus status)
    {
        if (status == OperatorReportStatus.READY)
        {
            return ConsumerCommandStatus.SUCCESS;
        }
        if (status == OperatorReportStatus.EMPTY)
        {
            return ConsumerCommandStatus.EMPTY;
        }
        return ConsumerCommandStatus.FAILED;
    }
}
