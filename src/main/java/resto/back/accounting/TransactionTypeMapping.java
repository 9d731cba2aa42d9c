/*
 * Maps TransactionType through EnumStringMapping with a length limit of 20; TYPE repeats this
 * class's fully qualified name.
 */
package resto.back.accounting;

import resto.db.hibernate.type.EnumStringMapping;

public final class TransactionTypeMapping extends EnumStringMapping<TransactionType> {

    public static final int MAX_LENGTH = 20;

    public static final String TYPE = "resto.back.accounting.TransactionTypeMapping";

    public TransactionTypeMapping() {
        super(TransactionType.class, MAX_LENGTH);
    }
}
