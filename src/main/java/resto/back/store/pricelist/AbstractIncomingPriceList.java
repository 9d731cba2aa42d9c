/*
 * Base for time-table price lists valid over a date range and keyed by TKey. It owns its items
 * through a cascading, eagerly loaded one-to-many collection where removal is a deleted flag:
 * getItems and validation skip flagged items, while getAllItems and getItemsCount see every item.
 */
package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Cascade;
import org.jetbrains.annotations.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;
import resto.validate.ValidationInfo;

/**
 * Прайс-лист на приход, действующий в интервале дат: позиции с ценами товаров по фасовкам.
 *
 * @param <TKey>  ключ расписания прайс-листов
 * @param <TItem> позиция прайс-листа
 */
@MappedSuperclass
@AccessType("field")
public abstract class AbstractIncomingPriceList<TKey, TItem extends AbstractIncomingPriceListItem>
        extends AbstractKeyedTimeTableItem<TKey> {

    /** Все позиции, включая помеченные удалёнными */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "priceList", nullable = false)
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @NotNull
    private List<TItem> items = new ArrayList<>();

    @ConstructorWithoutArgs
    protected AbstractIncomingPriceList() {
    }

    protected AbstractIncomingPriceList(@NotNull Date dateFrom, @NotNull Date dateTo) {
        // Only the start date goes to the base constructor; the end date is applied afterwards
        // through setDateTo.
        super(dateFrom);
        setDateTo(dateTo);
    }

    /**
     * @return неудалённые позиции
     */
    @NotNull
    public List<TItem> getItems() {
        // Builds a new filtered list on each call, so adding to it does not change the price list;
        // changes go through getAllItems.
        return items.stream().filter(item -> !item.isDeleted()).collect(Collectors.toList());
    }

    /**
     * @return все позиции, включая удалённые (изменяемый список)
     */
    @NotNull
    public List<TItem> getAllItems() {
        return items;
    }

    /**
     * Counts flagged-deleted items too: with 3 items of which 1 is deleted this returns 3, while
     * getItems().size() is 2.
     */
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
        super.validate(info);
        // Only live items are checked, so a flagged-deleted item with bad data does not fail
        // validation.
        for (TItem item : getItems()) {
            item.validateItem(info);
        }
    }
}
