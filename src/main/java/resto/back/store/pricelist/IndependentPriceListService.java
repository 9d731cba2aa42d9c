/*
 * Exposes remote operations for independent price lists, which are all stored in
 * IndependentPriceListTable under the single key IndependentPriceList.KEY_EMPTY. Saving reuses the
 * supplier service's date normalisation and validation. It collects every validation message and
 * stores each list, and only after that decides whether to fail. Reads go straight to the table
 * and return either every list or the one in force on a given date.
 */
package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.AllowableDeviationAction;
import resto.rpc.RemoteService;

/**
 * Сервис для работы с независимыми прайс-листами
 *
 */
@RemoteService(name = "independentPriceLists")
public class IndependentPriceListService {
    /**
     * Обновлен независимый прайс-лист с сохранением настроек корпорации
     */
    @Op
    public static PriceListSaveResult updatePriceListWithSettings(
            @Arg("priceLists") Collection<IndependentPriceList> priceLists,
            @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
            @Arg("saveWithErrors") boolean saveWithErrors,
            @Arg("defaultDeviationAction") AllowableDeviationAction defaultDeviationAction
    ) {
        // The update runs first. If it throws because of validation errors, the corporation's
        // default deviation action is left unchanged.
        PriceListSaveResult result = updatePriceLists(priceLists, deleteItemWithSameDate, saveWithErrors);
        Corporation corporation = CorporationService.getCorporation();
        corporation.setDefaultDeviationAction(defaultDeviationAction);
        return result;
    }

    /**
     * Each list is normalised, validated and handed to the table in that order, so checkPriceList
     * sees the truncated dates and the stamped modification info. Lists are stored even when they
     * produce messages. The throw comes only after the loop, when saveWithErrors is false and at
     * least one message was gathered. Example: with two lists, the second having one error, and
     * saveWithErrors false, both are passed to insertOrUpdateItem and then a DisplayableException
     * carrying that single line is thrown.
     */
    private static PriceListSaveResult updatePriceLists(
            @Arg("priceLists") Collection<IndependentPriceList> priceLists,
            @Arg("deleteWithSameDate") boolean deleteItemWithSameDate,
            @Arg("saveWithErrors") boolean saveWithErrors) {
        IndependentPriceListTable priceListTable = RestoServiceLocator.get(IndependentPriceListTable.class);
        List<String> messages = new ArrayList<>();
        for (IndependentPriceList priceList : priceLists) {
            SupplierPriceListService.fixDates(priceList);
            messages.addAll(SupplierPriceListService.checkPriceList(priceList));
            priceListTable.insertOrUpdateItem(priceList, deleteItemWithSameDate);
        }
        if (!saveWithErrors && !messages.isEmpty()) {
            throw new DisplayableException(String.join("\n", messages));
        }
        // With saveWithErrors true the messages, possibly none, are returned to the caller instead
        // of being thrown.
        return new PriceListSaveResult(messages);
    }

    /**
     * Удаляет независимый прайс-лист по его идентификатору.
     */
    @Op
    public static void deletePriceList(@Arg("priceListId") Guid priceListId) {
        IndependentPriceListTable priceListTable = RestoServiceLocator.get(IndependentPriceListTable.class);
        priceListTable.deleteItem(priceListId, false);
    }

    /**
     * Возвращает список всех независимых прайс-листов системы.
     */
    @Op
    public static Collection<IndependentPriceList> getIndependentPriceListsAll() {
        // Independent lists all share KEY_EMPTY, so this returns every stored list rather than one
        // group.
        return RestoServiceLocator.get(IndependentPriceListTable.class).getAll(IndependentPriceList.KEY_EMPTY);
    }

    /**
     * Возвращает независимый прайс-лист актуальный на выбранную дату.
     */
    @Op
    @Nullable
    public static IndependentPriceList getIndependentPriceListByDate(@Arg("date") Date date) {
        // Returns null when no list is in force on the given date.
        return RestoServiceLocator.get(IndependentPriceListTable.class)
                .getByDate(IndependentPriceList.KEY_EMPTY, date);
    }

}
