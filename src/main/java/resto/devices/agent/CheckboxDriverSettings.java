/*
 * Reuses the parent's fields; exact-class equality keeps it unequal to parent instances.
 */
package resto.devices.agent;

import resto.db.DataClass;

@DataClass
public class CheckboxDriverSettings extends ArtSoftFiscalRegisterDriverSettings {
}
