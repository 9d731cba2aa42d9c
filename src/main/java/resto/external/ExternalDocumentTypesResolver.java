package resto.external;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.stub.StubDocument;

/**
 * Maps a stub document class to its external document type; by contract the result is never null.
 */
public interface ExternalDocumentTypesResolver {

	/**
	 * Получить информацию о внешнем документе по классу соответствующего ему стаб-документа
	 * @param stubClass класс стаб-документа
	 * @return не {@code null}
	 */
	@NotNull
	ExternalDocumentTypeInfo<?, ?> resolve(@NotNull Class<? extends StubDocument> stubClass);
}
