/*
 * Groups three replication processors that filter EGAIS_MARK_FIX and EGAIS_MARK_UNFIX out of
 * numbering settings, numbering states and corporation default document times. Each nested class
 * only passes its change id and the shared EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

/**
 * <p>Общий класс фильтра для типов документов расстановки и изъятия марок ЕГАИС для старых клиентов:
 * <ul>
 *     <li>{@link DocumentType#EGAIS_MARK_FIX}</li>
 *     <li>{@link DocumentType#EGAIS_MARK_UNFIX}</li>
 * </ul>
 */
public class EgaisMarkDocumentsFilter {

    /**
     * Shared by all three nested processors; a change here affects every one of them.
     */
    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.EGAIS_MARK_FIX,
            DocumentType.EGAIS_MARK_UNFIX
    };

    /**
     * Private, since the class only holds a constant and nested processors.
     */
    private EgaisMarkDocumentsFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("EgaisMarkDocumentsForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("EgaisMarkDocumentsForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            super("EgaisMarkDocumentsForTimeSettings", EXCLUDED_TYPES);
        }
    }

}
