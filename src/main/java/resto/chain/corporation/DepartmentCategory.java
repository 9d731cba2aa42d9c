/*
 * Cached entity with a localizable name and nothing else. PersistedEntityLoader loads it, and its
 * only constructor is protected.
 */
package resto.chain.corporation;

import resto.db.DataClass;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Категория подразделений (для группировки подразделений в отчётах).
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class DepartmentCategory extends LocalizableNamePersistedEntity {

    protected DepartmentCategory() {
    }
}
