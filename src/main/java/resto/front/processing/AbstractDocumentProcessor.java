/*
 * Base for processors that build automatic documents from store events. In createNewDocument, a
 * subclass builds the document from a header. The document then gets a newly generated number and
 * the header's conception and session, and is marked automatic and non-editable. Documents entered
 * at the cash desk go through processDocumentFromFront instead, which only assigns a number.
 * Processors compare equal by concrete class and conception, so two instances of one subclass for
 * the same conception act as the same key in maps and multimaps.
 */
package resto.front.processing;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentService;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.ManualOrAutomaticDocument;
import resto.back.store.ProductDocumentItem;
import resto.back.store.WithNdsPercent;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;

/**
 * Базовый процессор.
 * @param <TKey> Заголовок
 * @param <TSourceEvent> Тип потребляемого события
 * @param <TItem> Тип позиции в документе
 * @param <TDoc> Тип документа
 */
@DataClass
public abstract class AbstractDocumentProcessor<
                TKey extends DocumentHeader,
                TSourceEvent extends StoreBase,
                TItem extends ProductDocumentItem,
                TDoc extends AbstractDocument<TItem> & PartiallyProcessableDocument<TItem, TKey>>
    implements DocumentProcessor<TKey, TSourceEvent, TItem, TDoc> {

    /**
     * Null unless set; equality and hashing both include it.
     */
    @DefaultNull
    private Conception conception;

    /**
     * The number is generated and the counter incremented inside one callTransacted call on the
     * EntityManager, and the result is set on the document only after that call returns.
     */
    static void generateNumberForDocument(AbstractDocument<?> document) {
        DocumentNumberManager numberManager =
                RestoServiceLocator.get(DocumentNumberManager.class);
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        String documentNumber = entityManager.callTransacted(() ->
                numberManager.generateNewAndIncrement(document));
        document.setDocumentNumber(documentNumber);
    }

    @Override
    public TDoc createNewDocument(TKey key){
        // The subclass must return a non-null document, since every later step writes to it. The
        // casts below require the document to also implement ManualOrAutomaticDocument, or a
        // ClassCastException is thrown.
        TDoc doc = createNewDocumentSpecific(key);
        generateNumberForDocument(doc);
        doc.setConception(key.getConception());
        ((ManualOrAutomaticDocument)doc).setAutomatic(true);
        ((ManualOrAutomaticDocument)doc).setEditable(false);
        ((PartiallyProcessableDocument)doc).setSessionId(key.getSessionId());
        return doc;
    }

    @NotNull
    protected abstract TDoc createNewDocumentSpecific(TKey key);

    /**
     * Проверяет, что процент НДС позиции документа совпадает с процентом НДС позиции подготовки документа.
     * @param item позиция документа.
     * @param stub позиция подготовки документа.
     */
    public void assertNdsPercentIsSame(TItem item, ItemStub stub) {
        // Items that do not implement WithNdsPercent skip the check. On a mismatch, a
        // RestoException naming both percents and both objects is thrown.
        if (item instanceof WithNdsPercent && !DecimalUtils.areEqual(((WithNdsPercent)item).getNdsPercent(), stub.getNdsPercent())) {
            throw RestoException.format(
                    "Inconsistent vat percent: %s <> %s. item: %s, stub: %s",
                    ((WithNdsPercent)item).getNdsPercent(), stub.getNdsPercent(),
                    item, stub);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requires exactly the same runtime class, not a subclass, plus equal conceptions; two
        // null conceptions count as equal.
        return obj != null
                && getClass().equals(obj.getClass())
                && Objects.equal(getConception(), ((AbstractDocumentProcessor)obj).getConception());
    }

    @Override
    public int hashCode() {
        // Built from the same two values that equals compares, so equal processors hash alike.
        return Objects.hashCode(
                getClass(),
                getConception()
        );
    }

    /**
     * @return Концепция, к которой относится процессор.
     */
    @Override
    public Conception getConception() {
        return conception;
    }

    public void setConception(Conception conception) {
        this.conception = conception;
    }

    /**
     * Разрешено ли создание пустого документа.
     * @return true, если разрешено, false - иначе.
     */
    @Override
    public boolean isZeroItemsAllowed() {
        // Subclasses override this to allow documents with no items.
        return false;
    }

    /**
     * Обработка документа, введённого с кассы.
     */
    @Override
    public void processDocumentFromFront(TDoc aDoc) {
        // Unlike createNewDocument, this leaves conception, flags and session untouched and takes
        // the number from DocumentService rather than DocumentNumberManager.
        aDoc.setDocumentNumber(DocumentService.getNewDocumentNumber(aDoc));
    }

}
