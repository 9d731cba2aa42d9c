/*
 * Marks a type that can report whether it is anonymized.
 */
package resto.front.customer;

import resto.db.DataClass;

@DataClass
public interface WithAnonymized {

    boolean isAnonymized();
}
