/*
 * Builds the printed verification report. After the base class body, it prints the four sums
 * counted at the cash desk (КАССЕ) next to those reported by the host. It then prints either a
 * single no-discrepancy title or the nonzero differences for each bucket. Last it lists every
 * problem transaction from the cash desk and every problem item from the host. Both sums and both
 * lists come in through the package-private constructor. printBody dereferences all four without a
 * check, so none of them may be null.
 */
package resto.front.card_processing.plastek;

import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.card_processing.CardTransactionType;
import resto.front.card_processing.ChequePrintHelper;

@DataClass
class PlastekVerifyResult extends PlastekReportTaskResult {
    private PlastekVerifySum transactionsSum;
    private PlastekVerifySum itemsSum;
    
    @NotNull
    private List<PlastekCardTransaction> problemTransactions;
    @NotNull
    private List<PlastekOperationsReportItem> problemItems;
    
    @ConstructorWithoutArgs(publicInSharp=true)
    protected PlastekVerifyResult() {}
    
    /**
     * startTime and endTime go to the base class unchanged. The lists are stored by reference, so
     * later changes the caller makes to them show up in the printout.
     */
    PlastekVerifyResult(String startTime, String endTime, PlastekVerifySum transactionsSum,
            PlastekVerifySum itemsSum, List<PlastekCardTransaction> problemTransactions,
            List<PlastekOperationsReportItem> problemItems) {
        super(startTime, endTime);
        this.transactionsSum = transactionsSum;
        this.itemsSum = itemsSum;
        this.problemTransactions = problemTransactions;
        this.problemItems = problemItems;
    }
    
    @Override
    public void printBody(ChequePrintHelper helper) {
        super.printBody(helper);
        
        // Each pair of lines covers one bucket, cash-desk figure first and host figure second. The
        // labels are padded with spaces so the sums line up in one column.
        helper.printTitle("КОНТРОЛЬНЫЕ СУММЫ");
        helper.println("СУММА АКТИВАЦИЙ ПО КАССЕ:  "
                + ChequePrintHelper.formatSum(transactionsSum.getActivationSum()));
        helper.println("СУММА АКТИВАЦИЙ ПО ХОСТУ:  "
                + ChequePrintHelper.formatSum(itemsSum.getActivationSum()));
        helper.println("СУММА ПОПОЛНЕНИЙ ПО КАССЕ: "
                + ChequePrintHelper.formatSum(transactionsSum.getPayInSum()));
        helper.println("СУММА ПОПОЛНЕНИЙ ПО ХОСТУ: "
                + ChequePrintHelper.formatSum(itemsSum.getPayInSum()));
        helper.println("СУММА ОПЛАТ ПО КАССЕ:      "
                + ChequePrintHelper.formatSum(transactionsSum.getPayOutSum()));
        helper.println("СУММА ОПЛАТ ПО ХОСТУ:      "
                + ChequePrintHelper.formatSum(itemsSum.getPayOutSum()));
        helper.println("СУММА ОТМЕН ПО КАССЕ:      "
                + ChequePrintHelper.formatSum(transactionsSum.getVoidSum()));
        helper.println("СУММА ОТМЕН ПО ХОСТУ:      "
                + ChequePrintHelper.formatSum(itemsSum.getVoidSum()));
        helper.println();
        
        // выводим либо расхождения, либо чистый нет
        if (problemTransactions.isEmpty() && problemItems.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЙ НЕТ");
        } else {
            // The difference is host minus cash desk for each bucket. A host pay-in of 500 against
            // 450 at the desk gives 50, and 450 against 500 gives -50.
            PlastekVerifySum diff = itemsSum.getDifference(transactionsSum);
            helper.printTitle("ВЫЯВЛЕНЫ РАСХОЖДЕНИЯ");
            // Only nonzero buckets are printed. If the problem lists are non-empty but every total
            // still agrees, for example through two errors that cancel out, this block shows just
            // its title.
            if (diff.getActivationSum().signum() != 0)
                helper.println("ПО АКТИВАЦИЯМ:         "
                        + ChequePrintHelper.formatSum(diff.getActivationSum()));
            if (diff.getPayInSum().signum() != 0)
                helper.println("ПО ПОПОЛНЕНИЯМ:        "
                    + ChequePrintHelper.formatSum(diff.getPayInSum()));
            if (diff.getPayOutSum().signum() != 0)
                helper.println("ПО ОПЛАТАМ:            "
                    + ChequePrintHelper.formatSum(diff.getPayOutSum()));
            if (diff.getVoidSum().signum() != 0)
                helper.println("ПО ОТМЕНАМ:            "
                    + ChequePrintHelper.formatSum(diff.getVoidSum()));
            helper.println();
        }
        
        // распечатываем расхождения, если есть
        if (!problemTransactions.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЯ НА КАССЕ");
            
            // Each entry shows the date and the friendly type name, aligned across the font-2
            // width, then the card number and the Plastek transaction id. The sum line appears
            // only for types that CardTransactionType.isFinanceTransaction accepts.
            for (PlastekCardTransaction transaction : problemTransactions) {
                helper.println(helper.alignWidth(PlastekDriver.DATE_FORMAT.format(transaction.getDate()),
                        CardTransactionType.getFriendlyName(transaction.getType()), helper.getFont2Width()));
                helper.println(transaction.getPlastekCard().getNumber()
                        + " " + transaction.getPlastekTransactionId());
                if (CardTransactionType.isFinanceTransaction(transaction.getType()))
                    helper.println("СУММА:  "
                        + ChequePrintHelper.formatSum(transaction.getSum()));
                helper.println();
            }
        }
        
        // This section is independent of the cash-desk one, so both print when each side has
        // problems.
        if (!problemItems.isEmpty()) {
            helper.printTitle("РАСХОЖДЕНИЯ НА ХОСТЕ");
            
            // Host items go through PlastekDriver's host date conversion and operation name
            // lookup. Unlike desk transactions, every item prints a balance line, and the sum line
            // appears only when isOperationSum holds for its type.
            for (PlastekOperationsReportItem item : problemItems) {
                helper.println(helper.alignWidth(PlastekDriver.convertHostDate(item.getOperationTime()),
                        PlastekDriver.getOperationName(item.getOperationType()),
                        helper.getFont2Width()));
                helper.println(item.getCardNumber() + " " + item.getTransactionId());
                if (PlastekDriver.isOperationSum(item.getOperationType()))
                    helper.println("СУММА:  " + ChequePrintHelper.formatSum(item.getSum()));
                helper.println("БАЛАНС: " + ChequePrintHelper.formatSum(item.getBalance()));
                helper.println();
            }
        }
    }
}
