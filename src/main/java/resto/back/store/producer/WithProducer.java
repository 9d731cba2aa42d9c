package resto.back.store.producer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.DataClass;
import resto.front.User;

/**
 * Интерфейс, который могут реализовывать итемы документов, у которых можно задавать
 * поставщика.
 */
@DataClass
public interface WithProducer {

    /**
     * Возвращает продукт для данного item'а
     */
    @NotNull
    Product getProduct();

    /**
     * Null means no producer is set; restoreProducers leaves it null when the product lists no
     * producers.
     */
    @Nullable
    User getProducer();

    void setProducer(@Nullable User producer);
}
