package resto.back.documents.repository;

import com.google.common.collect.Multiset;

import java.util.Map;

/**
 * Класс для загрузки значений в репозиторий.
 *
 * @param <TDocument> Класс документа
 * @param <TKey>      Ключ репозитория
 * @param <TValue>    Значения, лежащее в репозитории, привязанное к ключу
 */
public interface DocumentInfoLoader<TDocument, TKey, TValue> {

    /**
     * Загрузка данных
     *
     * @param documentClass Класс документов для загрузки
     * @return Все загруженные данные
     */
    Map<TKey, Multiset<TValue>> loadAll(Class<TDocument> documentClass);
}
