/*
 * Lists the three ways a printer can be connected; each constant stores a string equal to its own
 * name.
 */
package resto.front.print;

import resto.db.DataClassEntityField;

/**
 * Интерфейс подключения принтера.
 */
@DataClassEntityField
public enum ConnectionInterface {
    COM("COM"),
    ETHERNET("ETHERNET"),
    USB("USB");

    private final String name;

    ConnectionInterface(String name) {
        this.name = name;
    }
}
