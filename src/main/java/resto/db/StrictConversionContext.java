package resto.db;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Контекст чтения, в котором ссылка на отсутствующую в менеджере сущность — ошибка.
 */
public class StrictConversionContext extends UpdatableConversionContext {

    public StrictConversionContext(EntityManager entityManager) {
        super(entityManager);
    }

    @NotNull
    @Override
    protected <T extends Entity> T onNotFound(@NotNull Class<T> cls, @NotNull Guid id) {
        // Throws instead of creating a stub, so this context never adds to
        // getUninitializedEntities.
        throw RestoException.format("Referenced entity not found: %s %s", cls.getSimpleName(), id);
    }
}
