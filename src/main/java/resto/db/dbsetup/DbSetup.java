package resto.db.dbsetup;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.chain.corporation.CorporatedEntity;

/**
 * Setup routine for one edition; DbSetupManager picks the instance by Edition, and getId
 * identifies it.
 */
public interface DbSetup {

    /**
     * Идентификатор DB setup
     */
    String getId();

    /**
     * freshCafe is passed by the caller to tell a new database apart from an existing one; what
     * changes with it is left to each implementation.
     */
    void setup(boolean freshCafe);

    /**
     * Создание документации нумерации по-умолчанию для корпорации и типа документа.
     *
     * @param corporatedEntity Корпорация для которой надо создать документацию нумерации.
     * @param documentType Тип документа для которого надо создать документацию нумерации.
     * @return Способ нумерации документов для указанного документа. (null, если отсутствует)
     */
    DocumentNumberingSettings createDocumentNumberingDefaultSettings(CorporatedEntity corporatedEntity, DocumentType documentType);
}
