/*
 * Remote operations for supplier price lists, plus helpers shared with the independent price list
 * service. Saving follows a fixed order per list: fixDates truncates the dates and stamps created
 * and modified info, checkPriceList collects validation errors, and then the table stores the
 * list. Whether the save fails is decided only after every list has been stored. Lookups resolve
 * supplier ids to User entities and query SupplierPriceListTable by supplier and date.
 * checkPriceListsOnProductUpdate guards product edits against type changes that clash with items
 * in any stored supplier or independent list.
 */
package resto.back.store.pricelist;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.DisplayableException;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.validate.SimpleValidationInfo;

/**
 * Методы работы с прайс-листами.
 *
 */
@RemoteService(name = "supplierPriceLists")
public class SupplierPriceListService {
    /**
     * Обновляет прайс-листы.
     *
     * @param deleteItemWithSameDate удалять ли при вставке элемент с такой же датой начала
     */
    @Op
    public static PriceListSaveResult updatePriceLists(
            @Arg("priceLists") Collection<SupplierPriceList> priceLists,
            @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
            @Arg("saveWithErrors") boolean saveWithErrors) {
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        List<String> messages = new ArrayList<>();
        // Each list is stored even if it yields messages. A DisplayableException with the messages
        // joined by newlines is thrown afterwards, and only when saveWithErrors is false.
        for (SupplierPriceList priceList : priceLists) {
            fixDates(priceList);
            messages.addAll(checkPriceList(priceList));
            priceListTable.insertOrUpdateItem(priceList, deleteItemWithSameDate);
        }
        if(!saveWithErrors && !messages.isEmpty()){
            throw new DisplayableException(String.join("\n", messages));
        }
        return new PriceListSaveResult(messages);
    }

    /**
     * Удаляет прайс-лист с идентификатором
     *
     * @param priceListId идентификатор прайс-листа поставщика
     */
    @Op
    public static void deletePriceList(@Arg("priceListId") Guid priceListId) {
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        priceListTable.deleteItem(priceListId, false);
    }

    /**
     * Возвращает прайс-листы поставщика.
     */
    @Op
    public static Collection<SupplierPriceList> getSupplierPriceLists(@Arg("supplierId") Guid supplierId) {
        // Resolves the supplier entity first, because the table is keyed by User and not by id.
        User supplier = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, supplierId);
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        return priceListTable.getAll(supplier);
    }

    /**
     * Возвращает прайс-лист, актуальный на указанную дату, заданного поставщика.
     */
    @Nullable
    private static SupplierPriceList getBySuppliersAndDate(Guid supplierId, Date date, SupplierPriceListTable priceListTable) {
        User supplier = RestoServiceLocator.get(EntityManager.class).getStrict(User.class, supplierId);
        return priceListTable.getByDate(supplier, date);
    }

    /**
     * Возвращает прайс-листы, актуальные на указанную дату, заданного списка поставщиков.
     */
    @Op
    @NotNull
    public static Collection<SupplierPriceList> getBySuppliersAndDate(
            @Arg("supplierIds") Collection<Guid> supplierIds,
            @Arg("date") Date date
    ) {
        // The HashSet drops lists that are equal, for example when the same supplier id appears
        // twice. addIgnoreNull skips suppliers with no list in force on the date. As a result the
        // output can hold fewer lists than supplierIds has ids.
        Collection<SupplierPriceList> priceLists = new HashSet<>();
        SupplierPriceListTable priceListTable = RestoServiceLocator.get(SupplierPriceListTable.class);
        for (Guid supplierId : supplierIds) {
            CollectionUtils.addIgnoreNull(priceLists, getBySuppliersAndDate(supplierId, date, priceListTable));
        }
        return priceLists;
    }

    /**
     * Проверка прайслиста на ошибки в валидации полей
     * @param priceList - проверяемый прайс-лист
     * @return сообщения с ошибками
     */
    public static List<String> checkPriceList(AbstractIncomingPriceList<?, ?> priceList){
        // Errors are only collected here; whether they block saving is left to the caller.
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        priceList.validate(validationInfo);
        return validationInfo.getErrorsList();
    }

    /**
     * Фикс дат прайс-листа предварительно и доп. поля даты добавления и изменения
     * @param supplierPriceList - прайс-лист поставщика
     */
    protected static void fixDates(AbstractIncomingPriceList<?, ?> supplierPriceList) {
        // Converting through Joda LocalDate keeps only the calendar day in the default time zone,
        // so 14:30 on some day becomes the start of that same day. Null dates are left as they
        // are.
        final Date dateFrom = supplierPriceList.getDateFrom();
        if (dateFrom != null) {
            supplierPriceList.setDateFrom(new LocalDate(dateFrom).toDate());
        }
        final Date dateTo = supplierPriceList.getDateTo();
        if (dateTo != null) {
            supplierPriceList.setDateTo(new LocalDate(dateTo).toDate());
        }

        // Both stamps share one timestamp and one user. Created info is set only when a list has
        // none yet, so saving it again keeps the original creation stamp.
        final User user = TerminalSessionImpl.getUserSafe();
        final Date currDate = new Date();
        supplierPriceList.setModifiedInfo(new OperationInfo(currDate, user));
        if (supplierPriceList.getCreatedInfo() == null){
            supplierPriceList.setCreatedInfo(new OperationInfo(currDate, user));
        }

        supplierPriceList.setModifiedInfo(new OperationInfo(currDate, user));
    }

    /**
     * Проверка того, что во всех прайс-листах при апдейте товара пользователь не использует
     * типы товаров, несовместимые с тем типом, который используется в прайс-листах в качестве сырья.
     * @param productToUpdate - товар, который пытаются обновить
     * @param originalProduct - оригинальный товар
     */
    public static void checkPriceListsOnProductUpdate(Product productToUpdate, @Nullable Product originalProduct) {
        // The scan runs only when an existing product changes type and its new type is forbidden
        // in price lists. New products and unchanged types pass without any scan.
        if (originalProduct != null && originalProduct.getType() != productToUpdate.getType() &&
                SupplierPriceListItem.FORBIDDEN_PRODUCT_TYPES.contains(productToUpdate.getType())) {
            // Raw casts let supplier and independent lists be merged into one collection and
            // scanned by the same loop.
            Collection<? extends AbstractIncomingPriceList<?, ? extends AbstractIncomingPriceListItem>> priceLists =
                    Lists.newArrayList();
            ((Collection)priceLists).addAll(RestoServiceLocator.get(EntityManager.class).getAll(SupplierPriceList.class));
            ((Collection)priceLists).addAll(RestoServiceLocator.get(EntityManager.class).getAll(IndependentPriceList.class));
            for (AbstractIncomingPriceList<?, ? extends AbstractIncomingPriceListItem> priceList : priceLists) {
                for (AbstractIncomingPriceListItem priceListItem : priceList.getItems()) {
                    Product nativeProduct = priceListItem.getNativeProduct();
                    // Items are matched by product id, while the type compared is the one on the
                    // item's native product as loaded. The first matching item with a different
                    // type throws, naming the new type.
                    if (nativeProduct.getId().equals(productToUpdate.getId()) &&
                            nativeProduct.getType() != productToUpdate.getType()) {
                        throw DisplayableException.error(RestoServerErrors.ProductTypeCannotBeChangedAsUsedInPriceLists,
                                new Object[]{LocalizationUtil.getEnumName(productToUpdate.getType())});
                    }
                }
            }
        }
    }
}
