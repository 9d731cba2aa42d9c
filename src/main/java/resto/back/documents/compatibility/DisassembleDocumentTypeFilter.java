/*
 * Holds three processors that exclude the disassemble document type, one each for numbering
 * settings, numbering state and time settings. The private constructor keeps the outer class a
 * container only.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;
import resto.replication.MultipleChangeIdUsage;

/**
 * Процессоры для работы с настройками и состоянием нумерации документов, требованиями к времени документов
 * для совместимости с версиями без документа расчленения DISASSEMBLE_DOCUMENT
 */
public final class DisassembleDocumentTypeFilter {

    private static final DocumentType[] EXCLUDED_TYPES = new DocumentType[] { DocumentType.DISASSEMBLE_DOCUMENT };

    private DisassembleDocumentTypeFilter() {
    }

    /**
     * The settings and time settings processors share one change id, and the annotation records
     * that id as used twice. The states processor has its own id.
     */
    @MultipleChangeIdUsage(usageCount = 2)
    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("DisassembleDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("DisassembleDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("DisassembleDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }
}
