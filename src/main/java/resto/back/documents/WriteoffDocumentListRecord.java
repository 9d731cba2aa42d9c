/*
 * A list row for write-off documents. It adds one nullable field, the account written off to, to
 * the shared editable-document row.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.db.DataClass;

/**
 * Запись списка актов списания: добавляет счёт списания.
 */
@DataClass
public class WriteoffDocumentListRecord extends EditableDocumentListRecord {
    @Nullable
    private Account accountTo;

    public WriteoffDocumentListRecord() {
    }

    @Nullable
    public Account getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(@Nullable Account accountTo) {
        this.accountTo = accountTo;
    }
}
