/*
 * Holds three replication processors that strip the sales return document type: one each for
 * numbering settings, numbering state and time settings. The settings and time settings processors
 * pass the same change id. Both of them carry MultipleChangeIdUsage with a count of two to match
 * that shared id, while the state processor has its own id.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;
import resto.replication.MultipleChangeIdUsage;

/**
 * Отбрасываем из настроек нумерации документов типы документов,
 * которые не поддерживаются на более старой версии RMS.
 */
public final class SalesReturnDocumentTypeFilter {
    private static final DocumentType[] EXCLUDED_TYPES = {DocumentType.SALES_RETURN_DOCUMENT};

    private SalesReturnDocumentTypeFilter() {
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("SalesReturnDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("SalesReturnDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("SalesReturnDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }
}
