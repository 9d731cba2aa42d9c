package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Сообщение об успешной печати.
 */
@DataClass
public class AgentPrintOkResult extends AgentOkResult {
    /**
     * Имя принтера, которое было передано в задании.
     */
    private String printerName;

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentPrintOkResult() {
    }

    /**
     * Конструктор.
     *
     * @param printerName Имя принтера.
     */
    public AgentPrintOkResult(String printerName) {
        // Only the printer name is set; warnings stay false.
        this.printerName = printerName;
    }

    /**
     * Вернет имя принтера, которое было передано в задании.
     *
     * @return Имя принтера, которое было передано в задании.
     */
    public String getPrinterName() {
        return printerName;
    }
}
