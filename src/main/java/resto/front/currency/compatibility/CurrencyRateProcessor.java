/*
 * Replicates currency rates against the local client period start date, which getMinDate reads
 * from the entity manager on each call. Rates whose end date falls before that start are not
 * replicated, and a new rate that starts earlier is moved to begin at it. Saves and deletions are
 * also mirrored into the in-memory rate table.
 */
package resto.front.currency.compatibility;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.currency.CurrencyRate;
import resto.front.currency.CurrencyRateTable;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.DateUtils;

public class CurrencyRateProcessor extends AbstractDataProcessor<CurrencyRate> {
    protected CurrencyRateProcessor() {
        super(CurrencyRate.class);
    }

    @Override
    public boolean isReplicatable(@NotNull CurrencyRate o) {
        return super.isReplicatable(o) && DateUtils.isAfterOrEqual(o.getDateTo(), getMinDate());
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull CurrencyRate entity, ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(entity, replicationContext);
        var instance = CurrencyRateTable.getInstance();
        Date minDate = getMinDate();
        // Only rates the table does not yet hold are clamped, so an existing rate keeps the start
        // date it was replicated with.
        if (!instance.isExisting(entity.getId()) && DateUtils.isBefore(entity.getDateFrom(), minDate)) {
            entity.setDateFrom(minDate);
        }
        instance.insertOrUpdateItem(entity, true);
    }


    @Override
    public boolean beforeEntityDeletion(@NotNull CurrencyRate entity, ReplicationContext replicationContext) {
        CurrencyRateTable.getInstance().deleteItem(entity.getId(), true);
        return true;
    }

    @NotNull
    private Date getMinDate() {
        return RestoServiceLocator.get(EntityManager.class).getClientPeriodStartDate();
    }
}
