package resto.db.dbsetup;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.customization.Edition;

/**
 * Выбирает начальную настройку базы по редакции: бин {@link DbSetup} с тем же id, что у редакции.
 */
public class DbSetupManagerImpl implements DbSetupManager {

    @Override
    public DbSetup getDbSetup(Edition edition) {
        // The first bean whose id equals the edition id wins. With several matches, the iteration
        // order of the service map decides which one.
        for (DbSetup dbSetup : RestoServiceLocator.getInstance().getServices(DbSetup.class).values()) {
            if (dbSetup.getId().equals(edition.getId())) {
                return dbSetup;
            }
        }
        // A missing match is an error; there is no fallback setup.
        throw RestoException.format("No DbSetup for edition '%s'", edition.getId());
    }
}
