package resto.chain.production;

import java.util.Date;

import resto.back.documents.DocumentStatus;

/**
 * Документ, связанный с заказом на производство.
 */
public interface ProductionOrderLinkedDocument {

    /**
     * Мягкое удаление.
     */
    void softDelete();

    /**
     * Действительное удаление документа.
     */
    void delete();

    /**
     * Сохранить
     */
    void save();

    /**
     * Date used to filter linked documents by period.
     */
    Date getDateIncoming();

    DocumentStatus getStatus();

    boolean isShipped();

    boolean isReceived();
}
