/*
 * Answers the same query from the in-memory entity manager. getAllByDate gives the records valid
 * at a date, keyed by store-product pair. This class only filters that map by store; unlike the
 * database version, it does no per-product reduction.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

/**
 * Реализация PriceTableInvoiceIncomeItemDao для доступа к данным из AbstractMemoryEntityManager
 */
@ServiceContext(value = RestoContexts.AEM)
public class LoadedPriceTableInvoiceIncomeItemDao
        extends LoadedTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
        implements PriceTableInvoiceIncomeItemDao {

    public LoadedPriceTableInvoiceIncomeItemDao(AbstractMemoryEntityManager entityManager) {

        super(PriceTableInvoiceIncomeItem.class, entityManager);
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date,
                                                                       @Nullable Collection<Store> stores) {

        // Null stores means every store, so all values of the map are returned unfiltered.
        if (stores == null)
            return getAllByDate(date).values();
        // An empty store collection returns at once, without building a filtered view.
        if (stores.isEmpty())
            return Collections.emptyList();
        // Guava's Maps.filterKeys returns a live view, so values() is backed by the map from
        // getAllByDate rather than copied.
        return Maps.filterKeys(getAllByDate(date), new Predicate<StoreProductPair>() {

            // Copying into a hash set once makes each key check a hash lookup instead of a scan of
            // the collection.
            Set<Store> storesSet = Sets.newHashSet(stores);

            @Override
            public boolean apply(StoreProductPair input) {

                // Null keys are excluded.
                if (input == null)
                    return false;
                return storesSet.contains(input.getStore());
            }
        }).values();
    }
}
