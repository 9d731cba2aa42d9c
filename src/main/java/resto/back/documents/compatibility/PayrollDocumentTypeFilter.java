/*
 * Holds three replication processors that each exclude the payroll document type: one for
 * numbering settings, one for numbering state and one for time settings. Each subclass passes its
 * own change id together with the shared type array to its base class. The outer class has a
 * private constructor and serves only as their holder.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

public class PayrollDocumentTypeFilter {
    private static final DocumentType[] EXCLUDED_TYPES = {DocumentType.PAYROLL};

    private PayrollDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("PayrollDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("PayrollDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("PayrollDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }
}
