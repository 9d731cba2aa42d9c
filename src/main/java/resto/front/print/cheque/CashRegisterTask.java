/*
 * Base for tasks sent to a cash register device. It adds a cashier name to the generic agent task
 * and fills it from the current terminal session user when built for a device.
 */
package resto.front.print.cheque;

import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentTask;
import resto.front.User;

/**
 * Базовый класс для задач кассовых аппаратов. Нужен для задания атрибута "имя пользователя".
 */
@DataClass
public class CashRegisterTask<TOkResult extends AgentOkResult> extends AgentTask<TOkResult> {

    /**
     * Имя пользователя.
     */
    @DefaultNull
    protected String cashierName;

    /**
     * Leaves cashierName null, since no session user is read on this path.
     */
    protected CashRegisterTask() {
    }

    public CashRegisterTask(Guid deviceId) {
        super(deviceId);
        // The session user may be null; the User overload below then stores a null name instead of
        // failing.
        setCashierName(TerminalSessionImpl.getUserSafe());
    }

    public String getCashierName() {
        return cashierName;
    }

    /**
     * Keeps only the user's name, not the User object, so later changes to the user do not reach
     * the task.
     */
    public void setCashierName(User cashier) {
        if (cashier == null) {
            cashierName = null;
        } else {
            cashierName = cashier.getName();
        }
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

}
