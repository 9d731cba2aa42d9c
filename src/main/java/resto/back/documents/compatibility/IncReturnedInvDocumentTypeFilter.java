/*
 * Groups three replication processors that filter INCOMING_RETURNED_INVOICE out of numbering
 * settings, numbering states and corporation default document times. Each nested class only passes
 * its own change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типа документа возвратной накладной для старых клиентов:
 * <ul>
 *     <li>{@link resto.back.documents.DocumentType#INCOMING_RETURNED_INVOICE}</li>
 * </ul>
 */
public class IncReturnedInvDocumentTypeFilter {

    /**
     * Shared by all three nested processors, so every one of them filters the same type.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.INCOMING_RETURNED_INVOICE
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private IncReturnedInvDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            // These change ids spell out the full type name rather than the abbreviated class
            // name.
            super("IncomingReturnedInvoiceDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("IncomingReturnedInvoiceDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("IncomingReturnedInvoiceDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
