package resto.back.store;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.TransactionType;
import resto.config.Conception;
import resto.db.Guid;
import resto.front.User;

/**
 * AssemblyWriteoffDocument, модель документа, списывающего продукты по т.т. соответствующего блюда сразу при проводке, и
 * позволяющего списывать более сложные операции с подблюдами.
 *
 * @param <T> реализация позиции.
 */
public interface AssemblyWriteoffDocument<T extends AssemblyWriteoffItem> {

    Guid getId();

    Guid getSessionId();

    boolean isCorrected();

    void setCorrected(boolean corrected);

    List<T> getItems();

    String getDocumentNumber();

    TransactionType getWriteoffTransactionType();

    Date getDateIncoming();

    Account getAccountTo();

    /**
     * The source store is asked per item, so items of one document may be written off from
     * different stores.
     */
    Store getStoreFromForItem(T item);

    /**
     * May be null when the document has no counteragent.
     */
    @Nullable
    User getCounteragentTo();

    Conception getConception();
}
