/*
 * Groups three replication processors that filter the two EGAIS query document types out of
 * numbering settings, numbering states and corporation default document times. Each nested class
 * only passes its own change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типов документов запроса в ЕГАИС для старых клиентов:
 * <ul>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_QUERY_ORGANIZATION}</li>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_QUERY_PRODUCT}</li>
 * </ul>
 */
public class EgaisQueryDocumentTypeFilter {

    /**
     * Both query types travel together in one array, so none of the three processors can filter
     * one without the other.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_QUERY_ORGANIZATION,
            DocumentType.EGAIS_QUERY_PRODUCT
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisQueryDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisQueryDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisQueryDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisQueryDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
