package resto.back.cache;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Обновление кэша клиента: сущности, изменённые после ревизии клиента, и ревизия, до которой
 * клиент обновлён после их получения.
 *
 * @param <T> тип передаваемых сущностей
 */
@DataClass
public class EntitiesUpdate<T> {
    /** Ревизия, на которую актуальны данные */
    private int revision;

    @NotNull
    private List<T> items = new ArrayList<>();

    @ConstructorWithoutArgs
    protected EntitiesUpdate() {
    }

    public EntitiesUpdate(int revision, @NotNull List<T> items) {
        this.revision = revision;
        // The list is kept as passed and is not copied.
        this.items = items;
    }

    public int getRevision() {
        return revision;
    }

    @NotNull
    public List<T> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    @Override
    public String toString() {
        // Prints only the item count, so logging a large update stays short.
        return String.format("EntitiesUpdate{revision=%d, items=%d}", revision, items.size());
    }
}
