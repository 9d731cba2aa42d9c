package resto.db;

import java.io.Serializable;

import org.hibernate.type.Type;

/**
 * Слушатель записи сущностей в базу через Hibernate (по смыслу — {@link org.hibernate.Interceptor}).
 * Методы, возвращающие true, изменили массив состояния.
 */
public interface SyncEntityToDbListener {

    /**
     * Arrays are parallel: state[i] holds propertyNames[i], whose type is types[i].
     */
    boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);

    boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState,
                         String[] propertyNames, Type[] types);

    void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types);
}
