/*
 * States a document is saved with: new, processed or deleted.
 */
package resto.back.documents;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DocumentStatus {
    NEW,
    PROCESSED,
    DELETED
}
