/*
 * Builds write-off documents that charge a random store's goods to the cafe's other-expense
 * account. Each template item is a random product in its main unit, with the default product size
 * and amount factor and amount 10.00. mutateItem does nothing, so every generated copy keeps those
 * item values.
 */
package resto.replication.importer.generator.documents;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.Store;
import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.front.CafeSetup;
import resto.replication.importer.generator.RandomEntityChooser;

/**
 * Генератор списаний
 */
public class WriteoffDocumentsGenerator extends AbstractDocumentsGenerator<WriteoffDocumentItem, WriteoffDocument> {
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("10.00");

    @Override
    protected WriteoffDocument createTemplate() {
        // The document number comes before the date here, while other generators in this package
        // pass them in a different order.
        return new WriteoffDocument(createDocumentNumber(), getDate(),
                RandomEntityChooser.getRandomEntity(Store.class),
                CafeSetup.getCafe().getAccounts().getOtherExpense());
    }

    @Override
    protected WriteoffDocumentItem createItem(WriteoffDocument document, int number) {
        Product product = RandomEntityChooser.getRandomEntity(Product.class);
        // The product's main unit is read from the product drawn for this item, so each item's
        // unit follows its own product.
        return new WriteoffDocumentItem(document,
                number,
                product,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                DEFAULT_AMOUNT,
                product.getMainUnit(), null);
    }

    @Override
    protected void mutateItem(WriteoffDocumentItem item) {
        // do nothing
    }
}
