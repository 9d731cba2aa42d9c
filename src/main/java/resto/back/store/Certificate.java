/*
 * Named, persisted and cached certificate entity with no fields of its own. Only a protected
 * no-argument constructor is declared, so instances come from subclasses, this package or
 * reflection.
 */
package resto.back.store;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Сертификат на товар.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Certificate extends LocalizableNamePersistedEntity {

    @ConstructorWithoutArgs
    protected Certificate() {
    }
}
