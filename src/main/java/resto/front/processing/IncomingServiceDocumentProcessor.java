/*
 * Turns sales of service products into automatic incoming service documents. getHeader finds the
 * revenue account from the service fee configured for the sold product and takes the department
 * from the event, and createNewDocumentSpecific builds the document from that header.
 * updateItemStub adds each event's sum and amount into an ItemStub. createNewItem or updateItem
 * then write the stub into a document line with the sum negated and the amount kept as is. One
 * shared INSTANCE is exposed.
 */
package resto.front.processing;

import java.math.BigDecimal;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.accounting.Account;
import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductKey;
import resto.back.store.dao.LoadedProductsDao;
import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.front.ServiceFee;

@DataClass
public class IncomingServiceDocumentProcessor extends AbstractDocumentProcessor<IncomingServiceHeader, ItemSaleEvent, IncomingServiceItem, IncomingService> {

    public static final IncomingServiceDocumentProcessor INSTANCE = new IncomingServiceDocumentProcessor();

    public IncomingServiceHeader getHeader(ItemSaleEvent itemSaleEvent) {
        ServiceFee feeInfo = RestoServiceLocator.get(LoadedProductsDao.class).getServiceFee(itemSaleEvent.getProduct());
        if (feeInfo == null) {
            // A service with no fee record cannot be given a revenue account, so the header is
            // refused outright.
            throw RestoException.format("Cannot find ServiceFee for service %s", itemSaleEvent.getProduct());
        }
        Account revenueAccount = feeInfo.getAccount();
        return new IncomingServiceHeader(
                SessionWriteoffHelper.calculateDateIncoming(itemSaleEvent, getDocumentType()),
                itemSaleEvent.getConception(),
                itemSaleEvent.getSessionId(),
                revenueAccount,
                Objects.requireNonNull(itemSaleEvent.getDepartment(), () -> String.format("Field department is null %s", itemSaleEvent)));
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.INCOMING_SERVICE;
    }

    @Override
    public boolean isNdsSupported() {
        return true;
    }

    @NotNull
    @Override
    protected IncomingService createNewDocumentSpecific(IncomingServiceHeader header) {
        IncomingService incomingService = new IncomingService(
                Guid.next(),
                "",
                header.getDateIncoming().toDate(),
                null,
                header.getDepartment(),
                header.getRevenueAccount(),
                CafeSetup.getCafe().getAccounts().getRevenueIncoming());
        incomingService.setAutomatic(true);
        return incomingService;
    }

    @Override
    public IncomingServiceItem createNewItem(IncomingService document, ItemStub stub) {
        // The line number is the current item count plus one, taken before the item is added
        // below, so the first line is 1. The price starts at zero and is recomputed from the sum
        // right after.
        IncomingServiceItem item = new IncomingServiceItem(document.getItems().size() + 1,
                stub.getProduct(),
                BigDecimal.ZERO,
                stub.getAmount(),
                stub.getSum().negate(),
                stub.getProduct().getMainUnit(),
                stub.getProduct().getMainUnit(),
                document,
                null);
        item.setId(Guid.next());
        item.setActualUnitWeight(stub.getProduct().getUnitWeight());
        item.setCode(stub.getProduct().getCode());
        item.setSplitVat(stub.isSplitVat());
        item.recomputeAndUpdatePriceWithSum();
        // Without NDS the sum and the sum without NDS are the same, so the price without NDS
        // equals the price.
        item.setSumWithoutNds(item.getSum());
        item.recomputeAndUpdatePriceWithoutNds();
        document.addItem(item);
        return item;
    }

    @Override
    public void updateItem(IncomingServiceItem item, ItemStub stub) {
        item.setSum(item.getSum().add(stub.getSum().negate()));
        // Unlike the sum, the amount is added without negation, matching createNewItem, which also
        // keeps the stub amount's sign.
        item.setAmount(item.getAmount().add(stub.getAmount()));
        item.setSplitVat(stub.isSplitVat());
        item.setSumWithoutNds(item.getSumWithoutNds().add(stub.getSum().negate()));
        item.recomputeAndUpdatePriceWithSum();
        item.setSumWithoutNds(item.getSum());
        item.recomputeAndUpdatePriceWithoutNds();
    }

    /**
     * Accumulates {@code itemSaleEvent} into {@code stub} for the given {@code productKey}
     *
     * @param productKey product key
     * @param stub       stub
     * @param itemSaleEvent event
     */
    @Override
    public void updateItemStub(@NotNull ProductKey productKey, @NotNull ItemStub stub,
                               @NotNull ItemSaleEvent itemSaleEvent) {
        stub.setProduct(productKey.getProduct());
        // The NDS percent comes from the product key rather than the event, and unlike the
        // returned-invoice processor no store, NDS sum or discount is collected.
        stub.setNdsPercentIfSupported(productKey.getNdsPercent(), this);
        stub.setSplitVat(itemSaleEvent.isSplitVat());
        stub.setSum(stub.getSum().add(itemSaleEvent.getDishSum()));
        stub.setAmount(stub.getAmount().add(itemSaleEvent.getDishAmount()));
    }
}
