package resto.front.processing;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.Document;
import resto.back.documents.DocumentType;
import resto.back.sales.WithDocumentProcessor;
import resto.db.Entity;
import resto.db.Guid;
import resto.event.StoreBase;

/**
 * Общий класс для всех обработок.
 * @param <T> Тип потребляемого события.
 */
public abstract class AbstractDocumentProcessing<T extends StoreBase & WithDocumentProcessor> {
    /**
     * Обрабатываемые события.
     */
    @NotNull
    protected Map<Guid, T> events = new HashMap<>();

    /**
     * Events are keyed by id, so adding an event with an existing id replaces the earlier one.
     */
    public void add(T event) {
        events.put(event.getId(), event);
    }

    public void addEvents(Collection<T> eventList) {
        eventList.stream().forEach(event -> events.put(event.getId(), event));
    }

    /**
     * Осуществить обработку.
     * @return Коллекция обработанных документов.
     */
    abstract public Collection<PartiallyProcessableDocument<?, ?>> process();

    /**
     * Распределяет события по процессорам и обрабатывает в каждом процессоре документы его типа.
     * @param eventCollection события для обработки
     * @param documents документы, подходящие для обработки
     * @return Коллекция созданных и обновлённых документов.
     */
    protected Collection<PartiallyProcessableDocument<?, ?>> processEvents(
            Collection<T> eventCollection, Collection<PartiallyProcessableDocument<?, ?>> documents
    ) {
        // Events with no processor are dropped here and are never processed.
        final Multimap<DocumentProcessor<?, ?, ?, ?>, T> eventsByProcessors = indexByProcessor(eventCollection);

        // Documents are grouped by type because a processor only works on documents of its own
        // type.
        final Multimap<DocumentType, PartiallyProcessableDocument<?, ?>> documentsByTypes =
                HashMultimap.create(
                Multimaps.index(
                        documents,
                        document -> ((Document) document).getType()));

        // A set, so a document updated by several processors is returned once.
        Collection<PartiallyProcessableDocument<?, ?>> result = Sets.newHashSet();
        for (Map.Entry<DocumentProcessor<?, ?, ?, ?>, Collection<T>> entry : eventsByProcessors.asMap().entrySet()) {
            @SuppressWarnings("unchecked")
            DocumentProcessor<?, T, ?, ?> processor = (DocumentProcessor<?, T, ?, ?>) entry.getKey();
            DocumentType documentType = processor.getDocumentType();
            @SuppressWarnings("unchecked")
            Collection<PartiallyProcessableDocument<?, ?>> documentsCollection =
                    documentsByTypes.get(documentType);
            final Collection<T> eventsByProcessor = entry.getValue();

            Collection processDocuments =
                    doProcessEventSpecificDocuments(processor, documentsCollection, eventsByProcessor);

            result.addAll(processDocuments);
            // Documents produced by one processor are added back under their type so that later
            // processors of the same type can reuse them instead of creating duplicates; the order
            // of processors comes from the hash multimap.
            documentsByTypes.putAll(documentType, processDocuments);
        }
        return result;
    }

    /**
     * Обработка событий в конкретном процессоре.
     * @param processor Процессор, которому принадлежат события и документы.
     * @param documents Документы, подходящие для обработки.
     * @param eventsToProcess События для обработки.
     * @return Коллекция созданных и обновлённых документов.
     */
    protected abstract
    Collection doProcessEventSpecificDocuments(DocumentProcessor<?,T,?,?> processor, Collection documents,
            Collection<T> eventsToProcess);

    /**
     * Indexes events by processor; processor equality decides which events are handled together.
     */
    protected Multimap<DocumentProcessor<?,?,?,?>, T> indexByProcessor(Collection<T> eventCollection) {
        final Multimap<DocumentProcessor<?, ?, ?, ?>, T> eventsByProcessor = HashMultimap.create();
        eventCollection.stream().forEach(t -> {
            DocumentProcessor<?, ?, ?, ?> processor = t.getDocumentProcessor();
            if(processor!=null) {
                eventsByProcessor.put(processor, t);
            }
        });
        return eventsByProcessor;
    }

    /**
     * Joins entity ids as "a, b, c"; an empty collection gives an empty string.
     */
    String getIdsString(Collection<? extends Entity> eventCollection) {
        return eventCollection.stream()
                .map(e->e.getId().toString())
                .collect(Collectors.joining(", "));
    }
}
