/*
 * Produces batches of saved test documents from one template. The template is built lazily on
 * first use with ten items. For each requested document it is then duplicated under a fresh
 * number, subclasses vary the copy's items, and the copy is saved as processed. Subclasses supply
 * the header (createTemplate), each item (createItem) and the per-item variation (mutateItem).
 * Every document from one instance shares the user taken from RandomEntityChooser and the date
 * captured when the generator was created.
 */
package resto.replication.importer.generator.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentStatus;
import resto.front.User;
import resto.replication.importer.generator.RandomEntityChooser;

public abstract class AbstractDocumentsGenerator<T extends DocumentItem, D extends AbstractDocument<T>> {
    private static final int DEFAULT_ITEM_COUNT = 10;

    private User user = RandomEntityChooser.getRandomEntity(User.class);
    private Date date = new Date();
    private D template;

    protected AbstractDocumentsGenerator() {
    }

    public Collection<D> generate(int count) {
        Collection<D> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each call returns a new copy of the shared template, so mutations here never reach
            // the template or earlier documents.
            D document = getTemplate();
            mutateDocument(document);
            document.saveWithStatus(DocumentStatus.PROCESSED, getUser(), getDate());
            result.add(document);
        }
        return result;
    }

    public D getTemplate() {
        if (template == null) {
            template = createTemplate();
            for (int i = 0; i < DEFAULT_ITEM_COUNT; i++) {
                template.addItem(createItem(template, i + 1));
            }
        }
        // The cast is unchecked and relies on duplicate returning the template's own type.
        return (D) template.duplicate(createDocumentNumber());
    }

    protected abstract D createTemplate();

    protected abstract T createItem(D document, int number);

    protected void mutateDocument(D document) {
        for (T item : document.getItems()) {
            mutateItem(item);
        }
    }

    protected abstract void mutateItem(T item);

    protected User getUser() {
        return user;
    }

    protected Date getDate() {
        return date;
    }

    @NotNull
    protected String createDocumentNumber() {
        // The number keeps only the last six digits of the clock in milliseconds, so values repeat
        // every 1,000,000 ms; for example, 1700000123456 gives "TEST123456".
        String documentNumber = "TEST" + (System.currentTimeMillis() % 1000000);
        if (documentNumber == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", 
            		"resto/replication/importer/generator/documents/AbstractDocumentsGenerator" , "createDocumentNumber"));
        }
        return documentNumber;
    }
}
