/*
 * Describes the TRPOS card-processing driver: a localized display name, a non-agent flag, and
 * exceptions in place of the agent model and driver name.
 */
package resto.front.card_processing.trpos;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.CardSystemMapping;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

@DataClass
public class TrposDriver extends CardProcessingDriver {
    /**
     * Each instance gets its own new CardSystemMapping, including instances built through the
     * no-argument constructor.
     */
    private final CardSystemMapping cardSystemMapping = new CardSystemMapping();
    
    @ConstructorWithoutArgs(publicInSharp = true)
    protected TrposDriver() {
    }

    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.TRPOS_driver);
    }

    @Override
    public String getAgentModel() {
        throw RestoException.format("TRPOS driver cannot be created on service.");
    }

    @Override
    public String getDriverName() {
        throw RestoException.format("TRPOS driver cannot be created on service.");
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
}
