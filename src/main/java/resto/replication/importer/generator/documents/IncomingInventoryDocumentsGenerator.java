/*
 * Builds inventory documents against a store taken from RandomEntityChooser, using the cafe's
 * inventory surplus and shortage accounts, with step INVALID. Each item is a random product in its
 * main unit, at price 100.00 and amount 10.00, with status RECALC and the text "Generated".
 * Because mutateItem leaves items unchanged, every generated document keeps the template's item
 * values.
 */
package resto.replication.importer.generator.documents;

import java.math.BigDecimal;

import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInventoryStep;
import resto.back.store.InventoryItemStatus;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.CafeSetup;
import resto.replication.importer.generator.RandomEntityChooser;

public class IncomingInventoryDocumentsGenerator extends AbstractDocumentsGenerator<IncomingInventoryItem, IncomingInventory> {
    private static final BigDecimal DEFAULT_AMOUNT = new BigDecimal("10.00");
    private static final BigDecimal DEFAULT_PRICE = new BigDecimal("100.00");

    @Override
    public IncomingInventory createTemplate() {
        // The surplus account is passed before the shortage account; the constructor takes them by
        // position.
        return new IncomingInventory(
                createDocumentNumber(),
                getDate(),
                IncomingInventoryStep.INVALID,
                RandomEntityChooser.getRandomEntity(Store.class),
                CafeSetup.getCafe().getAccounts().getInventorySurplus(),
                CafeSetup.getCafe().getAccounts().getInventoryShortage());
    }

    @Override
    protected IncomingInventoryItem createItem(IncomingInventory document, int number) {
        // A product is drawn for each template item, so one document can list the same product
        // more than once.
        Product product = RandomEntityChooser.getRandomEntity(Product.class);
        BigDecimal price = DEFAULT_PRICE;
        BigDecimal amount = DEFAULT_AMOUNT;
        return new IncomingInventoryItem(
                document,
                number,
                0,
                product,
                product.getMainUnit(),
                price,
                amount,
                InventoryItemStatus.RECALC,
                "Generated");
    }

    @Override
    protected void mutateItem(IncomingInventoryItem item) {
        // do nothing
    }
}
