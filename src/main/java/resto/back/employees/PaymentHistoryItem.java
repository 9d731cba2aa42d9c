/*
 * Read-only record of one document that charges or pays money to an employee: its id, date,
 * transaction type and number. Values are set once through the package-private constructor, and
 * getters only read them.
 */
package resto.back.employees;

import java.util.Date;

import resto.back.accounting.TransactionType;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Сущность, в которой хранится информация о документе, отвечающем
 * за списание или взнос средств сотруднику.
 */
@DataClass
public class PaymentHistoryItem {
    Guid documentId;
    Date date;
    TransactionType transactionType;
    Integer documentNumber;

    /**
     * No-argument constructor leaves every field null, so getDocumentNumber can return null only
     * for instances created this way.
     */
    protected PaymentHistoryItem() {}

    PaymentHistoryItem(Guid documentId, Date date, TransactionType transactionType, int documentNumber) {
        this.documentId = documentId;
        // The stored value is whatever DateUtils.copyDate returns for the given date.
        this.date = DateUtils.copyDate(date);
        this.transactionType = transactionType;
        // The int argument is autoboxed into the Integer field.
        this.documentNumber = documentNumber;
    }

    public Guid getId() {
        return documentId;
    }

    public Date getDate() {
        // Returns the stored Date reference itself, so a caller that mutates it changes this item.
        return date;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public Integer getDocumentNumber() {
        return documentNumber;
    }
}
