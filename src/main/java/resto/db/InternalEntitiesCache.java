package resto.db;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Сущности, уже записанные целиком в текущий документ XML: повторно они пишутся ссылкой.
 */
public class InternalEntitiesCache {

    /**
     * This set compares by identity, so two distinct objects equal by id (Entity.equals) are each
     * treated as new.
     */
    private final Set<Object> written = Collections.newSetFromMap(new IdentityHashMap<>());

    /** @return true, если сущность встретилась впервые */
    public boolean add(Object entity) {
        return written.add(entity);
    }
}
