/*
 * Describes one external document type: its document and item classes, plus the comparable
 * properties that hold each document's number and date.
 */
package resto.external;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.hibernate.ComparableProperty;

/**
 * Информация о типе внешнего документа.
 */
@DataClass
public interface ExternalDocumentTypeInfo<TDoc extends AbstractExternalDocument<TDocItem>,
		TDocItem extends AbstractExternalDocumentItem> {

	@NotNull
	Class<TDoc> getDocumentClass();

	@NotNull
	Class<TDocItem> getDocumentItemClass();

	/**
	 * May return null, so a document type can lack a number property, and callers must check
	 * before using it.
	 */
	@Nullable
	ComparableProperty<String> getDocumentNumberProperty();

	@NotNull
	ComparableProperty<Date> getDocumentDateProperty();

}
