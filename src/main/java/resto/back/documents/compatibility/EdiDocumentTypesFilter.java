/*
 * Groups three replication processors that keep EDI_ORDER out of numbering settings, numbering
 * states and corporation default document times. Each nested class only supplies its own change id
 * and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типов документов:
 * <ul>
 *     <li>{@link DocumentType#EDI_ORDER}</li>
 * </ul>
 */
public class EdiDocumentTypesFilter {

    /**
     * Shared by all three nested processors, so a type added here is filtered by each of them.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EDI_ORDER
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EdiDocumentTypesFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EdiDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EdiDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EdiDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
