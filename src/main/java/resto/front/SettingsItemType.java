/*
 * Lists the value kinds a settings item can hold: string, password or integer.
 */
package resto.front;

import resto.db.DataClass;

@DataClass
public enum SettingsItemType {

    STRING,
    PASSWORD,
    INTEGER
}
