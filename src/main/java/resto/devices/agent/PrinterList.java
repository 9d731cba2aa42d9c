/*
 * Agent result carrying the names of the printers on the agent's machine; the list starts empty
 * and can be changed.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

/**
 * Ответ агента: имена принтеров, доступных на его компьютере.
 */
@DataClass
public class PrinterList extends AgentOkResult {
    @NotNull
    private List<String> printerNames = new ArrayList<>();

    @NotNull
    public List<String> getPrinterNames() {
        return printerNames;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to it show through
     * getPrinterNames.
     */
    public void setPrinterNames(@NotNull List<String> printerNames) {
        this.printerNames = printerNames;
    }
}
