/*
 * Builds outgoing invoices that book against the cafe's other-expense account and its
 * revenues-without-discounts account. Each template item is a random product taken from a random
 * store, in the default product size and amount factor. Items use price 100.00, amount 10.00 and
 * 18 percent NDS. mutateItem does nothing, so every copy keeps the template's item values.
 */
package resto.replication.importer.generator.documents;

import java.math.BigDecimal;

import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.Store;
import resto.front.CafeSetup;
import resto.replication.importer.generator.RandomEntityChooser;
import resto.utils.DecimalUtils;

public class OutgoingInvoiceDocumentsGenerator extends AbstractDocumentsGenerator<OutgoingInvoiceItem, OutgoingInvoice> {
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("10.00");
    private static final BigDecimal DEFAULT_PRICE = new BigDecimal("100.00");
    private static final BigDecimal DEFAULT_NDS_PERCENT = new BigDecimal("18");

    @Override
    protected OutgoingInvoice createTemplate() {
        // The two accounts are passed by position: other expense comes first, then revenues
        // without discounts.
        return new OutgoingInvoice(
                getDate(),
                createDocumentNumber(),
                getUser(),
                CafeSetup.getCafe().getAccounts().getOtherExpense(),
                CafeSetup.getCafe().getAccounts().getRevenuesWithoutDiscountsAccount());
    }

    @Override
    protected OutgoingInvoiceItem createItem(OutgoingInvoice document, int number) {
        Product product = RandomEntityChooser.getRandomEntity(Product.class);
        Store store = RandomEntityChooser.getRandomEntity(Store.class);
        BigDecimal price = DEFAULT_PRICE;
        BigDecimal amount = DEFAULT_AMOUNT;
        // The sum is 100.00 × 10.00 = 1000 under the money strategy, and the product's main unit
        // fills both unit arguments.
        OutgoingInvoiceItem item = new OutgoingInvoiceItem(
                document,
                number,
                product,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                store,
                price,
                amount,
                DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, amount),
                product.getMainUnit(),
                product.getMainUnit(),
                null,
                null);
        // The percent is set before the recompute, so the price without NDS is derived from the 18
        // percent rate and the sum set in the constructor.
        item.setNdsPercent(DEFAULT_NDS_PERCENT);
        item.recomputeAndUpdatePriceWithoutNds();
        return item;
    }

    @Override
    protected void mutateItem(OutgoingInvoiceItem item) {
        // do nothing
    }
}
