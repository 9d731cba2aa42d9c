/*
 * Builds and holds one chart of accounts: a fixed set of Account objects grouped by code prefixes
 * 1 to 6 (assets, liabilities, equity, income, cost of goods, other expenses), each with an
 * AccountType, a code and a localized name resource. The Guid constructor creates every account
 * and links five of them under parent accounts; the getters then only expose the fields. Most
 * account ids are derived from the chart id, but several accounts get ids that are the same for
 * every chart, either from fixed constants or from names passed to Guid.named without the chart
 * id. The protected no-argument constructor assigns no account, so every getter returns null on an
 * instance made that way.
 */
package resto.back.accounting;

import java.util.Objects;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;

/**
 * None of the names listed in ObsoleteFields matches a field declared in this class.
 */
@DataClassEntityField
@ObsoleteFields({"cashRegisterAssets", "cashInOut", "customersAccount"})
public class ChartOfAccounts {
    // Fixed id given to the sales NDS account by createSalesNdsAccount, so that account has this
    // id in every chart whatever id the constructor receives.
    public static final Guid ID_SALES_NDS = Guid.named("salesNdsAccount");

    public static final Guid ID_MAIN_CHART = Guid.named("mainChart");
    // Built from the main chart id's formatted text plus a fixed suffix, not from the
    // constructor's id, so employeeCurrentLiabilities carries this one id in every chart instance.
    public static final Guid ID_EMPLOYEE_CURRENT_LIABILITIES = Guid.named(ID_MAIN_CHART.format() + "employeeCurrentLiabilities_account");

    // При создании новых счетов - использовать только RestoDbSetupResources для задания строковых ресурсов (например, 'resourceId')

    //region Активы (1)
    private Account cashAssets;
    public Account getCashAssets() {
        return cashAssets;
    }

    private Account bankAssets;
    public Account getBankAssets() {
        return bankAssets;
    }

    private Account cashInTheWay;
    public Account getCashInTheWay() {
        return cashInTheWay;
    }

    private Account cashCollectingToBank;
    public Account getCashCollectingToBank() {
        return cashCollectingToBank;
    }

    private Account nonCash;
    public Account getNonCash() {
        return nonCash;
    }

    private Account creditAccount;
    public Account getCreditAccount() {
        return creditAccount;
    }

    private Account moneyGivenOnAccount;
    public Account getMoneyGivenOnAccount() {
        return moneyGivenOnAccount;
    }

    private Account cashTakenOnAccount;
    // Child of getMoneyGivenOnAccount() in the account tree; both are DEBTS_OF_EMPLOYEES accounts,
    // with code 1.09 under 1.08.
    public Account getCashTakenOnAccount() {
        return cashTakenOnAccount;
    }

    private Account toolsAndEquipment;

    public Account getToolsAndEquipment() {
        return toolsAndEquipment;
    }

    private Account intangibleAssets;

    public Account getIntangibleAssets() {
        return intangibleAssets;
    }

    private Account cashRegistersAccount;
    // Created with an id shared by all charts (code 1.12) and then made a child of cashAssets.
    public Account getCashRegistersAccount() {
        return cashRegistersAccount;
    }
    //endregion

    //region Обязательства (2)

    private Account receivedCredits;
    public Account getReceivedCredits() {
        return receivedCredits;
    }

    private Account prepayAccount;
    public Account getPrepayAccount() {
        return prepayAccount;
    }

    private Account revenueIncoming;
    public Account getRevenueIncoming() {
        return revenueIncoming;
    }

    private Account employeeDeposits;
    public Account getEmployeeDeposits() {
        return employeeDeposits;
    }

    private Account employeeCurrentLiabilities;
    // Its id is the constant ID_EMPLOYEE_CURRENT_LIABILITIES, not one derived from the chart id.
    public Account getEmployeeCurrentLiabilities() {
        return employeeCurrentLiabilities;
    }

    private Account suppliersAccount;
    public Account getSuppliersAccount() {
        return suppliersAccount;
    }

    private Account internalSuppliersAccount;
    public Account getInternalSuppliersAccount() {
        return internalSuppliersAccount;
    }

    private Account suppliersAdvancePaymentAccount;
    public Account getSuppliersAdvancePaymentAccount() {
        return suppliersAdvancePaymentAccount;
    }

    private Account ndsAccount;
    // Comes from the static createNdsAccount, so its id does not depend on the chart id.
    public Account getNdsAccount() {
        return ndsAccount;
    }

    //endregion


    //region Собственный капитал (3)
    private Account openingBalance;
    public Account getOpeningBalance() {
        return openingBalance;
    }

    private Account capitalInFlow;
    public Account getCapitalInFlow() {
        return capitalInFlow;
    }

    private Account capitalOutFlow;
    public Account getCapitalOutFlow() {
        return capitalOutFlow;
    }
    //endregion

    //region Доходы (4)
    private Account revenuesAccount;
    public Account getRevenuesAccount() {
        return revenuesAccount;
    }

    private Account revenuesWithoutDiscountsAccount;
    // Child of revenuesAccount, with an id shared by all charts because it comes from a static
    // factory.
    public Account getRevenuesWithoutDiscountsAccount() {
        return revenuesWithoutDiscountsAccount;
    }

    private Account discountsAccount;
    // Child of revenuesAccount, with a per-chart id.
    public Account getDiscountsAccount() {
        return discountsAccount;
    }

    private Account salesNdsAccount;
    // Carries the fixed ID_SALES_NDS id and hangs under revenuesAccount.
    public Account getSalesNdsAccount(){
        return salesNdsAccount;
    }

    private Account otherIncome;
    public Account getOtherIncome() {
        return otherIncome;
    }
    //endregion

    //region Расходы (5)
    private Account costOfGoodsSold;
    public Account getCostOfGoodsSold() {
        return costOfGoodsSold;
    }

    private Account inexpensiveGoods;
    public Account getInexpensiveGoods() {
        return inexpensiveGoods;
    }

    private Account costCalculationCorrection;
    public Account getCostCalculationCorrection() {
        return costCalculationCorrection;
    }

    private Account removeDishWithWriteoff;
    public Account getRemoveDishWithWriteoff() {
        return removeDishWithWriteoff;
    }

    private Account inventoryShortage;
    public Account getInventoryShortage() {
        return inventoryShortage;
    }
    private Account inventorySurplus;
    public Account getInventorySurplus() {
        return inventorySurplus;
    }

    //endregion

    //region Прочие расходы (6)

    private Account salaryExpense;
    public Account getSalaryExpense() {
        return salaryExpense;
    }

    private Account artistsExpense;
    public Account getArtistsExpense() {
        return artistsExpense;
    }

    private Account representativeExpense;
    public Account getRepresentativeExpense() {
        return representativeExpense;
    }

    private Account amortizationExpense;
    public Account getAmortizationExpense() {
        return amortizationExpense;
    }

    private Account employeesFreeFood;
    public Account getEmployeesFreeFood() {
        return employeesFreeFood;
    }

    private Account otherExpense;
    public Account getOtherExpense() {
        return otherExpense;
    }

    //endregion

    private Account clientDeposits;
    // Declared outside the numbered groups but created among the liabilities, with code 2.04 and
    // type CLIENTS_LIABILITY.
    public Account getClientDeposits() {
        return clientDeposits;
    }

    // Assigns nothing, so every account field and every result of a create call that reads a field
    // stays null on such an instance.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected ChartOfAccounts() {
    }

    // The assignment order matters wherever a later line reads an earlier field, either through
    // setParent or through createSalesNdsAccount.
    public ChartOfAccounts(Guid id) {
        //region Активы (1)
        cashAssets = createAccount(id, "cashAssets", AccountType.CASH, "1.01", RestoDbSetupResources.DbSetup_Account_cashAssets);
        bankAssets = createAccount(id, "bankAssets", AccountType.CASH, "1.03", RestoDbSetupResources.DbSetup_Account_bankAssets);
        cashInTheWay = createAccount(id, "cashInTheWay", AccountType.CASH, "1.04", RestoDbSetupResources.DbSetup_Account_cashInTheWay);
        cashCollectingToBank = createAccount(id, "cashCollectingToBank", AccountType.CASH, "1.05", RestoDbSetupResources.DbSetup_Account_cashCollectingToBank);
        nonCash = createAccount(id, "nonCash", AccountType.CASH, "1.06", RestoDbSetupResources.DbSetup_Account_nonCash);

        creditAccount = createAccount(id, "creditAccount", AccountType.DEBTS_OF_EMPLOYEES, "1.07", RestoDbSetupResources.DbSetup_Account_creditAccount);
        moneyGivenOnAccount = createAccount(id, "moneyGivenOnAccount", AccountType.DEBTS_OF_EMPLOYEES, "1.08", RestoDbSetupResources.DbSetup_Account_moneyGivenOnAccount);
        cashTakenOnAccount = createAccount(id, "cashTakenOnAccount", AccountType.DEBTS_OF_EMPLOYEES, "1.09", RestoDbSetupResources.DbSetup_Account_cashTakenOnAccount);
        // moneyGivenOnAccount is assigned a line earlier, so the parent passed here is never the
        // field's initial null.
        cashTakenOnAccount.setParent(moneyGivenOnAccount);

        toolsAndEquipment = createAccount(id, "toolsAndEquipment", AccountType.OTHER_CURRENT_ASSET, "1.10", RestoDbSetupResources.DbSetup_Account_toolsAndEquipment);
        intangibleAssets = createAccount(id, "intangibleAssets", AccountType.OTHER_CURRENT_ASSET, "1.11", RestoDbSetupResources.DbSetup_Account_intangibleAssets);
        // Not derived from id: the four-argument createAccount behind this factory leaves the
        // chart id out of the name.
        cashRegistersAccount = createCashRegistersAccount();
        cashRegistersAccount.setParent(cashAssets);
        //endregion

        //region Обязательства (2)
        receivedCredits = createAccount(id, "receivedCredits", AccountType.LONG_TERM_LIABILITY, "2.01", RestoDbSetupResources.DbSetup_Account_receivedCredits);
        // Built directly with the fixed ID_EMPLOYEE_CURRENT_LIABILITIES rather than through
        // createAccount, so the chart id plays no part in its id.
        employeeCurrentLiabilities = new Account(ChartOfAccounts.ID_EMPLOYEE_CURRENT_LIABILITIES, RestoDbSetupResources.DbSetup_Account_employeeCurrentLiabilities, AccountType.EMPLOYEES_LIABILITY, "2.02", "");
        employeeDeposits = createAccount( id, "employeeDeposits", AccountType.EMPLOYEES_LIABILITY, "2.03", RestoDbSetupResources.DbSetup_Account_employeeDeposits);
        clientDeposits = createAccount(id, "clientDeposits", AccountType.CLIENTS_LIABILITY, "2.04", RestoDbSetupResources.DbSetup_Account_clientDeposits);
        suppliersAccount = createAccount(id, "suppliersAccount", AccountType.ACCOUNTS_PAYABLE, "2.05", RestoDbSetupResources.DbSetup_Account_suppliersAccount);
        suppliersAdvancePaymentAccount = createAccount(id, "suppliersAdvancePaymentAccount", AccountType.ACCOUNTS_PAYABLE, "2.06", RestoDbSetupResources.DbSetup_Account_suppliersAdvancePaymentAccount);
        // Codes 2.07 and 2.09 come from static shared-id factories placed among the per-chart
        // accounts, so the 2.x codes still run in order.
        ndsAccount = createNdsAccount();
        prepayAccount = createAccount(id, "prepayAccount", AccountType.OTHER_CURRENT_LIABILITY, "2.08", RestoDbSetupResources.DbSetup_Account_prepayAccount);
        revenueIncoming = createRevenueIncomingAccount();
        internalSuppliersAccount = createAccount(id, "internalSuppliersAccount", AccountType.ACCOUNTS_PAYABLE, "2.10",RestoDbSetupResources.DbSetup_Account_internalSuppliersAccount);
        //endregion

        //region Собственный капитал (3)
        openingBalance = createAccount(id, "openingBalance", AccountType.EQUITY, "3.01", RestoDbSetupResources.DbSetup_Account_openingBalance);
        capitalInFlow = createAccount(id, "capitalInFlow", AccountType.EQUITY, "3.02", RestoDbSetupResources.DbSetup_Account_capitalInFlow);
        capitalOutFlow = createAccount(id, "capitalOutFlow", AccountType.EQUITY, "3.03", RestoDbSetupResources.DbSetup_Account_capitalOutFlow);
        //endregion

        //region Доходы (4)
        revenuesAccount = createAccount(id,"revenuesAccount", AccountType.INCOME, "4.01", RestoDbSetupResources.DbSetup_Account_revenuesAccount);
        discountsAccount = createAccount(id,"discountsAccount", AccountType.INCOME, "4.02", RestoDbSetupResources.DbSetup_Account_discountsAccount);
        // revenuesAccount is created just above; discounts, revenues without discounts and sales
        // NDS all hang under it.
        discountsAccount.setParent(revenuesAccount);
        revenuesWithoutDiscountsAccount = createRevenuesWithoutDiscountsAccount();
        revenuesWithoutDiscountsAccount.setParent(revenuesAccount);
        // createSalesNdsAccount reads the revenuesAccount field for its parent, so this call must
        // stay after revenuesAccount is assigned; if moved earlier, setParent would receive null.
        salesNdsAccount = createSalesNdsAccount();
        otherIncome = createAccount(id, "otherIncome", AccountType.OTHER_INCOME, "4.05", RestoDbSetupResources.DbSetup_Account_otherIncome);
        //endregion

        //region Расходы (5)
        costOfGoodsSold = createAccount(id, "costOfGoodsSold", AccountType.COST_OF_GOODS_SOLD, "5.01", RestoDbSetupResources.DbSetup_Account_costOfGoodsSold);
        inexpensiveGoods = createAccount(id, "inexpensiveGoods", AccountType.COST_OF_GOODS_SOLD, "5.02", RestoDbSetupResources.DbSetup_Account_inexpensiveGoods);
        costCalculationCorrection = createAccount(id,"costCalculationCorrection", AccountType.COST_OF_GOODS_SOLD, "5.06", RestoDbSetupResources.DbSetup_Account_costCalculationCorrection);
        removeDishWithWriteoff = createAccount(id, "removeDishWithWriteoff", AccountType.COST_OF_GOODS_SOLD, "5.07", RestoDbSetupResources.DbSetup_account_removeDishWithWriteoff);
        inventoryShortage = createAccount(id, "inventoryShortage", AccountType.COST_OF_GOODS_SOLD, "5.09", RestoDbSetupResources.DbSetup_Account_inventoryShortage);
        inventorySurplus = createAccount(id,"inventorySurplus", AccountType.COST_OF_GOODS_SOLD, "5.10",RestoDbSetupResources.DbSetup_Account_inventorySurplus);
        //endregion

        //region Прочие расходы (6)
        salaryExpense = createAccount(id, "salaryExpense", AccountType.EXPENSES, "6.01", RestoDbSetupResources.DbSetup_Account_salaryExpense);
        artistsExpense = createAccount(id, "artistsExpense", AccountType.EXPENSES, "6.02", RestoDbSetupResources.DbSetup_Account_artistsExpense);
        representativeExpense = createAccount(id,"representativeExpense", AccountType.EXPENSES, "6.03", RestoDbSetupResources.DbSetup_Account_representativeExpense);
        amortizationExpense = createAccount(id,"amortizationExpense", AccountType.EXPENSES, "6.04", RestoDbSetupResources.DbSetup_Account_amortizationExpense);
        otherExpense = createAccount(id,"otherExpense", AccountType.OTHER_EXPENSES, "6.05", RestoDbSetupResources.DbSetup_Account_otherExpense);
        employeesFreeFood = createAccount(id, "employeesFreeFood", AccountType.OTHER_EXPENSES, "6.06", RestoDbSetupResources.DbSetup_Account_employeesFreeFood);
        //endregion
    }

    // The id is derived from the chart id's string form followed by accountId, wrapped in single
    // quotes, so each chart gets the same id for an account every time.
    private static Account createAccount(Guid chartId, String accountId, AccountType type, String code, LocalizedMessages nameResourceId) {
        // With accountId "otherIncome", the name is a quote, the chart id's string form,
        // "otherIncome" and a closing quote, so the chart id is part of the name, unlike in the
        // four-argument overload.
        return new Account(
                Guid.named("'" + chartId + accountId + "'"),
                nameResourceId,
                type, code, ""
        );
    }

    // The chart id is not in the name, so every chart gets the same Guid.named input for an
    // account made here; the static factories build their accounts through this overload.
    private static Account createAccount(String accountId, AccountType type, String code, LocalizedMessages nameResourceId) {
        return new Account(
                Guid.named(accountId),
                nameResourceId,
                type, code, ""
        );
    }

    // Static, so this shared-id account (code 2.09) can be made without a chart instance.
    public static Account createRevenueIncomingAccount() {
        return createAccount("revenueIncoming", AccountType.OTHER_CURRENT_LIABILITY, "2.09", RestoDbSetupResources.DbSetup_Account_revenueIncoming);
    }

    // An instance method, unlike the other factories, because it puts the new account under this
    // chart's revenuesAccount; on an instance from the no-argument constructor that field is null.
    public Account createSalesNdsAccount() {
        Account saleNdsAccount = new Account(ID_SALES_NDS, RestoDbSetupResources.DbSetup_Account_salesNdsAccount, AccountType.INCOME, "4.04","");
        saleNdsAccount.setParent(revenuesAccount);
        return saleNdsAccount;
    }

    // Static factory for the shared-id account with code 2.07.
    public static Account createNdsAccount() {
        return createAccount( "ndsAccount", AccountType.OTHER_CURRENT_LIABILITY, "2.07", RestoDbSetupResources.DbSetup_Account_ndsAccount);
    }

    // Static factory for the shared-id CASH account with code 1.12; the constructor sets its
    // parent separately.
    public static Account createCashRegistersAccount() {
        return createAccount( "cashRegistersAccount", AccountType.CASH, "1.12", RestoDbSetupResources.DbSetup_Account_cashRegistersAccount );
    }

    // Static factory for the shared-id INCOME account with code 4.03; the constructor places it
    // under revenuesAccount.
    public static Account createRevenuesWithoutDiscountsAccount() {
        return createAccount( "revenuesWithoutDiscountsAccount", AccountType.INCOME, "4.03", RestoDbSetupResources.DbSetup_Account_revenuesWithoutDiscountsAccount);
    }
}
