/*
 * Value key made of the incoming date, conception and session id, plus fields that each subclass
 * adds. hashCode and equals are final and always cover the three common fields. Subclasses
 * contribute only through getHashKeys and specificEquals, which must name the same fields so that
 * equal headers hash alike.
 */
package resto.front.processing;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.config.Conception;
import resto.db.Guid;

/**
 * Исходные данные для определения заголовка документа списания по продуктам.
 * <p/>
 * Заголовок - это набор параметров. Для того, чтобы списания произошли в нужном порядке, нужно, чтобы
 * продажы, сгруппированные в каждую позицию документа, выполнялись в соответствие с этими параметрами.
 */
public abstract class DocumentHeader {

    @NotNull
    private final DateTime dateIncoming;

    @Nullable
    private final Conception conception;

    private final Guid sessionId;

    protected DocumentHeader(@NotNull DateTime dateIncoming, @Nullable Conception conception, Guid sessionId) {
        this.dateIncoming = dateIncoming;
        this.conception = conception;
        this.sessionId = sessionId;
    }

    @NotNull
    public DateTime getDateIncoming() {
        return dateIncoming;
    }

    @Nullable
    public Conception getConception() {
        return conception;
    }

    public Guid getSessionId() {
        return sessionId;
    }

    @NotNull
    protected abstract List<Object> getHashKeys();

    /**
     * Called only after the common fields match. It receives any DocumentHeader, so it must check
     * the subclass type itself, as BaseSalesDocumentHeader does with instanceof.
     */
    protected abstract boolean specificEquals(Object obj);

    @Override
    public final int hashCode() {
        // The common fields come first and the subclass keys are appended, so two headers that
        // differ only in store give different argument arrays.
        List<Object> args = Lists.newArrayList(getDateIncoming(), getConception(), getSessionId());
        args.addAll(getHashKeys());
        return Objects.hashCode(args.toArray());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DocumentHeader))
            return false;

        DocumentHeader other = (DocumentHeader) obj;
        // Objects.equal lets a null conception match only another null; the identity check above
        // returns early for the same object.
        return Objects.equal(this.getDateIncoming(), other.getDateIncoming()) &&
                Objects.equal(this.getConception(), other.getConception()) &&
                Objects.equal(this.getSessionId(), other.getSessionId()) &&
                specificEquals(obj);
    }
}
