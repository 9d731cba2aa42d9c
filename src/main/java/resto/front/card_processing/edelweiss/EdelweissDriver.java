/*
 * Processing driver for Edelweiss cards that is not an agent driver. isAgentDriver returns false,
 * while the agent model and driver name accessors throw, so callers must check isAgentDriver
 * first. The settings object is created by the constructor and exposed for reading.
 */
package resto.front.card_processing.edelweiss;

import resto.RestoException;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.agent.AgentOkDeviceResult;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDriver;

@DataClass
public class EdelweissDriver
    extends CardProcessingDriver
{
    /**
     * Настройки драйвера Edelweiss.
     */
    private EdelweissDriverSettings edelweissDriverSettings;

    /**
     * Creating the settings here means getEdelweissSettings returns a default settings instance
     * instead of null.
     */
    @ConstructorWithoutArgs( publicInSharp = true )
    protected EdelweissDriver()
    {
        edelweissDriverSettings = new EdelweissDriverSettings();
    }

    public EdelweissDriverSettings getEdelweissSettings()
    {
        return edelweissDriverSettings;
    }

    @Override
    public String getFriendlyModel()
    {
        // Display name shown to users for this driver.
        return "Процессинг Эдельвейс";
    }

    @Override
    public String getAgentModel()
    {
        // Refuses with a RestoException because this driver cannot be created on the service.
        throw RestoException.format( "Edelweiss driver cannot be created on service." );
    }

    @Override
    public String getDriverName()
    {
        // Same refusal as getAgentModel.
        throw RestoException.format( "Edelweiss driver cannot be created on service." );
    }

    @Override
    public boolean isAgentDriver()
    {
        return false;
    }

    public void payOut( EdelweissCard card, EdelweissCardTransaction cardTxn, Callback<AgentOkDeviceResult> callback )
    {
        // Nothing to do at this moment
    }
}
