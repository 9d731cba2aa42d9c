package resto.db;

import java.util.Date;

/**
 * Выполнение команд на исполнителе с сессией вызывающего и расчёт начала загружаемого периода.
 */
public interface AsyncEntityManagerUtil {

    /** Выполняет команду на исполнителе, дожидаясь её окончания. */
    void callNowWithSessionAndContext(Runnable cmd);

    /** Начало периода, сдвинутое на periodShiftDays дней. */
    Date calcPeriodStartDate(int periodShiftDays);

    /** Длина периода в днях. */
    Integer definePeriodLength();
}
