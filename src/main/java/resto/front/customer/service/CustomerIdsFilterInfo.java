/*
 * Pairs a collection of customer ids with a local revision number and carries them between
 * services as a data class. Equality and hashing cover both fields. toString shows the
 * collection's size instead of the ids themselves.
 */
package resto.front.customer.service;

import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

/**
 * Вспомогательный класс, содержащий в себе набор id клиентов и локальную ревизию локальной таблицы подтягиваемых с КЦ клиентов
 *
 */
@DataClass
public class CustomerIdsFilterInfo {
    /**
     * Набор id клиентов
     */
    @NotNull
    private final Collection<Guid> customerIds;

    /**
     * Локальная ревизия локальной таблицы подтягиваемых с КЦ клиентов
     */
    private final long localRevision;

    @ConstructorWithoutArgs
    protected CustomerIdsFilterInfo() {
        // An instance built by this no-argument constructor has null customerIds and a
        // localRevision of 0, so getCustomerIds returns null on it despite the annotation.
        customerIds = null;
        localRevision = 0;
    }

    public CustomerIdsFilterInfo(@NotNull final Collection<Guid> customerIds, final long localRevision) {
        // The caller's collection reference is kept without a copy, so later changes the caller
        // makes to it show through the getter and also change equals and hashCode.
        this.customerIds = customerIds;
        this.localRevision = localRevision;
    }

    @NotNull
    public Collection<Guid> getCustomerIds() {
        return customerIds;
    }

    public long getLocalRevision() {
        return localRevision;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o instanceof CustomerIdsFilterInfo) {
            final CustomerIdsFilterInfo that = (CustomerIdsFilterInfo) o;
            // Collection equality delegates to the collection's own equals, so the result depends
            // on its type: a List and a Set holding the same ids are normally unequal.
            return Objects.equals(customerIds, that.customerIds) &&
                    Objects.equals(localRevision, that.localRevision);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(customerIds, localRevision);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("customerIds", CollectionsUtil.tryGetSize(customerIds))
                .add("localRevision", localRevision)
                .toString();
    }
}
