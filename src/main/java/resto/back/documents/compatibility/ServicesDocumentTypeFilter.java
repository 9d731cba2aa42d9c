/*
 * Holds three replication processors that strip the incoming and outgoing service document types:
 * one each for numbering settings, numbering state and time settings. The settings and time
 * settings processors share the change id ServiceDocumentForNumberingSettings. Both carry
 * MultipleChangeIdUsage with a count of two, matching the two classes that use that id, while the
 * state processor has its own id.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;
import resto.replication.MultipleChangeIdUsage;

/**
 * Отбрасываем из настроек нумерации документов типы документов,
 * которые не поддерживаются на более старой версии RMS.
 */
public final class ServicesDocumentTypeFilter {
    private static final DocumentType[] EXCLUDED_TYPES = {DocumentType.INCOMING_SERVICE, DocumentType.OUTGOING_SERVICE};

    private ServicesDocumentTypeFilter() {
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("ServiceDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("ServiceDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("ServiceDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }
}
