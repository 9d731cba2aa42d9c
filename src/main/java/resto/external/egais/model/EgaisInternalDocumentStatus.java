package resto.external.egais.model;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

/**
 * Статус обработки накладной/акта/инв.
 *
 */
@DataClassEntityField
public enum EgaisInternalDocumentStatus implements LocalizableName, EgaisEditableStatus, EnumeratedAsString {

    UPDATING(Editable.ACCOUNTABLE),
    NO_ACK(Editable.EDITABLE),
    TO_SEND(Editable.ACCOUNTABLE),
    PENDING_TO_SEND(Editable.EDITABLE),
    SENT(Editable.ACCOUNTABLE),
    ERROR_TO_SEND(Editable.EDITABLE),
    REJECTED_BY_EGAIS(Editable.EDITABLE),
    RECEIVED_BY_EGAIS(Editable.ACCOUNTABLE),
    PROCESSED_BY_EGAIS(Editable.ACCOUNTABLE),
    REPEALED_LATER(Editable.REPEALED);
    
    /**
     * New constant names must fit within 40 characters; the longest now, PROCESSED_BY_EGAIS, has
     * 18.
     */
    public static final int MAX_LENGTH = 40;

    /**
     * All flags come from the group. EDITABLE sets only editable. ACCOUNTABLE and REPEALED both
     * set accountable, and only REPEALED sets repealed, so REPEALED_LATER is both accountable and
     * repealed.
     */
    EgaisInternalDocumentStatus(@NotNull Editable editable) {
        this.statusGroup = editable;
        this.editable = editable == Editable.EDITABLE;
        this.accountable = editable == Editable.ACCOUNTABLE || editable == Editable.REPEALED;
        this.repealed = editable == Editable.REPEALED;
    }

    @NotNull
    public static Set<EgaisInternalDocumentStatus> getEditableStatuses() {
        // Builds a new set on every call; it currently holds NO_ACK, PENDING_TO_SEND,
        // ERROR_TO_SEND and REJECTED_BY_EGAIS.
        return Arrays.stream(values()).filter(EgaisInternalDocumentStatus::isEditable).collect(Collectors.toSet());
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Получить признак того, что документ необходимо учитывать при расчете
     * остатков.
     *
     * @return Признак того, что документ необходимо учитывать при расчете
     * остатка
     */
    public boolean isAccountable() {
        return accountable;
    }

    /**
     * Получить признак того, что это документ отозван позже.
     *
     * @return Признак того, что документ отозван позже
     */
    public boolean isRepealed() {
        return repealed;
    }

    @Transient
    @NotNull
    private final Editable statusGroup;
    private final boolean editable;
    private final boolean accountable;
    private final boolean repealed;

    /**
     * Признак возможности редактировать документ
     */
    public enum Editable {
        EDITABLE, // можно редактировать
        ACCOUNTABLE, // учитывается в остатках (редактировать нельзя)
        REPEALED; // закрыт отзывом (редактировать нельзя)
    }
}
