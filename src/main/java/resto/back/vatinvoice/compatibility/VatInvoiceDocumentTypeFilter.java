/*
 * Holds three replication processors that remove the VAT_INVOICE document type from numbering
 * settings, numbering states and time settings. Each processor is registered under its own change
 * id, and all three share one array of excluded types. The private constructor keeps the outer
 * class from being instantiated.
 */
package resto.back.vatinvoice.compatibility;

import resto.back.documents.DocumentType;
import resto.back.documents.compatibility.DocumentTypeNumberingSettingsFilteringProcessor;
import resto.back.documents.compatibility.DocumentTypeNumberingStateFilteringProcessor;
import resto.back.documents.compatibility.DocumentTypeTimeSettingsProcessor;

/**
 * Фильтры для вырезания из списка типов документов для нумерации типа "Счет-фактура" (VAT_INVOICE) для совместимости
 * с предыдущими версиями.
 */
public class VatInvoiceDocumentTypeFilter {
    /**
     * Shared by all three nested processors, so adding a type here excludes it from every one of
     * them.
     */
    private static final DocumentType[] EXCLUDED_TYPES = { DocumentType.VAT_INVOICE };

    private VatInvoiceDocumentTypeFilter() {}

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("VatInvoiceForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("VatInvoiceForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("VatInvoiceForTimeSettings", EXCLUDED_TYPES);
        }
    }
}
