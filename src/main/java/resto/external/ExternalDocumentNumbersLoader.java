/*
 * Returns the document numbers of the external document type mapped to one stub document class,
 * limited to documents whose date is within the requested range, lower bound included. On each
 * call the type info is resolved through the service locator. When the type defines no number
 * property the result is an empty list, and otherwise the values of that property are fetched for
 * the matching documents.
 */
package resto.external;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.back.documents.stub.StubDocument;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.RestrictionUtils;

public class ExternalDocumentNumbersLoader implements DocumentNumbersLoader {

    /**
     * Stub class used as the key when resolving the external document type.
     */
    @NotNull
    private final Class<? extends StubDocument> mappedStubDocumentClass;

    public ExternalDocumentNumbersLoader(@NotNull final Class<? extends StubDocument> mappedStubDocumentClass) {
        this.mappedStubDocumentClass = mappedStubDocumentClass;
    }

    @Override
    public Collection<String> loadDocumentNumbers(final Date dateFrom, final Date dateTo) {
        // Looked up on every call rather than stored in a field.
        final ExternalDocumentTypeInfo<?,?> externalDocumentType =
            RestoServiceLocator.get(ExternalDocumentTypesResolver.class).resolve(mappedStubDocumentClass);

        final Criterion dateCriterion =
                externalDocumentType.getDocumentDateProperty().betweenIncludingLower(dateFrom, dateTo);

        // Types without a number property yield an empty list and no query.
        if (externalDocumentType.getDocumentNumberProperty() == null) {
            return Collections.emptyList();
        }

        // The type's document class is queried with the date condition, returning only the number
        // property's values; requireNonNull restates the null check above for the nullable getter.
        return HibernateUtil.fetchAll(
                externalDocumentType.getDocumentClass(),
                HibernateUtil.and(dateCriterion, RestrictionUtils.TRUE_CRITERION),
                Objects.requireNonNull(externalDocumentType.getDocumentNumberProperty()).typedValue()
        );
    }

}
