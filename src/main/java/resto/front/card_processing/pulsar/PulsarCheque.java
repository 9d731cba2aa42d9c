/*
 * Builds and prints the bank slip for one Pulsar card operation. A cheque is created with the
 * terminal name, the bank header and the current cashier's name. It stays incomplete until the
 * driver's callback passes the operation data to completed, and only then can it print. Printing
 * looks up the operation code for a title and whether a second copy is needed, then parses tagged
 * fields out of the receipt data. Header, card, status, response codes and times are written into
 * a ChequePrintHelper buffer that goes to the printer in a single call.
 */
package resto.front.card_processing.pulsar;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.RestoException;
import resto.caller.TerminalSessionImpl;
import resto.db.DataClass;
import resto.db.ObsoleteFields;
import resto.devices.IPrinterDevice;
import resto.devices.Terminal;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.card_processing.Cheque;
import resto.front.card_processing.ChequePrintHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.print.PrintCallback;
import resto.utils.log4j.RestoLogger;

/**
 * Чек операции 'Пульсар'
 *
 */
@DataClass
@ObsoleteFields("driver")
class PulsarCheque implements Cheque {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Output format for times on the slip; the input times arrive in PulsarDriver.DATE_FORMAT.
     */
    static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yy HH:mm:ss");

    /**
     * Matches an optional 0x-prefixed tag, a caret-delimited field and a value ending in a tilde;
     * group 1 is the tag and group 3 the value, while group 2 is discarded.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("(?:0x(\\w+))?\\^(.*?)\\^(.*?)~");

    /**
     * Card number positions from MASK_BEGIN up to, but not including, MASK_END are replaced by
     * asterisks.
     */
    private static final int MASK_BEGIN = 0;
    private static final int MASK_END = 12;

    /**
     * Receipt-data tags read in printCheque; each related line is printed only when its tag is
     * present.
     */
    static final String TAG_CARD_TYPE = "DE";
    static final String TAG_CARD_HOLDER = "DD";
    static final String TAG_TERMINAL_ID = "D8";

    private static final class OperationDescription {
        private String name;
        private boolean doubleCheque;

        OperationDescription(String name, boolean doubleCheque) {
            this.name = name;
            this.doubleCheque = doubleCheque;
        }

        public String getName() {
            return name;
        }

        public boolean isDoubleCheque() {
            return doubleCheque;
        }
    }

    /**
     * Operation codes with a known slip layout; any other code makes print log an error and print
     * nothing.
     */
    private static final Map<Integer, OperationDescription> OPERATIONS = new ConcurrentHashMap<>();

    static {
        OPERATIONS.put(1, new OperationDescription("ОПЛАТА ТОВАРА", true));
        OPERATIONS.put(4, new OperationDescription("ОТМЕНА ОПЛАТЫ", true));
        OPERATIONS.put(53, new OperationDescription("АВАРИЙНАЯ ОТМЕНА", false));
    }

    /**
     * Walks the matches left to right, restarting each search at the end of the previous match.
     * Example: "0xDE^x^VISA~0xD8^y^T1~" yields DE→VISA and D8→T1. A match without the 0x prefix is
     * stored under a null key, and a repeated tag keeps its last value.
     */
    static Map<String, String> parseReceiptData(String receiptData) {
        Map<String, String> tags = new HashMap<>();
        Matcher matcher = TAG_PATTERN.matcher(receiptData);

        int i = 0;
        while (matcher.find(i)) {
            tags.put(matcher.group(1), matcher.group(3));
            i = matcher.end();
        }

        return tags;
    }

    private String terminalName;
    private String bankBillHeader;
    private String userName;

    private PulsarOperationData operationData;

    /**
     * Конструктор для Онейроса.
     */
    protected PulsarCheque() {
    }

    /**
     * Конструктор для внутреннего использования.
     *
     * @param terminal  терминал
     */
    PulsarCheque(Terminal terminal, String bankBillHeader) {
        this.terminalName = terminal.getFriendlyName();
        this.bankBillHeader = bankBillHeader;

        // With no user in the session, the cashier name falls back to a fixed placeholder, so the
        // slip always has one.
        User user = TerminalSessionImpl.getUserSafe();
        this.userName = user != null ? user.getName() : "НЕИЗВЕСТНЫЙ";
    }

    @Override
    public boolean isCompleted() {
        // Becomes true only once completed has stored the operation data from the driver.
        return this.operationData != null;
    }

    @Override
    public void print(IPrinterDevice printer) {
        // Printing before completion throws rather than producing a blank slip.
        if (this.operationData == null) {
            throw RestoException.format("Cheque is not completed");
        }

        OperationDescription description = OPERATIONS.get(this.operationData.getOperationCode());
        if (description == null) {
            LOG.error.format("Invalid operation code: %d", this.operationData.getOperationCode());
            return;
        }

        ChequePrintHelper helper = new ChequePrintHelper(printer);
        printCheque(helper, description, false);
        // An approved operation whose description asks for two slips gets a copy appended to the
        // same buffer, so both go out in the one print call below.
        if (description.isDoubleCheque() && this.operationData.getStatus() == PulsarDriver.STATUS_APPROVED) {
            printCheque(helper, description, true);
        }

        // The PrintCallback carries the session user and localized failure messages for reporting
        // print errors.
        helper.getPrinter().print(helper.getPrintedString(), new PrintCallback(TerminalSessionImpl.getUserSafe(),
            "Не удалось распечатать чек операции с картой Pulsar: ", "Failed to print Pulsar cheque, message: "));
    }

    void completed(PulsarOperationData operationData) {
        this.operationData = operationData;
    }

    /**
     * Reparses a timestamp from the driver's format and reprints it in this class's format,
     * aligned against the label; if parsing fails, the exception is logged and only the label is
     * printed.
     */
    private void printDateTime(ChequePrintHelper helper, String what, String dateTimeSrc) {
        Date dateParsed = null;
        try {
            dateParsed = PulsarDriver.DATE_FORMAT.parse(dateTimeSrc);
        } catch (ParseException e) {
            LOG.warn.stacktrace(e);
        }

        if (dateParsed != null) {
            helper.println(helper.alignWidth(what, DATE_FORMAT.format(dateParsed), helper.getFont2Width()));
        } else {
            helper.println(what);
        }
    }

    private void printCheque(ChequePrintHelper helper, OperationDescription description, boolean isCopy) {
        if (isCopy) {
            helper.printTitle("КОПИЯ ЧЕКА");
        }

        // The bank header is optional and is skipped when null or empty, while the cafe's filled
        // bill header is printed in every case.
        if (this.bankBillHeader != null && !this.bankBillHeader.isEmpty()) {
            helper.println(this.bankBillHeader);
        }

        Map<String, String> tags = parseReceiptData(this.operationData.getReceiptData());
        String cardType = tags.get(TAG_CARD_TYPE);
        String cardHolder = tags.get(TAG_CARD_HOLDER);
        String terminalId = tags.get(TAG_TERMINAL_ID);

        String header = CafeSetup.getCafe().getChequePrintSettings().getFilledBillHeader();
        helper.println(header);

        helper.println(helper.alignWidth("КАССА:", this.terminalName, helper.getFont2Width()));
        helper.println(helper.alignWidth("КАССИР:", this.userName, helper.getFont2Width()));
        if (terminalId != null) {
            helper.println(helper.alignWidth("ID ТЕРМИНАЛА:", terminalId, helper.getFont2Width()));
        }
        helper.println(helper.fillWidth(helper.getFont2Width(), '='));

        helper.printTitle(description.getName());
        helper.println();
        // An empty sum string prints no sum line; otherwise the sum is read as minor units, so
        // "1234" prints as 12.34.
        if (!this.operationData.getSum().isEmpty()) {
            helper.printAlignedSum("СУММА ОПЛАТЫ", PulsarDriver.parseSum(this.operationData.getSum()));
        }
        if (cardType != null) {
            helper.println(cardType);
            // The PIN mark appears only under a card type line, when a PIN coding mode is set or
            // the operation was approved with PIN in its text response; && binds tighter than ||,
            // so the status test applies only to the text check.
            if (this.operationData.getPinCodingMode() > 0 ||
                this.operationData.getStatus() == PulsarDriver.STATUS_APPROVED &&
                this.operationData.getTextResponse().contains("PIN")) {
                helper.println("PIN");
            }
        }

        printCardNumber(helper, false);
        if (cardHolder != null) {
            helper.println(cardHolder);
        }

        helper.printTitle(PulsarDriver.getStatusName(this.operationData.getStatus()));
        // The reason line appears only for non-approved statuses with a non-empty text response.
        if (this.operationData.getStatus() != PulsarDriver.STATUS_APPROVED && !this.operationData.getTextResponse().isEmpty()) {
            helper.println(helper.alignWidth("ПРИЧИНА:", this.operationData.getTextResponse(), helper.getFont2Width()));
        }

        helper.println(helper.alignWidth("КОД ОТВЕТА:", this.operationData.getHostResponseCode(), helper.getFont2Width()));
        helper.println(helper.alignWidth("КОД АВТОРИЗАЦИИ:", this.operationData.getAuthorizationCode(), helper.getFont2Width()));
        helper.println(helper.alignWidth("N. ССЫЛКИ RRN:", this.operationData.getReferenceNumber(), helper.getFont2Width()));
        printDateTime(helper, "ХОСТ:", this.operationData.getHostDateTime());
        printDateTime(helper, "ДАТА:", this.operationData.getTerminalDateTime());

        // Client and cashier signature lines appear only on approved two-slip operations, on both
        // the original and the copy.
        if (description.isDoubleCheque() && this.operationData.getStatus() == PulsarDriver.STATUS_APPROVED) {
            helper.println();

            helper.println("КЛИЕНТ");
            helper.println(helper.fillWidth(helper.getFont2Width(), '-'));
            helper.println();

            helper.println("КАССИР");
            helper.println(helper.fillWidth(helper.getFont2Width(), '-'));
        }

        helper.println();
        // Ends each slip with the localized printer cut command, which separates the original from
        // the copy.
        helper.print(LocalizationUtil.getMessage(RestoServerResources.CutPrinter));
    }

    /**
     * Prints the number in groups of four separated by spaces and masks positions MASK_BEGIN to
     * MASK_END - 1 unless printFullNumber is set. Example: 16 digits ending in 5678 print as "****
     * **** **** 5678". An empty number prints no line at all, and so no expiry date either.
     */
    private void printCardNumber(ChequePrintHelper helper, boolean printFullNumber) {
        int cardNumberLength = this.operationData.getCardNumber().length();
        if (cardNumberLength <= 0) {
            return;
        }

        String cardNumberSource = this.operationData.getCardNumber();
        StringBuilder cardNumber = new StringBuilder(cardNumberLength + cardNumberLength / 4 - 1);
        for (int i = 0; i < cardNumberLength; i++) {
            if (i > 0 && i % 4 == 0) {
                cardNumber.append(' ');
            }
            if (printFullNumber || i < MASK_BEGIN || i >= MASK_END) {
                cardNumber.append(cardNumberSource.charAt(i));
            } else {
                cardNumber.append('*');
            }
        }

        String temp = this.operationData.getCardExpiryDate();
        // The first two characters of the stored expiry move after a slash, so "AABB" prints as
        // "BB/AA"; a null or empty value leaves the right side blank.
        String expiryDate = temp != null && !temp.isEmpty() ? temp.substring(2) + '/' + temp.substring(0, 2) : "";
        helper.println(helper.alignWidth(cardNumber.toString(), expiryDate, helper.getFont2Width()));
    }
}
