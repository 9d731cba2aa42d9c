/*
 * Holds three replication processors that each strip the scheduled payment request, scheduled
 * payment and outgoing scheduled payment order types: one each for numbering settings, numbering
 * state and time settings. Every processor passes a distinct change id and the shared array to its
 * base class, and none is annotated with MultipleChangeIdUsage.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

public class ScheduledPaymentDocumentTypeFilter {
    private static final DocumentType[] EXCLUDED_TYPES =
            {DocumentType.SCHEDULED_PAYMENT_REQUEST, DocumentType.SCHEDULED_PAYMENT, DocumentType.OUTGOING_SCHEDULED_PAYMENT_ORDER};

    private ScheduledPaymentDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("ScheduledPaymentDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("ScheduledPaymentDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("ScheduledPaymentDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }
}
