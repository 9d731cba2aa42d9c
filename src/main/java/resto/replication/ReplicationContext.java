/*
 * Declares what a single replication run exposes to its processing code: the config, the revision
 * range, the source and target nodes, the start date, the target departments, and extra entities
 * and model changes to carry along. It also declares mutable flags and per-run bookkeeping, such
 * as whether replication is repeated and which item sale events the discount processor has already
 * handled. getContextLocal takes a key and a function that receives this context to produce a
 * value.
 */
package resto.replication;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;

public interface ReplicationContext {

    @NotNull ReplicationConfig getReplicationConfig();

    /**
     * Lower and upper bounds of the revision range for this run. ReplicationEvent copies both into
     * its log record.
     */
    int getRevisionFrom();

    int getRevisionTo();

    @NotNull SourceTargetPair getSourceTargetPair();

    Date getDateFrom();

    @NotNull Set<CachedEntity> getAdditionalDeletedEntities();

    @NotNull Set<String> getModelChangeSet();

    @NotNull Collection<CachedEntityInfo> getMissingEntitiesInfo();

    <T> T getContextLocal(Object key, Function<ReplicationContext, T> newValue);

    @Nullable DepartmentEntity getTargetDepartmentForCriteria();

    /** Возвращает множество ID точек, для которых реплицируются данные. */
    Set<Guid> getTargetDepartmentsForFiltering();

    /**
     * Revisions for further departments, keyed by department id.
     */
    Map<Guid,Integer> getAdditionalDepartmentsRevisions();

    /**
     * Related contexts that can be reached from this one.
     */
    Collection<ReplicationContext> getAllContexts();

    boolean isRepeatReplication();

    void setRepeatReplication(boolean repeatReplication);

    boolean isDataExportRepeated();

    boolean isAlreadyCheckedEntitiesInDb();

    boolean isNeedCheckIseWithDiscountsInDb();

    void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb);

    /**
     * Together with the next method, records and checks which ItemSaleEvent objects the discount
     * processor has handled within this run.
     */
    void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent itemSaleEvent);

    boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@org.jetbrains.annotations.NotNull ItemSaleEvent itemSaleEvent);

}
