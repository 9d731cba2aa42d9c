/*
 * Groups three replication processors that filter the four internal EGAIS document types out of
 * numbering settings, numbering states and corporation default document times. Each nested class
 * only passes its own change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типов документов внутренней работы с ЕГАИС для старых клиентов:
 * <ul>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_BALANCE_QUERY}</li>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_SHOP_INCOMING}</li>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_SHOP_TRANSFER}</li>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_SHOP_WRITEOFF}</li>
 * </ul>
 */
public class EgaisInternalDocumentTypeFilter {

    /**
     * One array passed as the varargs argument to every base constructor; the shown processors
     * only test membership, so the order of the four entries does not matter.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_BALANCE_QUERY,
            DocumentType.EGAIS_SHOP_INCOMING,
            DocumentType.EGAIS_SHOP_TRANSFER,
            DocumentType.EGAIS_SHOP_WRITEOFF
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisInternalDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            // Each of the three processors uses a distinct change id string.
            super("EgaisInternalDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisInternalDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisInternalDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
