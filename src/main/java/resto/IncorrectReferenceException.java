/*
 * Signals that entities refer to absent entities. It keeps the MissingReference records and
 * exposes the distinct entities they point at.
 */
package resto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Сущности ссылаются на отсутствующие сущности.
 */
public class IncorrectReferenceException extends RestoException {

    @NotNull
    private final List<MissingReference> missingReferences;

    public IncorrectReferenceException(@NotNull Collection<MissingReference> missingReferences) {
        // The message is built from the collection's text at construction time; later changes to
        // the caller's collection don't alter it.
        super(String.format("Missing referenced entities: %s", missingReferences));
        // Copies the collection, so the exception keeps its own list independent of the caller's.
        this.missingReferences = new ArrayList<>(missingReferences);
    }

    @NotNull
    public List<MissingReference> getMissingReferences() {
        return missingReferences;
    }

    /** Отсутствующие сущности, без повторов. */
    @NotNull
    public Collection<CachedEntityInfo> getMissingEntities() {
        // References to the same entity collapse into one entry, because CachedEntityInfo equality
        // uses only class name and id. The order of the resulting set isn't defined.
        return missingReferences.stream().map(MissingReference::getReferenced).collect(Collectors.toSet());
    }
}
