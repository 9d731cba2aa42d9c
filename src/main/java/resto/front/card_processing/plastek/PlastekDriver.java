/*
 * Card-processing driver: it supplies model and driver names, static helpers that turn host
 * operation codes and GMT time strings into printable text, and card operations. Each card
 * operation builds a task from the owning device's id, the settings of the terminal's group and
 * the card. It then hands that task to the five-argument putTask, which throws
 * UnsupportedOperationException. Device testing takes its own path, sending an operations-report
 * task straight to the agent queue. Settings come from the PlastekMapping singleton, and detach
 * asks that same mapping to drop this driver.
 */
package resto.front.card_processing.plastek;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.devices.Terminal;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.AgentQueue;
import resto.devices.agent.Callback;
import resto.front.card_processing.CardProcessingDevice;
import resto.front.card_processing.CardProcessingDriver;
import resto.front.card_processing.Cheque;
import resto.utils.log4j.RestoLogger;

@DataClass
public class PlastekDriver extends CardProcessingDriver {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Reads and writes host times in GMT, both in parseDate and for the report bounds in
     * executeDeviceTest. FastDateFormat instances are immutable, so one shared static instance
     * serves every caller.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance(DATE_PATTERN, TimeZone.getTimeZone("GMT"));
    /**
     * Same pattern in the JVM's default time zone; convertHostDate formats with it so that printed
     * times are local.
     */
    public static final FastDateFormat DATE_FORMAT_LOCAL = FastDateFormat.getInstance(DATE_PATTERN);

    /**
     * Code-to-name table for printed reports, filled once in the static block and read only
     * through getOperationName.
     */
    private static final Map<Integer, String> OPERATION_NAME = new HashMap<Integer, String>();
    /**
     * Codes whose report lines also print a sum; filled in the static block and checked by
     * isOperationSum.
     */
    private static final Set<Integer> OPERATION_SUM = new HashSet<Integer>();
    
    /**
     * Unknown codes fall back to the prefix plus the number: 4 is in the table and gets its name,
     * while 7 is not and yields "КОД 7".
     */
    public static String getOperationName(int operationType) {
        String name = OPERATION_NAME.get(operationType);
        if (name == null) {
            name = "КОД "+operationType;
        }
        return name;
    }

    /**
     * True only for the ten codes added in the static block: 2 returns true, while 4 is in the
     * name table but not here, so it returns false.
     */
    public static boolean isOperationSum(int operationType) {
        return OPERATION_SUM.contains(operationType);
    }

    /**
     * Reads a host time in DATE_PATTERN as GMT. On a ParseException it logs the raw string and
     * returns null instead of throwing, so callers must handle null.
     */
    public static Date parseDate(String plastekTime){
        try {
            return DATE_FORMAT.parse(plastekTime);
        } catch(ParseException e){
            LOG.error.format("Parsing of Plastek time failed: %s", plastekTime);
        }
        return null;
    }
    
    /**
     * Re-renders a GMT host time in the local zone with the same pattern. With the default zone
     * three hours ahead, 10:00:00 from the host prints as 13:00:00. If parsing fails, the original
     * string is returned unchanged, so a cheque still shows the host's text.
     */
    public static String convertHostDate(String plastekTime) {
        Date date = parseDate(plastekTime);
        if (date == null) {
            return plastekTime;
        }
        return DATE_FORMAT_LOCAL.format(date);
    }

    static {
        //стандартные коды операций
        OPERATION_NAME.put(1, "АКТИВАЦИЯ");
        OPERATION_NAME.put(2, "ОПЛАТА");
        OPERATION_NAME.put(3, "ПОПОЛНЕНИЕ");
        OPERATION_NAME.put(4, "УДАЛЕНИЕ КАРТЫ");
        OPERATION_NAME.put(5, "ЗАПРОС ИНФОРМАЦИИ");
        OPERATION_NAME.put(23, "БЛОКИРОВКА");
        OPERATION_NAME.put(24, "ВОЗВРАТ");
        OPERATION_NAME.put(25, "РАЗБЛОКИРОВКА");
        OPERATION_NAME.put(26, "КОРРЕКТИРОВКА");
        OPERATION_NAME.put(44, "ОТЧЕТ ПО КАРТЕ");
        OPERATION_NAME.put(45, "НАЧИСЛЕНИЕ БОНУСА");
        OPERATION_NAME.put(46, "АВАРИЙНАЯ ОТМЕНА");
        OPERATION_NAME.put(48, "ЗАМЕНА КАРТЫ");
        OPERATION_NAME.put(49, "ЗАМЕНА ПИН-КОДА");
        OPERATION_NAME.put(51, "ВОЗВРАТ БОНУСА");
        OPERATION_NAME.put(52, "АКТИВАЦИЯ ЗАМЕНЫ");
        OPERATION_NAME.put(53, "КОРРЕКЦИЯ+");
        OPERATION_NAME.put(54, "КОРРЕКЦИЯ-");
        OPERATION_NAME.put(55, "БОНУС АКТИВАЦИЯ");
        OPERATION_NAME.put(56, "БОНУС ПОПОЛНЕНИЕ");

        //операции, по которым нужно выводить сумму
        OPERATION_SUM.add(1);
        OPERATION_SUM.add(2);
        OPERATION_SUM.add(3);
        OPERATION_SUM.add(24);
        OPERATION_SUM.add(45);
        OPERATION_SUM.add(51);
        OPERATION_SUM.add(53);
        OPERATION_SUM.add(54);
        OPERATION_SUM.add(55);
        OPERATION_SUM.add(56);
    }

    @ConstructorWithoutArgs(publicInSharp=true)
    public PlastekDriver() {}

    @Override
    public String getFriendlyModel() {
        return "Процессинг бонусных карт ПЛАС-ТЕК";
    }

    @Override
    public String getAgentModel() {
        return "PlastekDriver";
    }

    @Override
    public String getDriverName() {
        return "PlastekDriver";
    }

    /**
     * Asks the mapping singleton to drop this driver instance.
     */
    @Override
    public void detach() {
        PlastekMapping.getInstance().detachDriver(PlastekDriver.this);
    }

    /**
     * Builds the task from the device id, the settings of the terminal's actual group, the card
     * and the sum. It then calls putTask with a printable operation name and the card number.
     * payOut, payIn, getCardInfo, voidTransaction and lockCard follow the same shape and differ
     * only in task class, arguments and operation name.
     */
    public Cheque activateCard(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekActivateCardResult> callback) {
        return putTask(terminal,
                "АКТИВАЦИЯ КАРТЫ",
                card.getNumber(),
                new PlastekActivateCardTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card,
                        sum),
                callback);
    }

    public Cheque payOut(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekPayOutResult> callback) {
        return putTask(terminal,
                "ОПЛАТА",
                card.getNumber(),
                new PlastekPayOutTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card,
                        sum),
                callback);
    }

    public Cheque payIn(Terminal terminal, PlastekCard card, BigDecimal sum, Callback<? super PlastekPayInResult> callback) {
        return putTask(terminal,
                "ПОПОЛНЕНИЕ",
                card.getNumber(),
                new PlastekPayInTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card,
                        sum),
                callback);
    }

    public Cheque getCardInfo(Terminal terminal, PlastekCard card, Callback<? super PlastekCardInfoResult> callback) {
        return putTask(terminal,
                "ЗАПРОС ИНФОРМАЦИИ",
                card.getNumber(),
                new PlastekCardInfoTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card),
                callback);
    }

    /**
     * Uses the same task class as voidTransaction but a different operation name. It keeps the
     * typed cheque so it can clear the double-cheque override before returning it.
     */
    public Cheque abortTransaction(Terminal terminal, PlastekCard card, int voidedTransactionId, Callback<? super PlastekVoidTransactionResult> callback) {
        PlastekCheque<PlastekVoidTransactionResult> cheque = putTask(terminal,
                "АВАРИЙНАЯ ОТМЕНА",
                card.getNumber(),
                new PlastekVoidTransactionTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card,
                        voidedTransactionId),
                callback);

        cheque.setOverrideDoubleCheque(false);
        return cheque;
    }

    public Cheque voidTransaction(Terminal terminal, PlastekCard card, int voidedTransactionId, Callback<? super PlastekVoidTransactionResult> callback) {
        return putTask(terminal,
                "ОТМЕНА",
                card.getNumber(),
                new PlastekVoidTransactionTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card,
                        voidedTransactionId),
                callback);
    }

    public Cheque lockCard(Terminal terminal, PlastekCard card, Callback<? super PlastekLockCardResult> callback) {
        return putTask(terminal,
                "БЛОКИРОВКА КАРТЫ",
                card.getNumber(),
                new PlastekLockCardTask(getDevice().getId(),
                        getTerminalSettings(terminal),
                        card),
                callback);
    }

    /**
     * Tests the device by requesting a host operations report. If the device has no settings,
     * getSettingsByDevice throws; the error is logged and reported through callback.failed, and no
     * task is queued.
     */
    @Override
    public void executeDeviceTest(final Callback<AgentOkResult> callback) {
        CardProcessingDevice device = getDevice();
        final PlastekTerminalSettings settings;
        try {
            settings = PlastekMapping.getInstance().getSettingsByDevice(device);
        } catch (Exception ex) {
            LOG.error.format(ex, "Ошибка выполнения теста устройства Plastek");
            callback.failed(new AgentErrorResult("Ошибка выполнения теста устройства Plastek, не настроена точка продаж"));
            return;
        }
        // One GMT timestamp serves as both the start and the end of the report range. The
        // completed handler ignores the report contents and only sets a success message.
        final String nowDate = DATE_FORMAT.format(new Date());
        PlastekOperationsReportTask task = new PlastekOperationsReportTask(device.getId(),
                settings,
                nowDate,
                nowDate);
        // Queued for the device's own agent. Results reach the caller's callback only when it is
        // not null.
        AgentQueue.getInstance().putTask(device.getAgentId(), task, new Callback<AgentOkResult>() {
            @Override
            public void completed(AgentOkResult result) {
                if (callback!=null) {
                    result.setMessage("Тест успешно выполнен");
                    callback.completed(result);
                }
            }

            @Override
            public void failed(AgentErrorResult result) {
                if (callback!=null) {
                    callback.failed(result);
                }
            }
        });
    }

    /**
     * Variant for tasks with no card number; delegates with null in its place.
     */
    private <T extends PlastekTaskResult> Cheque putTask(Terminal terminal,
                                 String operationName,
                                 PlastekTask<T> task,
                                 Callback<? super T> callback) {

        return putTask(terminal, operationName, null, task, callback);
    }

    /**
     * Shared endpoint for every card operation above. It throws UnsupportedOperationException
     * whatever it is given, so it builds no cheque and invokes no callback.
     */
    private <T extends PlastekTaskResult> PlastekCheque<T> putTask(Terminal terminal,
                                 String operationName,
                                 String cardNumber,
                                 PlastekTask<T> task,
                                 Callback<? super T> callback) {
        throw new UnsupportedOperationException("js front nor longer supported, .net front use own Plastek processing");
    }
    
    /**
     * Settings are keyed by the terminal's actual group, so terminals in one group share them;
     * they are looked up through the mapping singleton on every call.
     */
    private static PlastekTerminalSettings getTerminalSettings(Terminal terminal) {
        return  PlastekMapping.getInstance().getSettings(terminal.getActualGroup());
    }
}
