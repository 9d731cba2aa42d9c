/*
 * Builds and prints the cheque for one Plastek card operation. A cheque is created with the cash
 * terminal name, the operation name and the card number, and it captures the current user's name.
 * It becomes complete once completed supplies a result or failed supplies an error, and only then
 * can print run. print lays out a header, the result body or error message, the Plastek terminal
 * and login, and a status title. finishPrint then sends one or two copies to the printer and
 * counts reprints.
 */
package resto.front.card_processing.plastek;

import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card_processing.Cheque;
import resto.front.card_processing.ChequePrintHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.print.PrintCallback;
import resto.utils.io.StringPrintWriter;

/**
 * Чек по операции с Plastek-картой.
 */
@DataClass
class PlastekCheque<T extends PlastekTaskResult> implements Cheque {

    /** Формат даты для левой колонки чека. */
    private static final FastDateFormat DATE_TO_LEFT = FastDateFormat.getInstance("HH:mm:ss");
    /** Формат даты для правой колонки чека. */
    private static final FastDateFormat DATE_TO_RIGHT = FastDateFormat.getInstance("dd/MM/yyyy");

    /** Название операции. */
    private String operationName;

    /** Номер карты, участвующей в операции. */
    private String cardNumber;

    private String terminalName;
    private String userName;
    /**
     * The Plastek terminal and login come from the result on success or are parsed from the error
     * details on failure. If either is missing, no error cheque is printed.
     */
    private String plastekTerminal;
    private String plastekLogin;
    /**
     * When true, the header adds a ПЛАС-ТЕК title under the operation name.
     */
    private boolean isSessionTask;

    /** Полученный результат операции. */
    private T result;
    /** Сообщение об ошибке. */
    private AgentErrorResult errorResult;
    /** Признак печати двух чеков. */
    private Boolean overrideDoubleCheque;

    /** Количество распечатанных раз чеков. */
    private int printCount = 0;

    protected PlastekCheque() {
    }

    PlastekCheque(Terminal terminal, String operationName, String cardNumber, boolean isSessionTask) {
        this.operationName = operationName;
        this.cardNumber = cardNumber;
        this.terminalName = terminal.getFriendlyName();
        User user = TerminalSessionImpl.getUserSafe();
        // Falls back to a fixed placeholder name when no user is bound to the current terminal
        // session.
        this.userName = user != null ? user.getName() : "НЕИЗВЕСТНЫЙ";
        this.isSessionTask = isSessionTask;
    }

    @Override
    public boolean isCompleted() {
        return result != null || errorResult != null;
    }

    @Override
    public void print(IPrinterDevice printer) {
        // Начинаем печать чека.
        ChequePrintHelper h = new ChequePrintHelper(printer);
        if (result != null) {
            beginPrint(h);
            result.printBody(h);
            printPlastekInfo(h);
            h.printTitle("ОПЕРАЦИЯ ВЫПОЛНЕНА");
            // Two copies are printed only when the override is unset or true and the result's
            // printSignature returns true. When the override is false, printSignature is never
            // called.
            if ((overrideDoubleCheque == null || overrideDoubleCheque) && result.printSignature(h)) {
                finishPrint(h, true);
            } else {
                finishPrint(h, false);
            }
        } else if (errorResult != null) {
            // Без данных о терминале и логине ПЛАС-ТЕК чек об ошибке не печатается.
            if (plastekTerminal == null || plastekLogin == null) {
                return;
            }
            beginPrint(h);
            h.println(errorResult.getMessage());
            printPlastekInfo(h);
            h.printTitle("ОПЕРАЦИЯ ОТКЛОНЕНА");
            finishPrint(h, false);
        } else {
            // Reached when print runs before either completed or failed.
            throw RestoException.format("Cheque is not completed");
        }
    }

    /** Отметить чек как завершённый. */
    void completed(T result) {
        // The terminal and login are copied from the result so that printPlastekInfo can show
        // them.
        this.plastekTerminal = result.getTerminalId();
        this.plastekLogin = result.getLogin();
        this.result = result;
    }

    /** Отметить чек как завершённый с ошибкой. */
    void failed(AgentErrorResult result) {
        // Details are expected to hold the terminal and login after '@', separated by '|', with at
        // least two characters after '@'. For "Error@T1|admin", '@' is at 5 and '|' at 8, which
        // gives terminal T1 and login admin. With no '|' after '@', both stay unset. With no '@',
        // atPos is -1 and the text before the first '|' becomes the terminal. details must not be
        // null.
        String message = result.getDetails();
        int atPos = message.indexOf('@');
        if (message.length() > atPos + 2) {
            int indexLogin = message.indexOf('|', atPos + 1);
            if (indexLogin >= 0) {
                plastekTerminal = message.substring(atPos + 1, indexLogin);
                plastekLogin = message.substring(indexLogin + 1);
            }
        }
        // The error is stored even when parsing found nothing, so isCompleted still becomes true.
        errorResult = result;
    }

    void setOverrideDoubleCheque(boolean overrideDoubleCheque) {
            this.overrideDoubleCheque = overrideDoubleCheque;
    }

    /**
     * Печатает шапку чека.
     */
    private void beginPrint(ChequePrintHelper h) {
        Date currentDate = new Date();
        h.println("КАССА:  " + this.terminalName);
        h.println("КАССИР: " + this.userName);
        // Time goes on the left and date on the right, both taken from the same instant, on one
        // font f1 line. The font is then reset to f2.
        h.println("<f1>" + h.alignWidth(DATE_TO_LEFT.format(currentDate), DATE_TO_RIGHT.format(currentDate), h.getFont1Width()) + "<f2>");
        h.printTitle(operationName);
        if (isSessionTask) {
            h.printTitle("ПЛАС-ТЕК");
        }
        printCardInfo(h);
    }

    /**
     * Завершает печать чека.
     * Выполняет фактическую печать на принтере.
     * */
    private void finishPrint(ChequePrintHelper h, boolean isDoubleCheque) {
        StringPrintWriter cheque = new StringPrintWriter();
        String header = CafeSetup.getCafe().getChequePrintSettings().getFilledBillHeader();
        // printCount is 0 on the first print, so the first reprint is labelled #1 and the next one
        // #2.
        if (printCount > 0) {
            header += h.alignCenter("ПОВТОРНАЯ ПЕЧАТЬ #" + printCount, h.getFont2Width());
        }
        // The signature area is appended to the helper's buffer before that buffer is copied, so
        // the original and the copy both carry it.
        if (isDoubleCheque) {
            h.println();
            h.println();
            h.println(h.fillWidth(h.getFont2Width(),'-'));
            h.println(h.alignCenter("ПОДПИСЬ", h.getFont2Width()));
        }
        cheque.println(header);
        cheque.print(h.getPrintedString());
        cheque.println();
        cheque.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));
        // The copy repeats the header and the same buffer, with a КОПИЯ divider before them and
        // its own cut command after.
        if (isDoubleCheque) {
            cheque.println(header);
            cheque.println(h.alignCenterFill("КОПИЯ", h.getFont2Width(), '-'));
            cheque.print(h.getPrintedString());
            cheque.println();
            cheque.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));
        }
        h.getPrinter().print(cheque.toString(),
                new PrintCallback(TerminalSessionImpl.getUserSafe(),
                        "Не удалось распечатать чек операции с картой ПЛАС-ТЕК: ",
                        "Failed to print Plastek cheque, message: "));
        // Incremented after each call to the printer, for both result and error cheques, so every
        // later print is marked as repeated.
        printCount++;
    }

    /**
     * Печатает HEADER с информацией о карте.
     */
    private void printCardInfo(ChequePrintHelper h) {
        // No card line is printed when the cheque has no card number.
        if (cardNumber != null) {
            h.println(h.alignWidth(cardNumber, "ПОДАРОЧНАЯ КАРТА", h.getFont2Width()));
        }
    }

    private void printPlastekInfo(ChequePrintHelper h) {
        h.println("ТЕРМ. ПЛАС-ТЕК: " + plastekTerminal);
        h.println("ЛОГИН ПЛАС-ТЕК: " + plastekLogin);
    }
}
