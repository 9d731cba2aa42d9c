package resto.incentive;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Способ отбора блюд для программы мотивации: тип отбора и выбранные элементы
 * (товары, группы или категории; для всего меню - пусто).
 */
@DataClass
public class SearchInfo {

    @NotNull
    private final SearchType searchType;

    /**
     * Held as Object so one set can carry products, groups or categories, depending on the search
     * type.
     */
    @NotNull
    private final Set<Object> elements;

    @ConstructorWithoutArgs
    protected SearchInfo() {
        // Without arguments the search covers the whole menu with no elements.
        searchType = SearchType.ALL_MENU;
        elements = new HashSet<>();
    }

    public SearchInfo(@NotNull SearchType searchType, @NotNull Set<?> elements) {
        this.searchType = searchType;
        // Copied so later changes to the caller's set do not reach this object.
        this.elements = new HashSet<>(elements);
    }

    @NotNull
    public SearchType getSearchType() {
        return searchType;
    }

    @NotNull
    public Set<?> getElements() {
        return elements;
    }
}
