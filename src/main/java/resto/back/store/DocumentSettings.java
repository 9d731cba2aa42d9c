/*
 * Holds document defaults: a default time for each document type, plus two flags. The constructor
 * fills twelve document types, and each one pairs a DayTime with a DocumentTimeType that tells how
 * the time is chosen. Document types that are not filled have no map entry, so a lookup returns
 * null. equals compares the map and both flags, while hashCode uses only the map.
 */
package resto.back.store;

import java.util.EnumMap;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.back.documents.DocumentType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class DocumentSettings {
    /**
     * The map is an EnumMap keyed by DocumentType and starts out filled by the constructor. The
     * setter can replace it with any Map implementation.
     */
    @CleanOnRmsReg
    @NotNull
    private Map<DocumentType,DefaultDocumentTime> defaultDocumentTimes = new EnumMap<>(DocumentType.class);
    /**
     * Read in this class only by equals. It does not affect hashCode.
     */
    private boolean useBarcodesInDocuments;
    /**
     * Пропускать ли первый шаг инвентаризации.
     */
    private boolean skipFirstInventoryStep;

    /**
     * Entries of type CURRENT_TIME still carry a DayTime, for example 23:00 for OUTGOING_INVOICE
     * and 12:00 for INTERNAL_TRANSFER. INCOMING_INVENTORY uses 23:59, the last minute of the day.
     */
    public DocumentSettings() {
        defaultDocumentTimes.put( DocumentType.INCOMING_INVOICE, new DefaultDocumentTime(
                new DayTime( 9, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.INCOMING_RETURNED_INVOICE, new DefaultDocumentTime(
                new DayTime( 9, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.OUTGOING_INVOICE, new DefaultDocumentTime(
                new DayTime( 23, 0 ), DocumentTimeType.CURRENT_TIME ) );
        defaultDocumentTimes.put( DocumentType.INTERNAL_TRANSFER, new DefaultDocumentTime(
                new DayTime( 12, 0 ), DocumentTimeType.CURRENT_TIME ) );
        defaultDocumentTimes.put( DocumentType.PRODUCTION_DOCUMENT, new DefaultDocumentTime(
                new DayTime( 11, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.TRANSFORMATION_DOCUMENT, new DefaultDocumentTime(
                new DayTime( 12, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.DISASSEMBLE_DOCUMENT, new DefaultDocumentTime(
                new DayTime( 12, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.WRITEOFF_DOCUMENT, new DefaultDocumentTime(
                new DayTime( 23, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.SALES_DOCUMENT, new DefaultDocumentTime(
                new DayTime( 23, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.INCOMING_INVENTORY, new DefaultDocumentTime(
                new DayTime( 23, 59 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.INCOMING_SERVICE, new DefaultDocumentTime(
                new DayTime( 9, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
        defaultDocumentTimes.put( DocumentType.OUTGOING_SERVICE, new DefaultDocumentTime(
                new DayTime( 23, 0 ), DocumentTimeType.SPECIFIC_TIME ) );
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change these settings
     * and their equality.
     */
    public Map<DocumentType, DefaultDocumentTime> getDefaultDocumentTimes() {
        return defaultDocumentTimes;
    }

    /**
     * Stores the given reference as it is. equals and hashCode both handle a null map.
     */
    public void setDefaultDocumentTimes( Map<DocumentType, DefaultDocumentTime> defaultDocumentTimes ) {
        this.defaultDocumentTimes = defaultDocumentTimes;
    }

    @Override
    public boolean equals( Object o ) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;

        DocumentSettings that = (DocumentSettings) o;

        if( useBarcodesInDocuments != that.useBarcodesInDocuments ) return false;
        if( skipFirstInventoryStep != that.skipFirstInventoryStep ) return false;
        // Comparison that tolerates null: two null maps count as equal, and one null map against a
        // non-null map counts as unequal.
        return defaultDocumentTimes != null ? defaultDocumentTimes.equals( that.defaultDocumentTimes ) : that.defaultDocumentTimes == null;

    }

    @Override
    public int hashCode() {
        // Leaves out the two flags but still agrees with equals, because equal objects always have
        // equal maps. Settings that differ only in the flags get the same hash.
        return defaultDocumentTimes != null ? defaultDocumentTimes.hashCode() : 0;
    }
}
