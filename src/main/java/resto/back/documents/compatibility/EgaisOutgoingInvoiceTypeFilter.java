/*
 * Groups three replication processors that filter EGAIS_OUTGOING_INVOICE out of numbering
 * settings, numbering states and corporation default document times. Each nested class only hands
 * its change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типов документов исходящей накладной ЕГАИС
 * <ul>
 *     <li>{@link DocumentType#EGAIS_OUTGOING_INVOICE}</li>
 * </ul>
 */
public class EgaisOutgoingInvoiceTypeFilter {

    /**
     * Shared by all three nested processors, so every one of them filters the same type.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_OUTGOING_INVOICE
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisOutgoingInvoiceTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisOutgoingInvoiceForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisOutgoingInvoiceForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisOutgoingInvoiceForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
