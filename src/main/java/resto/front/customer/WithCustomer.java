/*
 * Lets an entity hold an optional Customer, readable and replaceable, including with null.
 */
package resto.front.customer;

import org.jetbrains.annotations.Nullable;

import resto.db.FrontSourceEntity;

@FrontSourceEntity
public interface WithCustomer {

    @Nullable
    Customer getCustomer();

    void setCustomer(@Nullable Customer customer);
}
