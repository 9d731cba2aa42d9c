/*
 * Data class for one card payment on a cheque, holding a name, a sum and a comment, each marked
 * not-null.
 */
package resto.front.print.cheque;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;

@DataClass
public class ChequeCardPayment {

    @NotNull
    private String name;
    @NotNull
    private BigDecimal sum;
    @NotNull
    private String comment;
}
