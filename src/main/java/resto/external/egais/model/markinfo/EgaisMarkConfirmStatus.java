/*
 * Confirmation states, each tied to a fixed set of internal document statuses that getStatuses
 * exposes as a read-only view.
 */
package resto.external.egais.model.markinfo;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.external.egais.model.EgaisInternalDocumentStatus;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EgaisMarkConfirmStatus implements LocalizableName, EnumeratedAsString {
    /**
     * PENDING and UPDATING map to equal one-element sets, each holding only UPDATING.
     */
    PENDING(EnumSet.of(EgaisInternalDocumentStatus.UPDATING)),
    UPDATING(EnumSet.of(EgaisInternalDocumentStatus.UPDATING)),
    /**
     * complementOf yields every EgaisInternalDocumentStatus constant except NO_ACK.
     */
    COMPLETED(EnumSet.complementOf(EnumSet.of(EgaisInternalDocumentStatus.NO_ACK)));

    private final @NotNull Set<EgaisInternalDocumentStatus> statuses;

    private EgaisMarkConfirmStatus(@NotNull Set<EgaisInternalDocumentStatus> statuses) {
        // Wrapping keeps callers from altering a constant's set through getStatuses.
        this.statuses = Collections.unmodifiableSet(statuses);
    }

    public @NotNull Set<EgaisInternalDocumentStatus> getStatuses() {
        return statuses;
    }
}
