package resto.devices;

import resto.db.DataClassEntityField;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;

/**
 * Интерфейс для устройств, поддерживающих функцию печати.
 */
@DataClassEntityField
public interface IPrinterDevice {

    /**
     * Печатает на чековом/принтере текст {@code text}.
     *
     * @param text     текст, который нужно напечатать на чековом/принтере.
     *                 Не должен быть {@code null};
     * @param callback - результат выполнения печати
     */
    void print(String text, Callback<AgentOkResult> callback);

    /**
     * Возвращает дружественное имя устройства.
     *
     * @return дружественное имя устройства
     */
    String getFriendlyName();


    /**
     * Line widths for fonts 0, 1 and 2. PrinterDevice.print fits text to the font 2 width before
     * sending it.
     */
    int getFont0Width();

    int getFont1Width();

    int getFont2Width();
}
