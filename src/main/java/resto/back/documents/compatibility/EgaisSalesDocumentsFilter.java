/*
 * Groups three replication processors that filter EGAIS_SALES_DOCUMENT out of numbering settings,
 * numbering states and corporation default document times. Each nested class only supplies its
 * change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

public class EgaisSalesDocumentsFilter {

    /**
     * Shared by all three nested processors.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_SALES_DOCUMENT
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisSalesDocumentsFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisSalesDocumentsForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisSalesDocumentsForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisSalesDocumentsForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
