/*
 * Holds what BrdDataLoadingService loads for one request: customers and streets in two lists, plus
 * the local revisions the agent should ask from next. The lists start empty and are handed out
 * directly, so the service fills them with addAll. The revision fields stay null unless the local
 * revision path sets them.
 */
package resto.front.delivery.service;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.front.address.Street;
import resto.front.customer.Customer;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class BrdDataLoadingResponse {

    @Nullable
    private Long customersLocalRevision;

    @Nullable
    private Long streetsLocalRevision;

    /**
     * Final and never null; callers add to the returned list itself rather than replacing it, so
     * the response is filled in place.
     */
    @NotNull
    private final Collection<Customer> customers = Lists.newArrayList();

    @NotNull
    private final Collection<Street> streets = Lists.newArrayList();

    protected BrdDataLoadingResponse() {
    }

    @NotNull
    public Collection<Customer> getCustomers() {
        return customers;
    }

    @NotNull
    public Collection<Street> getStreets() {
        return streets;
    }

    /**
     * Null after the DB revision path, which sets neither local revision; set by the local
     * revision path only when customers were requested.
     */
    @Nullable
    public Long getCustomersLocalRevision() {
        return customersLocalRevision;
    }

    public void setCustomersLocalRevision(@Nullable Long customersLocalRevision) {
        this.customersLocalRevision = customersLocalRevision;
    }

    @Nullable
    public Long getStreetsLocalRevision() {
        return streetsLocalRevision;
    }

    public void setStreetsLocalRevision(@Nullable Long streetsLocalRevision) {
        this.streetsLocalRevision = streetsLocalRevision;
    }

    /**
     * Reports the two collections through CollectionsUtil.tryGetSize rather than passing the
     * collections themselves, so the debug line in getAllBrdData does not print every customer and
     * street.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customersLocalRevision", customersLocalRevision)
                .add("streetsLocalRevision", streetsLocalRevision)
                .add("customers", CollectionsUtil.tryGetSize(customers))
                .add("streets", CollectionsUtil.tryGetSize(streets))
                .toString();
    }
}
