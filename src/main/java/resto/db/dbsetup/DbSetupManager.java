/*
 * Declares a lookup that returns the DbSetup to use for a given Edition.
 */
package resto.db.dbsetup;

import resto.customization.Edition;

public interface DbSetupManager {

    DbSetup getDbSetup(Edition edition);
}
