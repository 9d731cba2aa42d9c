/*
 * Lists the kinds of accounting accounts, each with a localizable name, the kind of counteragent
 * it tracks, its group and a system-type flag. isDebitAccount derives the debit or credit side
 * from the group, and for income/expense types from the constant itself. The static block calls it
 * for every constant, so a type without a rule throws an AssertionError during class
 * initialization, which surfaces as an ExceptionInInitializerError.
 */
package resto.back.accounting;

import lombok.val;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

import static resto.back.accounting.AccountTypeGroup.ASSETS;
import static resto.back.accounting.AccountTypeGroup.INCOME_EXPENSES;
import static resto.back.accounting.AccountTypeGroup.LIABILITIES;
import static resto.back.accounting.CounteragentType.CLIENT;
import static resto.back.accounting.CounteragentType.EMPLOYEE;
import static resto.back.accounting.CounteragentType.NONE;
import static resto.back.accounting.CounteragentType.SUPPLIER;

@DataClassEntityField
public enum AccountType implements LocalizableName {
    /**
     * Asset types are debit accounts by group; INVENTORY_ASSETS is the only constant flagged as a
     * system type.
     */
    CASH("Денежные средства", NONE, ASSETS),
    ACCOUNTS_RECEIVABLE("Задолженность покупателей", SUPPLIER, ASSETS),
    DEBTS_OF_EMPLOYEES("Задолженность сотрудников", EMPLOYEE, ASSETS),
    CURRENT_ASSET("Текущие активы", NONE, ASSETS),
    OTHER_CURRENT_ASSET("Основные средства", NONE, ASSETS),
    INVENTORY_ASSETS("Складские запасы", NONE, ASSETS, true),

    /**
     * Liability types are credit accounts by group; the counteragent kind tells which party each
     * one tracks.
     */
    EMPLOYEES_LIABILITY("Расчеты с сотрудниками", EMPLOYEE, LIABILITIES),
    ACCOUNTS_PAYABLE("Расчеты с поставщиками", SUPPLIER, LIABILITIES),
    CLIENTS_LIABILITY("Расчеты с гостями", CLIENT, LIABILITIES),
    OTHER_CURRENT_LIABILITY("Прочие текущие обязательства", NONE, LIABILITIES),
    LONG_TERM_LIABILITY("Долгосрочные обязательства", NONE, LIABILITIES),

    /**
     * The group must be qualified here because this constant shares the name EQUITY with it.
     */
    EQUITY("Капитал", NONE, AccountTypeGroup.EQUITY),
    /**
     * Income/expense types get their debit or credit side one by one in isDebitAccount, so a new
     * constant here must be added to that inner switch.
     */
    COST_OF_GOODS_SOLD("Прямые издержки (себестоимость)", NONE, INCOME_EXPENSES),
    INCOME("Доходы", NONE, INCOME_EXPENSES),
    EXPENSES("Расходы", NONE, INCOME_EXPENSES),
    OTHER_INCOME("Прочие доходы", NONE, INCOME_EXPENSES),
    OTHER_EXPENSES("Прочие расходы", NONE, INCOME_EXPENSES);

    /**
     * NONE for types that track no particular counteragent, such as CASH or EQUITY.
     */
    private final CounteragentType counteragentType;
    private final AccountTypeGroup group;
    private final boolean systemType;

    // Fails at class load if debit rules are missing for any type
    static {
        for (val type : AccountType.values()) {
            type.isDebitAccount();
        }
    }

    AccountType(String name, CounteragentType counteragentType, AccountTypeGroup group) {
        // The three-argument form sets systemType to false.
        this(name, counteragentType, group, false);

    }

    AccountType(String name, CounteragentType counteragentType, AccountTypeGroup group, boolean systemType) {
        this.systemType = systemType;
        this.counteragentType = counteragentType;
        this.group = group;
    }

    public AccountTypeGroup getGroup() {
        return group;
    }

    public CounteragentType getCounteragentType() {
        return counteragentType;
    }

    public boolean isSystemType() {
        return systemType;
    }

    /**
     * Возвращает "Дебетовая ли это учетная запись"
     */
    public boolean isDebitAccount() {
        // Счета с типом ASSETS - дебетовые, с типом DEBTS (LIABILITIES) - кредитные.
        // Исключение - для счетов доходов и расходов - там завист также
        // и от типа "доходы" или "расходы". Доходы соответсвуют кредитным счетам,
        // расходы - дебетовым счетам.
        switch (this.getGroup()) {
            // ASSETS gives true, and LIABILITIES and EQUITY give false, for every type in those
            // groups.
            case ASSETS:
                return true;
            case LIABILITIES:
            case EQUITY:
                return false;
            case INCOME_EXPENSES:
                // For example, OTHER_EXPENSES gives true and OTHER_INCOME gives false; an
                // income/expense constant not listed reaches the AssertionError.
                switch (this) {
                    case EXPENSES:
                    case OTHER_EXPENSES:
                    case COST_OF_GOODS_SOLD:
                        return true;
                    case INCOME:
                    case OTHER_INCOME:
                        return false;
                    default:
                        throw new AssertionError("Rules not defined for income/expenses type: " + this);
                }
            default:
                // Reached only if AccountTypeGroup gains a constant that the outer switch does not
                // handle.
                throw new AssertionError("Rules not defined for type group: " + this.getGroup());
        }
    }
}
