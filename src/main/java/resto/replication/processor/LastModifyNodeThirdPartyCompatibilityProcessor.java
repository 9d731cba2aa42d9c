/*
 * Clears lastModifyNode on entities of the listed classes, including their subclasses, and always
 * replicates. Each clearing is logged. A map kept in the replication context for this processor
 * counts entities by simple class name, and that count picks the log level.
 */
package resto.replication.processor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.employees.EmployeeScheduleItem;
import resto.back.employees.IncentivePayment;
import resto.back.employees.ScheduleType;
import resto.back.reports.budget.BudgetPlanItem;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.db.CachedEntity;
import resto.incentive.IncentiveProgram;
import resto.incentive.SessionRevenueEntry;
import resto.replication.ReplicationContext;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Обнуляет lastModifyNode у сущностей {@link #CLASSES заданных классов}.
 * Первые {@link #MAX_SPAM_COUNT} сущностей каждого класса логируются на уровне debug, остальные — на уровне trace.
 */
public class LastModifyNodeThirdPartyCompatibilityProcessor extends AbstractDataProcessor<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * At or below this count a message goes to debug; above it, to trace.
     */
    private static final int MAX_SPAM_COUNT = 20;

    /**
     * A LinkedHashSet keeps the declared order, which is the order in which matching classes
     * appear in the log message. The wrapper rejects changes to the shared set.
     */
    public final static Set<Class<? extends CachedEntity>> CLASSES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            OlapReportSetting.class,
            BudgetPlanItem.class,
            ScheduleType.class,
            EmployeeScheduleItem.class,
            IncentiveProgram.class,
            IncentivePayment.class,
            SessionRevenueEntry.class
    )));

    public LastModifyNodeThirdPartyCompatibilityProcessor() {
        super(CachedEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // isAssignableFrom lets subclasses match; the list holds every matching entry and is used
        // only in the log text.
        Collection<Class<? extends CachedEntity>> classes = CLASSES.stream()
                .filter(c -> c.isAssignableFrom(entity.getClass())).collect(Collectors.toList());
        if (!classes.isEmpty()) {
            // Keyed by this processor instance, so the map is created on the first matching entity
            // in a context and reused for the rest of it.
            LoggingMultiMap<String, CachedEntity> loggingMultiMap = replicationContext.getContextLocal(this,
                    c -> new LoggingMultiMap<String, CachedEntity>());
            // The key is the simple class name, so classes in different packages with the same
            // simple name share a counter. Example: if put returns 21, the message goes to trace.
            int count = loggingMultiMap.put(entity.getClass().getSimpleName(), entity);
            RestoLoggerForLevel loggerForLevel = count <= MAX_SPAM_COUNT ? LOG.debug : LOG.trace;
            loggerForLevel.format("%s[%s] is instance of %s, resetting lastModifyNode %s to null (only %d shown). Entity: %s",
                    entity.getClass().getSimpleName(), entity.getId(), classes, entity.getLastModifyNode(), MAX_SPAM_COUNT, entity);
            // Cleared after logging, so the message still shows the old value.
            entity.setLastModifyNode(null);
        }
        return EntityReplicationAction.REPLICATE;
    }
}
