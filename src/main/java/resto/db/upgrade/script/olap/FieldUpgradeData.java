/*
 * Immutable record of one OLAP field rename, holding the report kind, the old field name and the
 * new field name.
 */
package resto.db.upgrade.script.olap;

/**
 * Переименование поля OLAP-отчёта: в отчётах типа olapReportsName поле oldFieldName стало newFieldName.
 */
public class FieldUpgradeData {

    public final String olapReportsName;
    public final String oldFieldName;
    public final String newFieldName;

    public FieldUpgradeData(String olapReportsName, String oldFieldName, String newFieldName) {
        this.olapReportsName = olapReportsName;
        this.oldFieldName = oldFieldName;
        this.newFieldName = newFieldName;
    }

    @Override
    public String toString() {
        // For example, ("Sales", "a", "b") prints "Sales: a -> b".
        return olapReportsName + ": " + oldFieldName + " -> " + newFieldName;
    }
}
