package resto.back.timetable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.RestoException;
import resto.chain.menu.dao.WithDocumentIdNumberNotNull;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.DateUtils;
import resto.utils.Pair;

/**
 * Расписание, определяющее конфликты вставки и обновления элементов в нем<br/> Для определения конфликтов используются
 * правила из {@link KeyedTimeTableItem}, а также дополнительные условия:
 * <ul>
 * <li>Две позиции с одинаковыми датами начала интервала применения не могут существовать в расписании одновременно.</li>
 * <li>Процесс вставки или обновления позиции расписания добавлял ограничения на дату окончания для смежных позиций ранее
 * действующих позиций.</li>
 * </ul>
 */
public abstract class ConflictAwareTimeTable<TKey, TItem extends CachedEntity & KeyedTimeTableItem<TKey> & WithDocumentIdNumberNotNull>
        extends TimeTable<TKey, TItem> {

    @NotNull
    protected final EntityManager em;

    protected ConflictAwareTimeTable(@NotNull TimeTableItemDao<TKey, TItem> itemDao,
            @NotNull EntityManager entityManager) {
        super(itemDao);
        this.em = entityManager;
    }

    /**
     * Определяет, нужно ли искать конфликтующие сущности для новой вставляемой позиции
     */
    protected abstract boolean isConflictSearchNeeded(@NotNull TItem newItem);

    /**
     * Находит в текущем расписании позиции, конфликтующие с заданными по дате вставки, согласно правилам конфликтов и
     * режиму поиска.
     *
     * @param mode       режим поиска
     * @param insertDate дата вставки
     * @param newItems   вставляемые позиции
     * @return Map, где ключ - входная позиция, а значение - список конфликтующих позиций для данной позиции
     */
    @NotNull
    protected abstract Map<TItem, Collection<TItem>> findConflictingItems(@NotNull SearchMode mode,
            @NotNull Date insertDate,
            @NotNull Collection<TItem> newItems);

    /**
     * Находит в текущем расписании позиции, конфликтующие с заданной по дате вставки, согласно правилам конфликтов и
     * режиму поиска.
     *
     * @param mode    режим поиска, который определяет, каким в итоге будет список возвращаемых позиций
     * @param newItem вставляемая позиция
     * @return конфликтующие позиции с указанной позицией вставки
     */
    @NotNull
    protected Collection<TItem> findConflictingItems(@NotNull SearchMode mode, @NotNull TItem newItem) {
        // Runs the batch search for a single item; returns an empty set when the item has no entry
        // in the result.
        return findConflictingItems(mode, newItem.getDateFrom(), Collections.singleton(newItem))
                .getOrDefault(newItem, new HashSet<TItem>());
    }

    @Override
    protected boolean isRecomputeNeeded(@Nullable TItem newItem, @Nullable TItem oldItem) {
        return false;
    }

    @Nullable
    @Override
    protected TItem insertItemInternal(TItem newItem, boolean deleteItemWithSameDate) {
        if (!isConflictSearchNeeded(newItem)) {
            return super.insertItemInternal(newItem, deleteItemWithSameDate);
        }

        Date newItemDate = newItem.getDateFrom();
        // Dates after MAX_DATE are rejected because the item's end would be clamped to MAX_DATE
        // and lie before its start.
        if (newItemDate.after(DateUtils.MAX_DATE)) {
            throw RestoException.format("Illegal from date: %s", DateUtils.TIMESTAMP_FORMAT.format(newItemDate));
        }

        Collection<TItem> conflictItems = findConflictingItems(SearchMode.CURRENT_INCLUDING, newItem);

        // First pass removes items starting on exactly the same date, or refuses the insert when
        // replacing is not allowed.
        boolean deleted = false;
        for (TItem conflictItem : conflictItems) {
            if (DateUtils.areEqual(conflictItem.getDateFrom(), newItemDate)) {
                if (deleteItemWithSameDate) {
                    deleteItemInternal(conflictItem);
                    deleted = true;
                } else {
                    throw RestoException.format("Cannot insert new item with id %s and key %s: "
                                    + "there is another item with id %s and key %s that have same date: %s",
                            newItem.getId(), newItem.getKey(), conflictItem.getId(), conflictItem.getKey(),
                            new LocalDate(newItemDate));
                }
            }
        }
        // After deletions the neighbouring items' ranges change, so conflicts are searched again
        // before trimming.
        if (deleted) {
            conflictItems = findConflictingItems(SearchMode.CURRENT_INCLUDING, newItem);
        }

        for (TItem conflictItem : conflictItems) {
            // An item ending on or before the new start would be lengthened by setting its end to
            // that start, so the insert is refused.
            if (DateUtils.isBeforeOrEqual(conflictItem.getDateTo(), newItemDate)) {
                throw RestoException.format("Cannot insert new item with id %s and key %s: "
                                + "it would extend length of item %s %s from %s..%s to %s..%s.",
                        newItem.getId(), newItem.getKey(), conflictItem.getId(), conflictItem.getKey(),
                        new LocalDate(conflictItem.getDateFrom()), new LocalDate(conflictItem.getDateTo()),
                        new LocalDate(conflictItem.getDateFrom()), new LocalDate(newItemDate));
            }

            conflictItem.setDateTo(newItemDate);//Важно двигать дату окончания до вставки новой позиции
        }

        // The new item's end is set to the nearest next start before it is saved.
        extendDateTo(Collections.singleton(newItem));
        em.mergeSaveOrUpdate(newItem);

        // Always null on this path; the conflict-aware insert returns no replaced item.
        return null;
    }

    @Nullable
    @Override
    protected TItem deleteItemInternal(TItem deletingItem) {
        if (!isConflictSearchNeeded(deletingItem)) {
            return super.deleteItemInternal(deletingItem);
        }

        // A deep copy shifted 1 ms earlier finds the item just before the deleted one without
        // changing the deleted item itself.
        TItem previousSearchItem = XMLConverter.INSTANCE.deepClone(deletingItem, false);
        // Нужно, чтобы получить позицию расписания перед удаляемой позицией
        previousSearchItem.setDateFrom(new Date(previousSearchItem.getDateFrom().getTime() - 1));

        Collection<TItem> conflictingItems = findConflictingItems(SearchMode.PREVIOUS, previousSearchItem);
        //удаляем позицию
        em.delete(deletingItem);

        //расширяем позицию(позиции) до появившихся/расширившихся конфликтующих позиций
        extendDateTo(conflictingItems);

        return null;
    }

    /**
     * Для позиций, с наложенными ограничениями на дату окончания более ранними позициями, заменяем дату окончания на
     * ближайшую к ней дату начала последующей позиции расписания.
     */
    private void extendDateTo(@NotNull Collection<TItem> newItems) {
        // Items are grouped by document and start date so each group needs one NEXT search.
        Map<Pair<Guid, Date>, Collection<TItem>> groupedByDocumentId = new HashMap<>();
        for (TItem appliedItem : newItems) {
            // Resets each end to its limit first, so the result is the earliest of the limit and
            // the next starts found.
            appliedItem.setDateTo(appliedItem.getDateToLimit());
            groupedByDocumentId.computeIfAbsent(Pair.create(appliedItem.getDocumentId(), appliedItem.getDateFrom()),
                    id -> new ArrayList<>()).add(appliedItem);
        }

        Map<TItem, Collection<TItem>> conflictItems = new LinkedHashMap<>();
        groupedByDocumentId.values().forEach(group -> {
            Date date = group.iterator().next().getDateFrom();
            conflictItems.putAll(findConflictingItems(SearchMode.NEXT, date, group));
        });

        for (Map.Entry<TItem, Collection<TItem>> e : conflictItems.entrySet()) {
            Collection<TItem> conflicts = e.getValue();
            Date extendTo = e.getKey().getDateTo();
            for (TItem ci : conflicts) {
                // Keeps the earliest next start: with an end of MAX_DATE and next starts on 10 and
                // 7 March, the end becomes 7 March.
                extendTo = DateUtils.isBeforeOrEqual(extendTo, ci.getDateFrom()) ? extendTo : ci.getDateFrom();
            }
            e.getKey().setDateTo(extendTo);
        }
    }

    /**
     * Режим поиска по существующему расписанию позиций, конфликтующих с позицией вставки или применяемых при вставке
     * новой позиции.<br/>
     */
    public enum SearchMode {
        PREVIOUS(true, false, false),
        CURRENT_EXCLUDING(false, false, false),
        CURRENT_INCLUDING(false, false, true),
        NEXT(false, true, false);

        private final boolean getPrevItems;
        private final boolean getNextItems;
        private final boolean includeSameDocument;

        SearchMode(boolean getPrevItems, boolean getNextItems, boolean includeSameDocument) {
            this.getPrevItems = getPrevItems;
            this.getNextItems = getNextItems;
            this.includeSameDocument = includeSameDocument;
        }

        public boolean isGetPrevItems() {
            return getPrevItems;
        }

        public boolean isGetNextItems() {
            return getNextItems;
        }

        public boolean isIncludeSameDocument() {
            return includeSameDocument;
        }
    }
}
