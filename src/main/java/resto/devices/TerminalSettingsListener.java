package resto.devices;

import resto.db.Guid;

/**
 * Слушатель изменений настроек рабочего места
 *
 */
public interface TerminalSettingsListener
{
    /**
     * Called with the id of the terminal whose settings were saved.
     */
    void onChangeSettings(Guid terminalId);
}
