/*
 * Lists three item shape values stored as a data-class entity field.
 */
package resto.config.tableseditor;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ItemType {
    RECATNGLE, ROUND, OVAL
}
