package resto.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.IncorrectReferenceException;
import resto.MissingReference;
import resto.core.RestoServiceLocator;
import resto.db.metadata.ForeignKeysHelper;

/**
 * Проверка, что сущности ссылаются только на существующие сущности.
 */
public class EntitiesReferenceChecker {

    /**
     * Каждая сущность, на которую ссылаются поля entities, должна быть в менеджере сущностей
     * или среди allowedEntities; иначе — {@link IncorrectReferenceException} со всеми такими ссылками.
     */
    public void validateAfterDeserialization(@NotNull Iterable<? extends CachedEntity> entities,
                                             @NotNull Set<CachedEntity> allowedEntities) {
        // The entity manager is taken once per call; every reference not in allowedEntities is
        // checked against it.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Broken references are collected first, so one exception reports all of them, not just
        // the first.
        List<MissingReference> missing = new ArrayList<>();
        for (CachedEntity entity : entities) {
            for (Map.Entry<String, CachedEntity> reference : ForeignKeysHelper.getAllReferencedEntities(entity).entrySet()) {
                CachedEntity referenced = reference.getValue();
                if (!isUnchecked(entity.getClass(), reference.getKey())
                        && !allowedEntities.contains(referenced) && !em.contains(referenced)) {
                    missing.add(new MissingReference(referenced, entity, reference.getKey()));
                }
            }
        }
        // An empty entities iterable, or one without references, passes without error.
        if (!missing.isEmpty()) {
            throw new IncorrectReferenceException(missing);
        }
    }

    /** Поле ссылки помечено {@link UncheckedReference}; path — имя поля, возможно с индексом. */
    private static boolean isUnchecked(Class<?> cls, String path) {
        // For an indexed path such as "items[3]" the field name is "items"; a path without "[" is
        // used whole.
        String fieldName = path.contains("[") ? path.substring(0, path.indexOf('[')) : path;
        // getDeclaredField sees only the fields declared in that one class, so the loop walks up
        // the superclasses. The first class that declares the name decides.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName).isAnnotationPresent(UncheckedReference.class);
            } catch (NoSuchFieldException e) {
                // поле объявлено в предке
            }
        }
        // No class in the chain declares the field, so the reference is checked.
        return false;
    }
}
