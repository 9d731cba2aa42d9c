/*
 * Groups three replication processors that filter EGAIS_REQUEST_REPEAL out of numbering settings,
 * numbering states and corporation default document times. Each nested class only passes its own
 * change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * Фильтр для отсылающегося на ЕГАИС запроса об отзыве постановки мастер комплекта для старых клиентов:
 * <ul>
 *     <li>{@link resto.back.documents.DocumentType#EGAIS_REQUEST_REPEAL}</li>
 * </ul>
 */
public class EgaisRequestRepealFilter {

    /**
     * Shared by all three nested processors; adding a type here widens the filter of each one.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_REQUEST_REPEAL
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisRequestRepealFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisRequestRepealForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisRequestRepealForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisRequestRepealForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
