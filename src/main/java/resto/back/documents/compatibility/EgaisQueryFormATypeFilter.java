/*
 * Groups three replication processors that filter EGAIS_QUERY_FORM_A out of numbering settings,
 * numbering states and corporation default document times. Each nested class only hands its change
 * id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Общий класс фильтра для типа документов запроса справки A для старых клиентов:
 * <ul>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_QUERY_FORM_A}</li>
 * </ul>
 */
public class EgaisQueryFormATypeFilter {

    /**
     * Shared by all three nested processors, so every one of them filters the same type.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_QUERY_FORM_A
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisQueryFormATypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisQueryFormAForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisQueryFormAForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisQueryFormAForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
