/*
 * Groups transaction types by whether they are replicated and editable and by which field names
 * stay editable, with the private Replicated and Editable enums making each constant's flags read
 * by name. FRONT is replicated but editable only in comment, conception and cashFlowCategory,
 * MANUAL is both replicated and editable, and the two AUTO groups are neither.
 */
package resto.back.accounting;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

enum TransactionTypeGroup {
    AUTO_DOC(Replicated.FALSE, Editable.FALSE),         // проведения на основании документа
    AUTO_NO_DOC(Replicated.FALSE, Editable.FALSE),      // системные проведения без документа
    FRONT(Replicated.TRUE, Editable.FALSE, "comment", "conception", "cashFlowCategory"), // точечные проведения с фронта
    MANUAL(Replicated.TRUE, Editable.TRUE);

    @NotNull
    private final Replicated replicated;

    @NotNull
    private final Editable editable;

    @NotNull
    private final Set<String> editableFields;

    TransactionTypeGroup(@NotNull Replicated replicated, @NotNull Editable editable, @NotNull String... editableFields) {
        this.replicated = replicated;
        this.editable = editable;
        // The varargs names become an unmodifiable set, so callers of getEditableFields cannot
        // alter a group; no names gives an empty set.
        this.editableFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(editableFields)));
    }

    boolean isReplicated() {
        return this.replicated == Replicated.TRUE;
    }

    boolean isEditable() {
        return this.editable == Editable.TRUE;
    }

    @NotNull
    Set<String> getEditableFields() {
        return editableFields;
    }

    private enum Replicated {
        TRUE,
        FALSE
    }

    private enum Editable {
        TRUE,
        FALSE
    }
}
