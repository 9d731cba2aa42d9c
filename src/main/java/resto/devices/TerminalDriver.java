/*
 * Driver for registered terminals: it reports a localized model name and uses its own simple class
 * name as both agent model and driver name.
 */
package resto.devices;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;

/**
 * Класс для регистрации "новых" терминалов
 *
 */
@DataClass
public class TerminalDriver implements AgentDriver
{
    @Override
    public String getFriendlyModel() {
        return LocalizationUtil.getMessage(RestoServerResources.TerminalDriver_Registered);
    }

    @Override
    public String getAgentModel() {
        return TerminalDriver.class.getSimpleName();
    }

    @Override
    public String getDriverName()
    {
        return TerminalDriver.class.getSimpleName();
    }
}
