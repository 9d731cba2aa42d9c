/*
 * Passes the base filter a fixed set of fields counted as system fields: revision and last-modify
 * node on cached entities, timestamp fields and revision part on customers and streets, the
 * modified field on persisted entities, and modified info on accounting transactions, timetable
 * items and documents.
 */
package resto.db;

import com.google.common.collect.ImmutableSet;

import resto.RestoProperties;
import resto.back.accounting.AccountingTransaction;
import resto.back.documents.AbstractDocument;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.front.address.Street;
import resto.front.customer.Customer;

/**
 * Класс-имплементация фильтра на проверку сущностей и представлений, которые были изменены только системными полями.
 */
public final class SystemOnlyChangesFilterImpl extends SystemOnlyChangesFilter {
    /**
     * getDeclaredField looks only at the named class itself, so each field must be declared there
     * rather than inherited; if any field is renamed or moved, construction fails with
     * NoSuchFieldException.
     */
    public SystemOnlyChangesFilterImpl(AbstractMemoryEntityManager entityManager, RestoProperties restoProperties) throws NoSuchFieldException {
        super(entityManager,
                restoProperties,
                ImmutableSet.of(
                        CachedEntity.class.getDeclaredField("revision"),
                        CachedEntity.class.getDeclaredField("lastModifyNode"),

                        Customer.class.getDeclaredField("timestamp"),
                        Customer.class.getDeclaredField("timestampId"),
                        Customer.class.getDeclaredField("revisionPart"),

                        Street.class.getDeclaredField("timestamp"),
                        Street.class.getDeclaredField("timestampId"),
                        Street.class.getDeclaredField("revisionPart"),

                        PersistedEntity.class.getDeclaredField("modified"),

                        AccountingTransaction.class.getDeclaredField("modifiedInfo"),
                        AbstractKeyedTimeTableItem.class.getDeclaredField("modifiedInfo"),

                        AbstractDocument.class.getDeclaredField("modifiedInfo")));
    }
}
