/*
 * Builds and prints the paper cheque for a Lucky Ticket operation. A factory creates it with an
 * operation code, card number, amount and method. The operation then reports its outcome through
 * setTransactionInfo, setErrorCause or setConnectionError. finishCheque records success and
 * prints. print lays out the body through ChequePrintHelper, and finishPrint adds the header, an
 * optional second copy and cut commands, then sends everything as one job. printCount carries over
 * between prints so that reprints get marked.
 */
package resto.front.order.discount.lucky_ticket;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.devices.IPrinterDevice;
import resto.devices.StringPrinterDevice;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card_processing.Cheque;
import resto.front.card_processing.ChequePrintHelper;
import resto.front.print.PrintProcessor;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.print.PrintCallback;
import resto.utils.io.StringPrintWriter;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.TransactionBox;

/** Чек LuckyTicket */
@DataClass
public class LuckyTicketCheque implements Cheque, LuckyTicketChequeInfo {

    /**
     * Public, so LuckyTicketChequeStub reports connection errors with the same text.
     */
    public static final String CONNECTION_ERROR = "ОШИБКА УСТАНОВКИ СОЕДИНЕНИЯ С СЕРВЕРОМ";
    public static final String UNKNOWN_ERROR = "ОШИБКА ОБМЕНА ДАННЫМИ С СЕРВЕРОМ";
    public static final String NOT_ENOUGH_ERROR = "НЕДОСТАТОЧНО СРЕДСТВ НА КАРТЕ";

    /**
     * Printed on a successful cheque for the CREDIT and POINTS methods.
     */
    public static final String PAYMENT_DEPOSIT = "Рубли";
    public static final String PAYMENT_POINTS = "Бонусы";

    /**
     * FastDateFormat is thread-safe, so these static formatters can be shared. The first two put
     * the current time on the left and the date on the right of one line, and DATE_HOST prints the
     * full host timestamp.
     */
    private static final FastDateFormat DATE_TO_LEFT = FastDateFormat.getInstance("HH:mm:ss");
    private static final FastDateFormat DATE_TO_RIGHT = FastDateFormat.getInstance("dd/MM/yyyy");
    private static final FastDateFormat DATE_HOST = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Codes kept in operationType and chosen between in print. No factory here creates
     * OPERATION_DISCOUNT, and a cheque built with the no-arg constructor keeps 0, which prints as
     * an unknown operation.
     */
    private static final int OPERATION_DISCOUNT = 1;
    private static final int OPERATION_DEPOSIT_PAYMANT = 2;
    private static final int OPERATION_DEPOSIT_STORNO = 3;
    private static final int OPERATION_DEPOSIT_CANCEL = 4;

    /** Тип операции.
     * Например - пополнение. */
    int operationType = 0;
    /** Дата транзакции, если запрос был успешен */
    Timestamp hostData;
    /** Номер операции из базы LuckyTicket */
    Integer operationId;
    /** Успешно ли выполнена операция */
    boolean success = false;
    /** Номер карты будет указан для операций типа пополнения */
    String cardNumber;
    /** Сумма операции. */
    BigDecimal amount;
    /**  Количество распечаток этого чека */
    int printCount = 0;


    /** Текст ошибки (если есть) */
    String errorCause;
    /**
     * Метод операции (бонусы, рубли)
     */
    LuckyTicketPaymentMethod method;

    /** Конструктор для сериализации */
    protected LuckyTicketCheque() {
    }

    /**
     * Each factory differs only in the operation code it passes: payment 2, cancel 4, storno 3.
     */
    public static LuckyTicketCheque createDepositCheque(String cardNumber, BigDecimal amount, LuckyTicketPaymentMethod method){
        return new LuckyTicketCheque(OPERATION_DEPOSIT_PAYMANT, cardNumber, amount, method);
    }

    public static LuckyTicketCheque createDepositCancelCheque(String cardNumber, BigDecimal amount, LuckyTicketPaymentMethod method){
        return new LuckyTicketCheque(OPERATION_DEPOSIT_CANCEL, cardNumber, amount, method);
    }

    public static LuckyTicketCheque createDepositStornoCheque(String cardNumber, BigDecimal amount, LuckyTicketPaymentMethod method){
        return new LuckyTicketCheque(OPERATION_DEPOSIT_STORNO, cardNumber, amount, method);
    }

    /**
     * success stays false and printCount stays 0 until finishCheque and printing change them.
     */
    private LuckyTicketCheque(int operationType, String cardNumber, BigDecimal amount, LuckyTicketPaymentMethod method) {
        this.operationType = operationType;
        this.cardNumber = cardNumber;
        this.amount = amount;
        this.method = method;
    }

    @Override
    public void setTransactionInfo(TransactionBox luckyTicketTransaction) {
        // Dereferences getTransaction(). The date and id set here are printed only when the
        // operation succeeds.
        hostData = luckyTicketTransaction.getDate();
        operationId = luckyTicketTransaction.getTransaction().getId();
    }

    public Timestamp getHostData(){
        return this.hostData;
    }

    public Integer getOperationId(){
        return this.operationId;
    }


    @Override
    public boolean isCompleted() {
        // Reports completed whatever the value of success.
        return true;
    }

    @Override
    public void setConnectionError() {

        setErrorCause(CONNECTION_ERROR);
    }

    @Override
    public void setErrorCause(String errorCause) {
        this.errorCause = errorCause;
    }

    @Override
    public void print(IPrinterDevice printer) {

        // Used when there is no terminal session or no logged-in user.
        String terminalName = "НЕИЗВЕСТНЫЙ";
        String cashier = "НЕИЗВЕСТНЫЙ";
        TerminalSession ts = TerminalSessionImpl.tryGet();
        if(ts != null) {
            Terminal terminal = ts.getTerminal();
            terminalName = terminal.getFriendlyName();
            User u = TerminalSessionImpl.getUserSafe();
            cashier = ((u != null) ? u.getName() : "НЕИЗВЕСТНЫЙ");
        }
        ChequePrintHelper helper = new ChequePrintHelper(printer);
        Date currentDate = new Date();
        helper.println("КАССА:  " + terminalName);
        helper.println("КАССИР: " + cashier);
        // Aligns with the font-1 width so the time and the date fill one line between the font
        // tags.
        helper.println("<f1>" + helper.alignWidth(DATE_TO_LEFT.format(currentDate), DATE_TO_RIGHT.format(currentDate), helper.getFont1Width()) + "<f2>");
        if (operationType == OPERATION_DISCOUNT) {
            helper.printTitle("");// пустая строка заголовка, без названия
        } else if (operationType == OPERATION_DEPOSIT_PAYMANT) {
            helper.printTitle("ОПЛАТА");
        } else if (operationType == OPERATION_DEPOSIT_STORNO) {
            helper.printTitle("ОТМЕНА");
        } else if (operationType == OPERATION_DEPOSIT_CANCEL) {
            helper.printTitle("АВАРИЙНАЯ ОТМЕНА");
        } else {
            helper.printTitle("НЕИЗВЕСТНАЯ ОПЕРАЦИЯ");
        }
        // The card line is omitted when no card number was given.
        if (cardNumber != null) {
            helper.println(helper.alignWidth(cardNumber, "КАРТА ЛАКИ ТИКЕТ", helper.getFont2Width()));
        }
        if (this.success) {
            // Amount, operation id, method label and host date are each printed only if present.
            if (amount != null) {
                helper.printAlignedSum("СУММА", amount);
            }
            helper.println();
            if (this.operationId != null) {
                helper.println("НОМЕР ОПЕРАЦИИ: " + operationId);
            }
            // A method other than CREDIT or POINTS prints no label.
            if(method != null){
                if(method == LuckyTicketPaymentMethod.CREDIT){
                    helper.println(PAYMENT_DEPOSIT);
                } else if(method == LuckyTicketPaymentMethod.POINTS){
                    helper.println(PAYMENT_POINTS);
                }
            }
            if(this.hostData != null){
                helper.println("ДАТА ХОСТА: " + DATE_HOST.format(this.hostData));
            }
            helper.printTitle("ОПЕРАЦИЯ ВЫПОЛНЕНА");
        } else {
            // The stored error text is printed, or UNKNOWN_ERROR when none was set.
            helper.printTitle("ОПЕРАЦИЯ ОТКЛОНЕНА");
            if(errorCause != null){
                helper.println(errorCause);
            } else {
                helper.println(UNKNOWN_ERROR);
            }
        }
        // Only a successful payment prints two copies with a signature line. A successful cancel,
        // or a failed payment, prints one.
        finishPrint(helper, this.success && operationType == OPERATION_DEPOSIT_PAYMANT);
    }

    /**
     * Puts the whole job into one string: header, body and cut, followed by header, "КОПИЯ"
     * divider, the same body and another cut when isDoubleCheque is set.
     */
    private void finishPrint(ChequePrintHelper helper, boolean isDoubleCheque) {
        StringPrintWriter cheque = new StringPrintWriter();
        String header = CafeSetup.getCafe().getChequePrintSettings().getFilledBillHeader();
        // printCount counts earlier prints. The first print adds no mark, and the second adds
        // "ПОВТОРНАЯ ПЕЧАТЬ #1" to the header.
        if (printCount > 0) {
            header += helper.alignCenter("ПОВТОРНАЯ ПЕЧАТЬ #" + printCount, helper.getFont2Width());
        }

        // The signature block goes into the helper before its text is read, so both copies contain
        // it.
        if (isDoubleCheque) {
            helper.println();
            helper.println();
            // Вторую половину пишем в формате <F2>
            helper.println(helper.fillWidth(helper.getFont2Width(), '-'));
            helper.println(helper.alignCenter("ПОДПИСЬ", helper.getFont2Width()));
        }

        cheque.println(header);
        cheque.print(helper.getPrintedString());
        cheque.println();
        // Команда перевода строки на количество строк, равное константе CutPrinter.
        cheque.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));

        if (isDoubleCheque) {
            cheque.println(header);
            cheque.println(helper.alignCenterFill("КОПИЯ", helper.getFont2Width(), '-'));
            cheque.print(helper.getPrintedString());
            cheque.println();

            // Команда перевода строки на количество строк, равное константе CutPrinter.
            cheque.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));
        }
        // The callback carries the current user and the Russian and English messages used when
        // printing fails.
        helper.getPrinter().print(cheque.toString(),
            new PrintCallback(TerminalSessionImpl.getUserSafe(),
                "Не удалось распечатать чек операции с картой Lucky Ticket: ",
                "Failed to print Lacky Ticket cheque. "
        ));
        // Counted once the job has been handed to the printer, so the next print carries the
        // reprint mark.
        printCount++;
    }

    /**
     * The cheque does not keep the transaction, whereas LuckyTicketChequeStub stores it.
     */
    @Override
    public void setSerializedTransaction(String serializedTransaction) {
        // транзакция в чеке не сохраняется
    }

    /**
     * Вызывается после завершения транзакции.
     * Запоминает результат операции и, если требуется, печатает чек.
     */
    public Cheque finishCheque(boolean success, boolean print) {
        // Has to be set before print, which chooses the success or rejection layout from it.
        this.success = success;
        if (print) {
            IPrinterDevice printer = null;

            TerminalSession ts = TerminalSessionImpl.tryGet();
            if(ts != null) {
                Terminal t = ts.getTerminal();
                // Uses the terminal's report printer. With no session, or no printer found, it
                // falls back to a StringPrinterDevice so print still runs.
                printer = PrintProcessor.getTerminalReportPrinter(t);
            }
            if(printer == null){
                printer = new StringPrinterDevice();
            }
            print(printer);
        }
        // Returns this cheque so callers can chain or keep it.
        return this;
    }
}
