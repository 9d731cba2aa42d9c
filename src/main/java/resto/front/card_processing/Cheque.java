package resto.front.card_processing;

import resto.db.DataClass;
import resto.devices.IPrinterDevice;

/**
 * Implementations render themselves to a printer and report whether enough data has been filled in
 * to print.
 */
@DataClass
public interface Cheque
{
    /**
     * Печатает чек на принтере
     * 
     * @param printer
     */
    void print( IPrinterDevice printer );

    /**
     * Возвращает true, если чек заполнен.
     * 
     * @return true если чек заполнен данными.
     */
    boolean isCompleted();
}
