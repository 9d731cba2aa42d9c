/*
 * Builds incoming invoices whose ten template items each pair a random product with a random
 * store, at price 100.00, amount 10.00 and 18 percent NDS. Each generated copy then has its amount
 * and sum scaled by independent random factors.
 */
package resto.replication.importer.generator.documents;

import java.math.BigDecimal;

import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.replication.importer.generator.RandomEntityChooser;
import resto.utils.DecimalUtils;

public class IncomingInvoiceDocumentsGenerator extends AbstractDocumentsGenerator<IncomingInvoiceItem, IncomingInvoice> {
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("10.00");
    private static final BigDecimal DEFAULT_PRICE = new BigDecimal("100.00");
    private static final BigDecimal DEFAULT_NDS_PERCENT = new BigDecimal("18");

    @Override
    public IncomingInvoice createTemplate() {
        return new IncomingInvoice(getDate(), getUser(), createDocumentNumber());
    }

    @Override
    protected IncomingInvoiceItem createItem(IncomingInvoice document, int number) {
        Product product = RandomEntityChooser.getRandomEntity(Product.class);
        Store store = RandomEntityChooser.getRandomEntity(Store.class);
        BigDecimal price = DEFAULT_PRICE;
        BigDecimal amount = DEFAULT_AMOUNT;
        // The sum starts as price times amount under the money strategy: 100.00 × 10.00 = 1000.
        IncomingInvoiceItem item = new IncomingInvoiceItem(
                document,
                number,
                product,
                store,
                price,
                amount,
                DecimalUtils.MATH_MONEY_STRATEGY.multiply(price, amount),
                product.getMainUnit(),
                product.getMainUnit());
        // The NDS percent is set before recomputing the price without NDS, so the recomputation
        // sees the 18 percent rate.
        item.setNdsPercent(DEFAULT_NDS_PERCENT);
        item.recomputeAndUpdatePriceWithoutNds();
        return item;
    }

    @Override
    protected void mutateItem(IncomingInvoiceItem item) {
        // Amount and sum get separate factors in [0.5, 1.5); for example, 10.00 × 0.73 ≈ 7.30
        // while 1000 × 1.2 = 1200. Price times amount therefore no longer matches the sum.
        item.setAmount(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmount(), new BigDecimal(0.5 + Math.random())));
        item.setSum(DecimalUtils.MATH_MONEY_STRATEGY.multiply(item.getSum(), new BigDecimal(0.5 + Math.random())));
    }
}
