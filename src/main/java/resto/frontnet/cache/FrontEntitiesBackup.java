/*
 * Immutable snapshot of reserves, deliveries, streets and customers, plus optional local revisions
 * for streets and customers, built by FrontEntitiesBackupFactory in this package. Its other
 * constructors are package-private; the protected no-arg one, marked @ConstructorWithoutArgs, sets
 * every field to null. The getters return unmodifiable views, so callers cannot change the held
 * collections through them. Because the no-arg constructor can leave fields null, toString checks
 * each collection for null and logs only sizes.
 */
package resto.frontnet.cache;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Collections;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.front.delivery.Delivery;
import resto.front.reserve.Reserve;

@DataClass
public class FrontEntitiesBackup {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Reserve> reserves;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Delivery> deliveries;
    /**
     * Null when the backup came from createBackup; from createBackupByLocalRevision it is the last
     * local revision among the streets sent, or the requested revision when none were sent.
     */
    @Nullable
    private final Long streetsLocalRevision;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Street> streets;
    /**
     * Filled in the same way as streetsLocalRevision, but from the customers sent.
     */
    @Nullable
    private final Long customersLocalRevision;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<Customer> customers;

    /**
     * On an instance built this way, getReserves and getDeliveries throw NullPointerException,
     * because Collections.unmodifiableCollection rejects a null argument.
     */
    @ConstructorWithoutArgs
    protected FrontEntitiesBackup() {
        reserves = null;
        deliveries = null;
        streetsLocalRevision = null;
        streets = null;
        customersLocalRevision = null;
        customers = null;
    }

    FrontEntitiesBackup(@org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
                        @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
                        @org.jetbrains.annotations.NotNull Collection<Street> streets,
                        @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        // Used by createBackup, which does not track local revisions, so both revision fields stay
        // null.
        this(reserves, deliveries, null, streets, null, customers);
    }
    FrontEntitiesBackup(@org.jetbrains.annotations.NotNull Collection<Reserve> reserves,
                        @org.jetbrains.annotations.NotNull Collection<Delivery> deliveries,
                        @Nullable Long streetsLocalRevision,
                        @org.jetbrains.annotations.NotNull Collection<Street> streets,
                        @Nullable Long customersLocalRevision,
                        @org.jetbrains.annotations.NotNull Collection<Customer> customers) {
        this.reserves = reserves;
        this.deliveries = deliveries;
        this.customers = customers;
        this.streets = streets;
        this.streetsLocalRevision = streetsLocalRevision;
        this.customersLocalRevision = customersLocalRevision;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Reserve> getReserves() {
        // Returns a read-only view, not a copy; any later change to the collection passed to the
        // constructor shows through it.
        return Collections.unmodifiableCollection(reserves);
    }

    @org.jetbrains.annotations.NotNull
    public Collection<Delivery> getDeliveries() {
        return Collections.unmodifiableCollection(deliveries);
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    @Override
    public String toString() {
        // Logs collection sizes rather than elements, e.g. reserves=3, and prints null for fields
        // left unset by the no-arg constructor.
        return MoreObjects.toStringHelper(this)
            .add("reserves", reserves == null ? null : reserves.size())
            .add("deliveries", deliveries == null ? null : deliveries.size())
            .add("streetsLocalRevision", streetsLocalRevision)
            .add("streets", streets == null ? null : streets.size())
            .add("customersLocalRevision", customersLocalRevision)
            .add("customers", customers == null ? null : customers.size())
            .toString();
    }

}
