/*
 * Card processing driver for account-number payments that carries its connection settings and
 * reports itself as a non-agent driver. Asking it for an agent model or driver name throws, so
 * these may only be read where isAgentDriver() is true, which it never is here.
 */
package resto.front.card_processing.epitome;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDriver;

@DataClass
public class EpitomeDriver extends CardProcessingDriver {

    /**
     * Initialised inline so that a freshly constructed driver returns a settings object from
     * getEpitomeSettings() instead of null.
     */
    private EpitomeDriverSettings epitomeDriverSettings = new EpitomeDriverSettings();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EpitomeDriver() {
    }

    public EpitomeDriverSettings getEpitomeSettings() {
        return epitomeDriverSettings;
    }

    @Override
    public String getFriendlyModel() {
        return "Процессинг Epitome PMS";
    }

    /**
     * Throws a RestoException on every call, as getDriverName() does, because this driver has no
     * service-side model.
     */
    @Override
    public String getAgentModel() {
        throw RestoException.format("Epitome driver cannot be created on service.");
    }

    @Override
    public String getDriverName() {
        throw RestoException.format("Epitome driver cannot be created on service.");
    }

    @Override
    public boolean isAgentDriver() {
        return false;
    }
	
	public void payOut(EpitomeCard card, EpitomeCardTransaction trans, Callback<AgentOkDeviceResult> callback) {
	
	}
}
