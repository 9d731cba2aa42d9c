/*
 * Persisted, root-cached entity loaded through PersistedEntityLoader, holding a code, a two-letter
 * code, a three-letter code and a name, all updatable and defaulting to empty strings.
 */
package resto.back.store;

import resto.db.DefaultString;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Источник прихода
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class SourceNature extends PersistedEntity {
    @Updatable
    @DefaultString("")
    private String code;
    @Updatable
    @DefaultString("")
    private String twoLettersCode;
    @Updatable
    @DefaultString("")
    private String threeLettersCode;
    @Updatable
    @DefaultString("")
    private String name;
}
