package resto.db;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Набор объектов (сущностей и элементов обновления), присланных клиентом одним вызовом.
 */
@DataClass
public class IsolatedEntitiesContext {

    @NotNull
    private List<Object> entities = new ArrayList<>();

    @ConstructorWithoutArgs
    protected IsolatedEntitiesContext() {
    }

    @NotNull
    public List<Object> getEntities() {
        // This returns the live list, so callers change the context's contents directly.
        return entities;
    }
}
