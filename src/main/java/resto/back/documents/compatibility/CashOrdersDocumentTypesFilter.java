/*
 * Groups three processors that each exclude incoming and outgoing cash order documents: one for
 * numbering settings, one for numbering state and one for time settings, each under its own change
 * id. The outer class only holds the shared type array and cannot be instantiated.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс для обратной и прямой совместимости типов документов приходного и расходного кассового ордера.
 */
public class CashOrdersDocumentTypesFilter {

    /**
     * One array is passed to all three nested constructors below.
     */
    private static final DocumentType[] EXCLUDED_TYPES = new DocumentType[] {
            DocumentType.INCOMING_CASH_ORDER,
            DocumentType.OUTGOING_CASH_ORDER
    };

    private CashOrdersDocumentTypesFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("CashOrderDocumentsForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("CashOrderDocumentsForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("CashOrderDocumentsForTimeSettings", EXCLUDED_TYPES);
        }
    }
}
