package resto.back.documents.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.core.RestoServiceLocator;
import resto.db.AsyncEntityManager;
import resto.db.ObjectEventListener;
import resto.utils.log4j.RestoLogger;

/**
 * Репозиторий документа. Отвечает за кэширование, загрузку данных и работу с данными в кэше.
 *
 * @param <TDocument> Класс документа
 * @param <TKey>      Ключ репозитория
 * @param <TValue>    Значения, которые лежат в хранилище
 * @param <TLoader>   Класс лоадера
 */
public class DocumentInfoRepository<TDocument extends AbstractDocument, TKey, TValue, TLoader extends DocumentInfoLoader<TDocument, TKey, TValue>>
        implements ObjectEventListener<TDocument> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private final Map<TKey, Multiset<TValue>> values;
    @NotNull
    private Class<TDocument> documentClass;
    @NotNull
    private Function<TDocument, TKey> keyFunction;
    @NotNull
    private Predicate<TDocument> filterPredicate;
    @NotNull
    private Function<TDocument, TValue> valueFunction;
    @NotNull
    private TLoader loader;

    /**
     * Конструктор
     *
     * @param documentClass     Класс документа
     * @param filterPredicate   Функция, которая фильтрует документы
     * @param keyFunction       Функция, которая преобразовывает документ в ключ
     * @param valueFunction     Функция, которая преобразовывает документ в значение
     * @param loader            Лоадер данных
     */
    public DocumentInfoRepository(@NotNull Class<TDocument> documentClass,
                                  @NotNull final Predicate<TDocument> filterPredicate, @NotNull final Function<TDocument, TKey> keyFunction,
                                  @NotNull final Function<TDocument, TValue> valueFunction, @NotNull TLoader loader) {
        values = Maps.newHashMap();
        this.documentClass = documentClass;

        this.filterPredicate = filterPredicate;
        this.keyFunction = keyFunction;
        this.valueFunction = valueFunction;
        this.loader = loader;
    }

    /**
     * Возвращает значение из репозитория
     *
     * @param key Ключ репозитория
     * @return Значения из репозитория по ключу
     */
    @Nullable
    public Collection<TValue> getValues(TKey key) {
        // An entry whose multiset was emptied by removals stays in the map, so emptiness is
        // checked to return null for it just as for an absent key. The view is read-only but
        // follows later register and unregister calls.
        return values.containsKey(key) && !values.get(key).isEmpty()
                ? Collections.unmodifiableCollection(values.get(key))
                : null;
    }

    @Override
    public void onCreated(TDocument entity) {
        register(entity);
    }

    @Override
    public void onUpdating(TDocument entity) {
        // An update is handled as removing the value computed from the state before the change and
        // adding the value from the state after it. This relies on the entity still holding its
        // old state when onUpdating is called.
        unregister(entity);
    }

    @Override
    public void onUpdated(TDocument entity) {
        register(entity);
    }

    @Override
    public void onDeleted(TDocument entity) {
        unregister(entity);
    }

    /**
     * Удаляет данные из репозитория
     *
     * @param entity Документ
     */
    private void unregister(TDocument entity) {
        // The predicate is checked against the current state on each side. If an update changes
        // whether the document passes, only the removal or only the addition runs.
        if (filterPredicate.apply(entity)) {
            TKey key = keyFunction.apply(entity);
            TValue value = valueFunction.apply(entity);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Unregister document %s. Key=%s, Value = %s", entity, key, value));
            }

            removeValue(key, value);
        }
    }

    /**
     * Добавляет данные в репозиторий
     *
     * @param entity Документ
     */
    private void register(TDocument entity) {
        if (filterPredicate.apply(entity)) {
            TKey key = keyFunction.apply(entity);
            TValue value = valueFunction.apply(entity);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Register document %s. Key=%s, Value = %s", entity, key, value));
            }

            addValue(key, value);
        }
    }

    /**
     * Добавляет данные
     *
     * @param key   Ключ репозитория
     * @param value Значение
     */
    private void addValue(TKey key, TValue value) {
        if (!values.containsKey(key)) {
            values.put(key, HashMultiset.<TValue>create());
        }
        values.get(key).add(value);
    }

    /**
     * Удаляет данные
     *
     * @param key   Ключ репозитория
     * @param value Значение
     */
    private void removeValue(TKey key, TValue value) {
        if (values.containsKey(key)) {
            // Removes one occurrence, so a value shared by two documents stays until both are
            // removed. An unknown key or value is ignored.
            values.get(key).remove(value);
        }
    }

    /**
     * Инициализация репозитория: загрузка данных и подписка на изменения документов.
     */
    public void initialize() {
        // Loaded data goes in before the listener is registered. putAll replaces any multiset
        // already held for the same key rather than merging into it.
        values.putAll(loader.loadAll(documentClass));
        RestoServiceLocator.get(AsyncEntityManager.class).addListener(documentClass, this);
    }
}
