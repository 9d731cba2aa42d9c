package resto.back.documents;

import java.math.BigDecimal;
import java.util.Set;

import resto.back.accounting.Account;
import resto.db.DataClass;
import resto.front.User;

/**
 * Запись списка инвентаризаций.
 * Отображается в списке документов и дополнительно содержит данные из INVENTORY_DOCUMENT
 * (излишки, недостачи, оштрафованные пользователи)
 *
 */
@DataClass
public class InventoryDocumentListRecord extends AccountingDocumentListRecord {

    /// Счет, выбранный для проведения излишков
    private Account accountSurplus;
    /// Счет, выбранный для проведения недостачи
    private Account accountShortage;
    /// Суммарный размер излишков
    private BigDecimal surplusSum;
    /// Суммарный размер недостачи
    private BigDecimal shortageSum;
    /// Пользователи, оштрафованные по инвентаризации
    private Set<User> finedUsers;
    /// признак автоматического документа
    private boolean automatic;

    public Account getAccountSurplus() {
        return accountSurplus;
    }

    /**
     * Surplus and shortage each keep their own account and sum. Nothing here ties a sum to its
     * account.
     */
    public void setAccountSurplus(Account accountSurplus) {
        this.accountSurplus = accountSurplus;
    }

    public Account getAccountShortage() {
        return accountShortage;
    }

    public void setAccountShortage(Account accountShortage) {
        this.accountShortage = accountShortage;
    }

    public BigDecimal getSurplusSum() {
        return surplusSum;
    }

    public void setSurplusSum(BigDecimal surplusSum) {
        this.surplusSum = surplusSum;
    }

    public BigDecimal getShortageSum() {
        return shortageSum;
    }

    public void setShortageSum(BigDecimal shortageSum) {
        this.shortageSum = shortageSum;
    }

    /**
     * This returns the stored set itself, so changes made through the result affect this record.
     */
    public Set<User> getFinedUsers() {
        return finedUsers;
    }

    public void setFinedUsers(Set<User> finedUsers) {
        this.finedUsers = finedUsers;
    }

    /**
     * This flag is independent of the automatic flag in EditableDocumentListRecord; this class
     * does not extend it.
     */
    public boolean isAutomatic() {
        return automatic;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }
}
