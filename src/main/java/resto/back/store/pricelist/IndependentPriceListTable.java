/*
 * Time table of independent price lists, all kept under one key, with an added lookup of a single
 * item by date, native product and container.
 */
package resto.back.store.pricelist;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDaoFactory;
import resto.db.Guid;

@SuppressWarnings("UnusedDeclaration")
public class IndependentPriceListTable extends TimeTable<IndependentPriceListKey, IndependentPriceList> {

    public IndependentPriceListTable(TimeTableItemDaoFactory itemDaoFactory) {
        super(IndependentPriceList.class, IndependentPriceList.KEY, itemDaoFactory);
    }

    /**
     * Always reports that replacing an item needs no recomputation.
     */
    @Override
    protected boolean isRecomputeNeeded(IndependentPriceList newItem, IndependentPriceList oldItem) {
        return false;
    }

    /**
     * Возвращает позицию прайс-листа, актуального на указанную дату, для товара и фасовки.
     */
    @Nullable
    public IndependentPriceListItem getItemByDate(@NotNull Date date, @NotNull Product nativeProduct, @Nullable Guid containerId) {
        // All independent lists share KEY_EMPTY, so the date alone picks the list.
        IndependentPriceList priceList = getByDate(IndependentPriceList.KEY_EMPTY, date);
        if (priceList == null) {
            return null;
        }

        // An item matches only if both its native product and its container id equal the
        // arguments. A null containerId therefore matches nothing, since equals returns false for
        // null. If several items match, findAny may return any one of them.
        return priceList
                .getItems()
                .stream()
                .filter(s -> s.getNativeProduct().equals(nativeProduct) && s.getContainerId().equals(containerId))
                .findAny()
                .orElse(null);
    }
}
