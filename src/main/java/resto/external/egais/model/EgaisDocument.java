package resto.external.egais.model;

import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;

import resto.db.ConstructorWithoutArgs;
import resto.external.AbstractExternalDocument;
import resto.external.ExternalDocumentTypeInfo;

/**
 * Внешний документ ЕГАИС. Обмена с сервером ЕГАИС в этой сборке нет (см. EgaisEventProcessingFactoryImpl),
 * поэтому документы всех типов ЕГАИС лежат в одной таблице без статусов; по ней ExternalDocumentNumbersLoader
 * читает занятые номера документов-заглушек ЕГАИС.
 */
@Entity
@AccessType("field")
public class EgaisDocument extends AbstractExternalDocument<EgaisDocumentItem> {

    @ConstructorWithoutArgs
    protected EgaisDocument() {
    }

    /**
     * Every instance reports the one EgaisDocumentType.INSTANCE.
     */
    @Override
    public ExternalDocumentTypeInfo getType() {
        return EgaisDocumentType.INSTANCE;
    }

    /**
     * There are no statuses, because all EGAIS document types share this table.
     */
    @Override
    public List<Enum<?>> getStatusesUntyped() {
        return Collections.emptyList();
    }
}
