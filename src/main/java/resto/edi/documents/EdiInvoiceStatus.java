/*
 * Processing states of an EDI invoice. setProcessingStatus fires events only for TO_SEND, SENT and
 * PAID.
 */
package resto.edi.documents;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum EdiInvoiceStatus {
    CREATED, PROCESSED, TO_SEND, SENT, PAID
}
