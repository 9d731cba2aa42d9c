package resto.back.documents.repository;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.documents.repository.invoice.InvoiceRepository;
import resto.back.store.AbstractInvoiceDocument;
import resto.config.ServerComponent;

/**
 * Класс для хранения репозиториев. Отвечает за сохранение и доступ к данным репозиториев по их типам.
 */
public class DocumentInfoRepositoryManager implements ServerComponent {

    private RestoProperties properties;

    public DocumentInfoRepositoryManager(RestoProperties properties) {
        this.properties = properties;
    }

    /** Ключи для добавления/получения репозиторией. Первый ключ является передаваемым классом репозитория, второй - классом его документа */
    private Map<Class<? extends DocumentInfoRepository>, Map<Class<? extends AbstractDocument>, DocumentInfoRepository>> repositories = Maps.newHashMap();

    /**
     * Возвращает коллекцию из репозиториев
     *
     * @param repositoryClass Класс репозитория, из которого нужно получить значения
     * @param documentClass Класс документа(или его наследника), для которого нужно найти репозиторий
     * @param valueClass Класс значения в репозитории
     * @param key Ключ репозитория
     * @param <TDocument> Класс документа
     * @param <TKey> Класс Ключа
     * @param <TValue> Класс Значения
     * @param <TRepository> Класс репозитория
     * @return Неизменяемая коллекция значений репозитория
     */
    @Nullable
    public final <TDocument extends AbstractDocument, TKey, TValue, TRepository extends DocumentInfoRepository<TDocument, TKey, TValue, ?>>
            Collection<TValue> getFromRepository(Class<TRepository> repositoryClass, Class<TDocument> documentClass, Class<TValue> valueClass, TKey key) {
        TRepository repository = getRepository(repositoryClass, documentClass);

        // Unlike getRepository, a missing repository is an error here. A null result means the
        // repository exists but holds no values for the key.
        if (repository == null)
            throw RestoException.format("No Repository{%s} managed by DocumentInfoRepositoryManager", repositoryClass);
        return repository.getValues(key);
    }

    /**
     * Получает репозиторий, соответствующий заданным критериям.
     * @param repositoryClass Класс репозитория, который нужно найти
     * @param documentClass Класс документа(или его наследника), для которого нужно найти репозиторий
     * @return Найденный репозиторий или null, если ничего не найдено.
     */
    @Nullable
    public final <TRepository, TDocument> TRepository getRepository(@NotNull Class<TRepository> repositoryClass, @NotNull Class<? extends TDocument> documentClass) {
        // Walks from the given class up through its superclasses, so a repository registered for a
        // base document class also serves every subclass, and the nearest registered class wins.
        // Interfaces are not searched, and the loop ends past Object.
        Class<? super TDocument> currentDocumentClass = (Class<? super TDocument>) documentClass;

        while (currentDocumentClass != null) {
            if (repositories.containsKey(repositoryClass) && repositories.get(repositoryClass).containsKey(currentDocumentClass)) {
                return (TRepository) repositories.get(repositoryClass).get(currentDocumentClass);
            }
            currentDocumentClass = currentDocumentClass.getSuperclass();
        }
        return null;
    }

    /**
     * Добавляет репозиторий в мап для дальнейшего обращения.
     * @param repositoryClass   Класс репозитория
     * @param documentClass     Класс документа(или его наследника), для которого нужно сохранить репозиторий
     * @param repository        Репозиторий, который нужно сохранить
     * @param <TRepository> Класс репозитория
     */
    public final <TRepository extends DocumentInfoRepository> void addRepository(@NotNull Class<TRepository> repositoryClass,
                                                                @NotNull Class<? extends AbstractDocument> documentClass, @NotNull DocumentInfoRepository repository) {
        if (!repositories.containsKey(repositoryClass)) {
            repositories.put(repositoryClass, Maps.<Class<? extends AbstractDocument>, DocumentInfoRepository>newHashMap());
        }
        // A later repository for the same pair of classes replaces the earlier one.
        repositories.get(repositoryClass).put(documentClass, repository);
    }

    @Override
    public void initialize()
    {
        // The invoice repository exists only when the uniqueness check is enabled. Otherwise
        // getFromRepository throws for it.
        if (properties.isEnabledInvoicesUniquenessCheck()) {
            InvoiceRepository invoiceRepository = new InvoiceRepository<>(AbstractInvoiceDocument.class);
            // Registered under its runtime class and the base invoice class, so lookups pass
            // InvoiceRepository.class and any invoice document class.
            addRepository(invoiceRepository.getClass(), AbstractInvoiceDocument.class, invoiceRepository);
        }
        //Логика - сначала добавить все возможные репозитории, после этого можно их инициализировать и получить.
        repositories.values().forEach(repositoryMap -> repositoryMap.values().forEach(DocumentInfoRepository::initialize));
    }
}
