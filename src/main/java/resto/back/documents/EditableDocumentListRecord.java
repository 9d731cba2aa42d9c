/*
 * A data-class list record that adds editable, automatic and disable-user-saving flags to
 * AccountingDocumentListRecord, each with a plain getter and setter. Editable starts as true
 * through both its initializer and DefaultBool(true), while the other two flags start as false.
 */
package resto.back.documents;

import resto.db.DataClass;
import resto.db.DefaultBool;

/**
 * Базовая запись списка редактируемых документов. Добавляет к стандартной записи признак
 * возможности редактирования, а также признак автоматичности документа.
 *
 */
@DataClass
public class EditableDocumentListRecord extends AccountingDocumentListRecord {


    @DefaultBool(true)
    private boolean isEditable = true;
    private boolean isAutomatic;
    private boolean disableUserSaving;

    public EditableDocumentListRecord() { }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public boolean isDisableUserSaving() {
        return disableUserSaving;
    }

    public void setDisableUserSaving(boolean disableUserSaving) {
        this.disableUserSaving = disableUserSaving;
    }
}
