/*
 * Contract for objects exposing a non-null document id and document number.
 */
package resto.chain.menu.dao;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface WithDocumentIdNumberNotNull {

    @NotNull public Guid getDocumentId();

    @NotNull public String getDocumentNumber();
}
