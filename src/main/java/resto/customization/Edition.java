/*
 * Contract for a product edition; EditionManager stores editions by getId, so each edition needs a
 * distinct id.
 */
package resto.customization;

import resto.core.RestoServiceLocator;
import resto.db.dbsetup.DbSetup;
import resto.db.dbsetup.DbSetupManager;

public interface Edition {

    public String getId();

    public boolean isChain();

    public String getProductName();

    public String getFrontName();

    /**
     * Looks up the DbSetupManager through the service locator on every call and passes this
     * edition to it.
     */
    default DbSetup getDbSetup() {
        return RestoServiceLocator.get(DbSetupManager.class).getDbSetup(this);
    }

    public boolean needOpenPersonalSession();

    public boolean needDisplayReceipts();
}
