/*
 * Kinds of EDI system, stored as an entity field; INTERNAL_EDI_SYSTEM is deprecated.
 */
package resto.edi.systems;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EdiSystemType {
    @Deprecated
    INTERNAL_EDI_SYSTEM,
    KONTUR_EDI_SYSTEM,
    EXTERNAL_EDI_SYSTEM,
    UNSPECIFIED_EDI_SYSTEM
}
