/*
 * Chooses the printer used for a terminal's reports, based on the restaurant sections of the
 * terminal's current group.
 */
package resto.front.print;

import resto.config.Group;
import resto.config.RestaurantSection;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;

public class PrintProcessor {

    public static IPrinterDevice getTerminalReportPrinter(final Terminal terminal) {
        final Group group = terminal.getActualGroup();
        if (group != null) {
            // Sections are checked in the order the group returns them. The first one that is not
            // deleted and contains this terminal decides the printer.
            for (final RestaurantSection rs : group.getRestaurantSections()) {
                if(!rs.isDeleted() && rs.hasTerminal(terminal)) {
                    return PrintUtil.getReportPrinter(terminal, rs);
                }
            }
        }
        // Reached when the terminal has no group or no matching live section. The section argument
        // is then null.
        return PrintUtil.getReportPrinter(terminal, null);
    }

}
