/*
 * Holds one immutable row of the upgrade report for a single terminal: its active and online
 * flags, its data-exchange state and an upgrade state that may be absent. Every field is final and
 * is set only by a constructor, so a row never changes after it is built. Callers must handle a
 * null upgrade state. toString is the only member that exposes the active flag.
 */
package resto.front.upgrade.report;

import com.google.common.base.MoreObjects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.Terminal;

@DataClass
public class ServerUpgradeReportItem {

    /** Терминал */
    @NotNull
    private final Terminal terminal;

    /** терминал активен */
    private final boolean active;

    /** терминал онлайн */
    private final boolean online;

    /** состояние обмена данными терминала */
    @NotNull
    private final TerminalExchangeState exchangeState;

    /** состояние процесса обновления */
    @Nullable
    private final TerminalUpgradeState upgradeState;

    /**
     * Final fields must each be assigned here, so this sets them to null and false. A row built
     * this way carries a null terminal and exchange state despite their non-null markings.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected ServerUpgradeReportItem() {
        terminal = null;
        active = false;
        online = false;
        exchangeState = null;
        upgradeState = null;
    }

    /**
     * Stores each argument as passed. The non-null markings are not checked at runtime here.
     */
    public ServerUpgradeReportItem(
            @NotNull Terminal terminal,
            boolean active,
            boolean online,
            @NotNull TerminalExchangeState exchangeState,
            @Nullable TerminalUpgradeState upgradeState) {
        this.terminal = terminal;
        this.active = active;
        this.online = online;
        this.exchangeState = exchangeState;
        this.upgradeState = upgradeState;
    }

    /** Терминал */
    @NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Определяет, что терминал онлайн
     *
     * @return the online
     */
    public boolean isOnline() {
        return online;
    }

    @NotNull
    public TerminalExchangeState getExchangeState() {
        return exchangeState;
    }

    /**
     * состояние процесса обновления
     */
    @Nullable
    public TerminalUpgradeState getUpgradeState() {
        // May return null, so check the result before using it.
        return upgradeState;
    }

    @Override
    public String toString() {
        // Prints the full terminal and both state objects, so the output grows with their own
        // toString results.
        return MoreObjects.toStringHelper(this)
                .add("terminal", terminal)
                .add("active", active)
                .add("online", online)
                .add("exchangeState", exchangeState)
                .add("upgradeState", upgradeState)
                .toString();
    }
}
