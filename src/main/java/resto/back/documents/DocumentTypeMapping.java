/*
 * Hibernate mapping that stores DocumentType values as strings up to MAX_LENGTH characters through
 * EnumStringMapping.
 */
package resto.back.documents;

import resto.db.hibernate.type.EnumStringMapping;

@SuppressWarnings("unused")
public class DocumentTypeMapping extends EnumStringMapping<DocumentType> {

    public static final int MAX_LENGTH = 32;

    /**
     * Equals this class's full name, so it must follow any move or rename.
     */
    public static final String TYPE = "resto.back.documents.DocumentTypeMapping";

    public DocumentTypeMapping() {

        super(DocumentType.class, MAX_LENGTH);
    }

}
