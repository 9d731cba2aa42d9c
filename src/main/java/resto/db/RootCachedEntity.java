package resto.db;

import resto.db.loaders.CachedEntityLoader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Корневой класс кэшируемых сущностей: задаёт загрузчик, которым сущности этого класса
 * (и его наследников) читаются в кэш.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RootCachedEntity {

    /**
     * Raw type, so any loader class fits; its entity type is not checked against the annotated
     * class.
     */
    @SuppressWarnings("rawtypes")
    Class<? extends CachedEntityLoader> loader();

    /** Наследники хранятся в таблице корневого класса. */
    boolean inheritance() default false;
}
