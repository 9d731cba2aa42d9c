/*
 * Builds and prints a Pulsar totals-reconciliation receipt. The constructor records the terminal
 * name, an optional bank header and the current user's name. Later exactly one of completed or
 * failed is expected to be called, and isCompleted reports that either has happened. print then
 * lays out the common header, followed by either the error text or the till and host sums and any
 * differences between them.
 */
package resto.front.card_processing.pulsar;

import java.math.BigDecimal;
import java.util.Date;

import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card_processing.Cheque;
import resto.front.card_processing.ChequePrintHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.print.PrintCallback;

@DataClass
class PulsarVerifyCheque implements Cheque {

    private String terminalName;

    private String bankBillHeader;
    private String userName;

    /**
     * Totals read from the till side; print reads only its debit and void-debit sums.
     */
    private PulsarVerifyParameters parameters;
    /**
     * Totals reported by the host, compared field by field with parameters.
     */
    private PulsarVerifyParameters hostParameters;
    private String errorMessage;

    /**
     * Parameterless constructor leaves every field null, so print would have no terminal or user
     * text to show.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected PulsarVerifyCheque() {
    }

    PulsarVerifyCheque(Terminal terminal, String bankBillHeader) {
        this.terminalName = terminal.getFriendlyName();
        this.bankBillHeader = bankBillHeader;

        // If no user is available, a fixed placeholder name is stored instead, so the КАССИР line
        // is never empty.
        final User user = TerminalSessionImpl.getUserSafe();
        this.userName = (user != null) ? user.getName() : "НЕИЗВЕСТНЫЙ";
    }

    void completed(PulsarVerifyParameters parameters, PulsarVerifyParameters hostParameters) {
        this.parameters = parameters;
        this.hostParameters = hostParameters;
    }

    void failed(String message) {
        errorMessage = message;
    }

    @Override
    public boolean isCompleted() {
        // A failure counts as completion even when no parameters arrived, and a result needs both
        // parameter sets to be set.
        return (parameters != null && hostParameters != null) || errorMessage != null;
    }

    @Override
    public void print(IPrinterDevice printer) {
        // Expects completed or failed to have been called, because the non-error branch
        // dereferences parameters and hostParameters.
        final ChequePrintHelper helper = new ChequePrintHelper(printer);

        // The bank header is optional and is skipped when it is null or empty.
        if(bankBillHeader != null && !bankBillHeader.isEmpty()) {
            helper.println(bankBillHeader);
        }

        String header = CafeSetup.getCafe().getChequePrintSettings().getFilledBillHeader();
        helper.println(header);

        helper.println(helper.alignWidth("КАССА:", terminalName, helper.getFont2Width()));
        helper.println(helper.alignWidth("КАССИР:", userName, helper.getFont2Width()));
        // The date is taken at print time, not when the reconciliation finished.
        helper.println(helper.alignWidth("ДАТА:", PulsarCheque.DATE_FORMAT.format(new Date()), helper.getFont2Width()));
        helper.println(helper.fillWidth(helper.getFont2Width(), '='));
        helper.printTitle("СВЕРКА ИТОГОВ");
        helper.printTitle("ПУЛЬСАР");
        helper.println();

        if (errorMessage != null) {
            helper.printTitle(errorMessage);
        } else {
            BigDecimal debitSum = PulsarDriver.parseSum(parameters.getDebitSum());
            BigDecimal hostDebitSum = PulsarDriver.parseSum(hostParameters.getDebitSum());

            BigDecimal voidDebitSum = PulsarDriver.parseSum(parameters.getVoidDebitSum());
            BigDecimal hostVoidDebitSum = PulsarDriver.parseSum(hostParameters.getVoidDebitSum());

            printAlignedSum(helper, "СУММА ОПЛАТ ПО КАССЕ:", debitSum);
            printAlignedSum(helper, "СУММА ОПЛАТ ПО ХОСТУ:", hostDebitSum);
            printAlignedSum(helper, "СУММА ВОЗВРАТОВ ПО КАССЕ:", voidDebitSum);
            printAlignedSum(helper, "СУММА ВОЗВРАТОВ ПО ХОСТУ:", hostVoidDebitSum);
            helper.println();
            // Each difference is host minus till; for example, host 1500.00 and till 1200.00 give
            // 300.00, which is printed as a correction.
            BigDecimal debitDiff = hostDebitSum.subtract(debitSum), voidDebitDiff = hostVoidDebitSum.subtract(voidDebitSum);
            // Despite their names, these flags are true when the difference is nonzero.
            boolean isDebitDiffZero = debitDiff.signum() != 0, isVoidDebitDiffZero = voidDebitDiff.signum() != 0;
            if (isDebitDiffZero || isVoidDebitDiffZero) {
                helper.printTitle("СКОРРЕКТИРОВАНЫ РАСХОЖДЕНИЯ");
                if (isDebitDiffZero) {
                    printAlignedSum(helper, "ПО ОПЕРАЦИЯМ ОПЛАТЫ:", debitDiff);
                }
                if (isVoidDebitDiffZero) {
                    printAlignedSum(helper, "ПО ОПЕРАЦИЯМ ОТМЕНЫ:", voidDebitDiff);
                }
            }

            // These approval lines are printed whenever there is no error, whether or not
            // differences were listed.
            helper.printTitle("ОДОБРЕНО");
            helper.printTitle("СВЕРКА ПРОШЛА УСПЕШНО");
        }
        helper.println();

        // The localized CutPrinter text is appended after all receipt lines.
        helper.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));
        // The whole accumulated string goes to the printer in one call, and the callback carries
        // the user and Russian and English failure texts.
        helper.getPrinter().print(helper.getPrintedString(), new PrintCallback(TerminalSessionImpl.getUserSafe(),"Не удалось распечатать чек сверки итогов Pulsar: ", "Failed to print Pulsar verify cheque, message: "));
    }

    /**
     * Prints a label and a sum formatted by ChequePrintHelper, aligned across the font-2 line
     * width.
     */
    private static void printAlignedSum(ChequePrintHelper helper, String what, BigDecimal sum) {
        helper.println(helper.alignWidth(what, ChequePrintHelper.formatSum(sum), helper.getFont2Width()));
    }
}
