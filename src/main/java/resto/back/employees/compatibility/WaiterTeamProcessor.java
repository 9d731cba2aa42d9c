/*
 * Registers waiter teams for replication under their own change id and relies entirely on the base
 * processor's default behaviour.
 */
package resto.back.employees.compatibility;

import resto.front.waiterteam.WaiterTeam;
import resto.replication.processor.AbstractDataProcessor;

public class WaiterTeamProcessor extends AbstractDataProcessor<WaiterTeam> {
    protected WaiterTeamProcessor() {
        super(WaiterTeam.class);
    }

    @Override
    public String getChangeId() {
        return "WaiterTeamProcessor";
    }
}
