/*
 * Holds three replication processors that each strip the same three scheduled incoming document
 * types: the request, the scheduled incoming document and the incoming scheduled payment order.
 * Each passes its own change id with the shared array, covering numbering settings, numbering
 * state and time settings respectively. All three change ids differ, and none of the processors is
 * annotated with MultipleChangeIdUsage.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;

public class ScheduledIncomingDocumentTypeFilter {
    private static final DocumentType[] EXCLUDED_TYPES =
            {DocumentType.SCHEDULED_INCOMING_REQUEST, DocumentType.SCHEDULED_INCOMING, DocumentType.INCOMING_SCHEDULED_PAYMENT_ORDER};

    private ScheduledIncomingDocumentTypeFilter() {
    }

    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {
        public SettingsProcessor() {
            super("ScheduledIncomingDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {
        public StatesProcessor() {
            super("ScheduledIncomingDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {
        public TimeSettingsProcessor() {
            super("ScheduledIncomingDocumentForTimeSettings", EXCLUDED_TYPES);
        }
    }
}
