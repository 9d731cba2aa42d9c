package resto.external.egais.model;

import resto.db.DataClass;

/**
 * In EgaisInternalDocumentStatus, only statuses in the EDITABLE group return true.
 */
@DataClass
public interface EgaisEditableStatus {

	/**
	 * Признак возможности редактировать документ, находящийся в этом статусе
	 */
	boolean isEditable();
}
