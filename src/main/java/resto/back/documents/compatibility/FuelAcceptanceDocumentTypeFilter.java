/*
 * Groups three replication processors that filter FUEL_ACCEPTANCE out of numbering settings,
 * numbering states and corporation default document times, each passing a change id and the shared
 * EXCLUDED_TYPES array to its base processor.
 */
package resto.back.documents.compatibility;

import resto.back.documents.DocumentType;
import resto.replication.MultipleChangeIdUsage;

public class FuelAcceptanceDocumentTypeFilter {

    private static final DocumentType[] EXCLUDED_TYPES = {
            DocumentType.FUEL_ACCEPTANCE
    };

    private FuelAcceptanceDocumentTypeFilter() {
    }

    /**
     * Marked with usageCount 2; TimeSettingsProcessor below passes this same change id string.
     */
    @MultipleChangeIdUsage(usageCount = 2)
    public static class SettingsProcessor extends DocumentTypeNumberingSettingsFilteringProcessor {

        public SettingsProcessor() {
            super("FuelAcceptanceDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }

    public static class StatesProcessor extends DocumentTypeNumberingStateFilteringProcessor {

        public StatesProcessor() {
            super("FuelAcceptanceDocumentForNumberingState", EXCLUDED_TYPES);
        }
    }

    @MultipleChangeIdUsage(usageCount = 2)
    public static class TimeSettingsProcessor extends DocumentTypeTimeSettingsProcessor {

        public TimeSettingsProcessor() {
            // Reuses the numbering-settings change id instead of a separate time-settings one,
            // which is what the usageCount of 2 on both classes counts.
            super("FuelAcceptanceDocumentForNumberingSettings", EXCLUDED_TYPES);
        }
    }
}
