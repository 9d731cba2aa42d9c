/*
 * Moves author and editor data of document entities in XML form between flat fields and nested
 * properties. The flat fields are dateCreated, userCreated, dateModified and userModified, and the
 * nested properties are createdInfo and modifiedInfo, each holding date and user. Upgrade builds
 * each nested property from the flat fields and then deletes them, while downgrade writes the flat
 * fields from the nested property and then deletes it. Both apply to every entity class assignable
 * to AbstractDocument, found by a class path scan when the class loads.
 */
package resto.back.documents.compatibility;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.db.ClassPathEntityClassesResolver;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для преобразования полей создателей и изменяющих {@link AbstractDocument} из старой схемы к новой.
 * Поля {@code userCreated} и {@code userModified} заменяются полями {@code createdInfo.user} и {@code modifiedInfo.user},
 * поля {@code dateCreated} и {@code dateModified} - полями {@code createdInfo.date} и {@code modifiedInfo.date}.
 */
public class DocumentOperationInfoAdapter implements ModelChangeAdapter {

    public static final String ID = "DocumentOperationInfoAdapter";

    public static final Set<String> CLASS_NAMES;

    static {
        // The scan runs once in the static initializer, and the set keeps simple class names, not
        // fully qualified ones.
        Collection<Class<?>> classes = new ClassPathEntityClassesResolver().getEntityClasses();
        CLASS_NAMES = classes.stream()
                .filter(AbstractDocument.class::isAssignableFrom)
                .map(Class::getSimpleName)
                .collect(Collectors.toSet());
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS_NAMES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS_NAMES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue document) {
        upgradeField(document, "createdInfo", "dateCreated", "userCreated");
        upgradeField(document, "modifiedInfo", "dateModified", "userModified");

        // Returns true in every case, even when no old fields exist, because upgradeField always
        // creates the nested properties.
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue document) {
        downgradeField(document, "createdInfo", "dateCreated", "userCreated");
        downgradeField(document, "modifiedInfo", "dateModified", "userModified");

        return true;
    }

    /**
     * Does nothing when the nested property is missing. Otherwise a missing date or user child
     * becomes an explicitly null flat field, so both flat fields exist afterwards. The nested
     * property is deleted last because its children are read first.
     */
    private void downgradeField(XMLValue document, String fieldName, String dateFieldOld, String userFieldOld) {
        XMLValue infoProperty = document.tryGetProperty(fieldName);

        if (infoProperty != null) {
            XMLValue dateOldProperty = document.createProperty(dateFieldOld);
            XMLValue userOldProperty = document.createProperty(userFieldOld);

            XMLValue dateProperty = infoProperty.tryGetProperty("date");
            XMLValue userProperty = infoProperty.tryGetProperty("user");

            if (dateProperty != null) {
                Date dateValue = dateProperty.getDateValue();
                dateOldProperty.setDateValue(dateValue);
            } else {
                dateOldProperty.makeNull();
            }

            if (userProperty != null) {
                Guid userId = userProperty.getGuidValue();
                userOldProperty.setGuidValue(userId);
            } else {
                userOldProperty.makeNull();
            }

            document.deleteProperty(fieldName);
        }
    }

    /**
     * Unlike downgrade, this always creates the nested property, and it writes null date and user
     * when the flat fields are absent.
     */
    private void upgradeField(XMLValue document, String fieldNameNew, String dateFieldOld, String userFieldOld) {
        XMLValue datePropertyOld = document.tryGetProperty(dateFieldOld);
        XMLValue userPropertyOld = document.tryGetProperty(userFieldOld);

        XMLValue infoProperty = document.createProperty(fieldNameNew);
        XMLValue datePropertyNew = infoProperty.createProperty("date");
        XMLValue userPropertyNew = infoProperty.createProperty("user");

        if (datePropertyOld != null) {
            datePropertyNew.setDateValue(datePropertyOld.getDateValue());
        } else {
            datePropertyNew.makeNull();
        }

        if (userPropertyOld != null) {
            userPropertyNew.setGuidValue(userPropertyOld.getGuidValue());
        } else {
            userPropertyNew.makeNull();
        }

        // The old fields are removed only after their values have been copied into the nested
        // property.
        document.tryDeleteProperty(dateFieldOld);
        document.tryDeleteProperty(userFieldOld);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return ID;
    }
}
