package resto.devices.agent;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Ошибка печати.
 */
@DataClass
public class AgentPrintErrorResult extends AgentErrorResult {
    /**
     * Имя принтера, которое было передано в задании.
     */
    private String printerName;

    /**
     * Внутренний конструктор.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    public AgentPrintErrorResult() {
    }

    /**
     * Конструктор.
     *
     * @param printerName Имя принтера.
     */
    public AgentPrintErrorResult(String printerName) {
        // Message and details stay empty from the no-argument superclass constructor.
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
