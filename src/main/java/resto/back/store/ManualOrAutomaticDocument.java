package resto.back.store;

import resto.back.documents.Document;
import resto.back.documents.DocumentItem;
import resto.db.DataClass;
import resto.db.hibernate.Property;

/**
 * Интерфейс, описывающий свойства документов, которые могут быть созданы вручную,
 * но могут быть созданы и автоматически
 */
@DataClass
public interface ManualOrAutomaticDocument<T extends DocumentItem> extends Document<T> {

    /**
     * Property names used in criteria queries; they must match the persisted field names.
     */
    Property<Boolean> IS_AUTOMATIC = new Property<>("isAutomatic");

    Property<Boolean> IS_EDITABLE = new Property<>("editable");

    boolean isAutomatic();

    void setAutomatic(boolean isAutomatic);

    boolean isEditable();

    void setEditable(boolean editable);

    /**
     * Deprecated and still part of the interface, so every implementing document must provide it.
     */
    @Deprecated
    boolean isBoundToOperationalDay();
}
