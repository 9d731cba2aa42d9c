/*
 * Builds production documents between two stores, each taken from RandomEntityChooser. Every
 * template item is a random product in the default product size and amount factor, with amount
 * 10.00. mutateItem leaves items unchanged, so copies differ from the template only in what
 * duplicate changes.
 */
package resto.replication.importer.generator.documents;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.back.store.ProductSizeConstants;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.Store;
import resto.replication.importer.generator.RandomEntityChooser;

public class ProductionDocumentsGenerator extends AbstractDocumentsGenerator<ProductionDocumentItem, ProductionDocument> {
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("10.00");

    @Override
    protected ProductionDocument createTemplate() {
        // The two stores are drawn independently, so both arguments can be the same store.
        return new ProductionDocument(getDate(),
                createDocumentNumber(),
                RandomEntityChooser.getRandomEntity(Store.class),
                RandomEntityChooser.getRandomEntity(Store.class));
    }

    @Override
    protected ProductionDocumentItem createItem(ProductionDocument document, int number) {
        Product product = RandomEntityChooser.getRandomEntity(Product.class);
        // No price or sum is given here; each item carries only a product, its size, the amount
        // factor and a fixed amount.
        return new ProductionDocumentItem(
                document,
                number,
                product,
                ProductSizeConstants.DEFAULT_PRODUCT_SIZE,
                ProductSizeConstants.DEFAULT_AMOUNT_FACTOR,
                DEFAULT_AMOUNT, null);
    }

    @Override
    protected void mutateItem(ProductionDocumentItem item) {
        // do nothing
    }
}
