/*
 * Looks up the external document type for a stub document class in a map given at construction,
 * and fails with a RestoException when the class has no entry.
 */
package resto.external;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.documents.stub.StubDocument;

/**
 * Типы внешних документов по классам стаб-документов; соответствие задаётся в контексте Spring.
 */
public class ExternalDocumentTypesResolverImpl implements ExternalDocumentTypesResolver {

    /**
     * Keys are exact classes and the lookup uses the map's get, so a subclass of a mapped stub
     * class does not match its parent's entry.
     */
    private final Map<Class<? extends StubDocument>, ExternalDocumentTypeInfo<?, ?>> typesByStubClass;

    public ExternalDocumentTypesResolverImpl(@NotNull Map<Class<? extends StubDocument>, ExternalDocumentTypeInfo<?, ?>> typesByStubClass) {
        this.typesByStubClass = typesByStubClass;
    }

    @NotNull
    @Override
    public ExternalDocumentTypeInfo<?, ?> resolve(@NotNull Class<? extends StubDocument> stubClass) {
        final ExternalDocumentTypeInfo<?, ?> result = typesByStubClass.get(stubClass);
        // Both a missing key and a key mapped to null end here.
        if (result == null) {
            throw RestoException.format("No external document type for stub document %s", stubClass.getName());
        }
        return result;
    }
}
