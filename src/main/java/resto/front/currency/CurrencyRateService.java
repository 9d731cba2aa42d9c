package resto.front.currency;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.front.CafeSetup;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;

@RemoteService(name = "currencyRate")
@SuppressWarnings("unused")
public class CurrencyRateService {

    /** Упорядочивает курсы по убыванию длины интервала дат, затем по дате начала */
    public static final Comparator<CurrencyRate> RATES_TO_SAVE_COMPARATOR = (o1, o2) -> {
        int result = Long.compare(o2.getDateInterval().getLengthMillis(), o1.getDateInterval().getLengthMillis());
        if (result == 0) {
            result = o1.getDateFrom().compareTo(o2.getDateFrom());
        }
        return result;
    };

    /**
     * Получает список CurrencyRate с заданной валютой, если она указана,
     * пересекающихся с интервалом от dateFrom до dateTo.
     * Если dateTo не задан, правая граница не проверяется.
     * @param dateFrom дата, начиная с которой ищутся элементы
     * @param dateTo дата, заканчивая которой ищутся элементы, может быть null
     * @param currency валюта, для которой ищутся элементы, может быть null
     * @return Список CurrencyRate
     */
    @Op
    @UsesDB
    public static Collection<CurrencyRate> getRates(@Arg("dateFrom") @NotNull Date dateFrom, @Arg("dateTo") @Nullable Date dateTo, @Arg("currency") @Nullable CurrencyEntity currency) {
        CurrencyRateTable rateTable = CurrencyRateTable.getInstance();

        // Without a currency the list form is queried with a null key, covering every currency.
        if (currency == null) {
            return rateTable.getAllByIntersectionList(null, dateFrom, dateTo);
        } else {
            return rateTable.getAllByIntersection(currency, dateFrom, dateTo);
        }
    }

    /**
     * Возвращает DTO-объекты курсов валют, действующих начиная с текущего бизнес-дня
     * @return Коллекция объектов CurrencyRateDto
     */
    @UsesDB
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static Collection<CurrencyRateDto> getRatesForFront() {
        // Open end from the start of today's business day, so every rate still in force or
        // starting later is returned.
        Date businessDay = CafeSetup.getCafe().getBusinessDateSettings().getStartOfDay(new Date());
        Collection<CurrencyRate> currencyRates = getRates(businessDay, null, null);
        return currencyRates.stream().map(CurrencyRateDto::new).collect(Collectors.toList());
    }

    @Op(waitFlush = true)
    public static void applyChanges(@Arg("ratesToInsert") @NotNull List<CurrencyRate> ratesToInsert, @Arg("ratesToUpdate") @NotNull List<CurrencyRate> ratesToUpdate, @Arg("ratesToDelete") @NotNull List<CurrencyRate> ratesToDelete) {
        CurrencyRateTable rateTable = CurrencyRateTable.getInstance();
        // Deletes run before any insert, and inserts before updates. Each of the last two lists is
        // prepared just before use.
        for (CurrencyRate rate : ratesToDelete) {
            rateTable.deleteItem(rate.getId(), true);
        }
        prepareRates(ratesToInsert);
        for (CurrencyRate rate : ratesToInsert) {
            rateTable.insertItem(rate, true);
        }

        prepareRates(ratesToUpdate);
        for (CurrencyRate rate : ratesToUpdate) {
            rateTable.insertOrUpdateItem(rate, true);
        }
    }

    /**
     * Mutates both the caller's list and its items. An open end becomes MAX_DATE before sorting,
     * because the comparator needs the interval length.
     */
    private static void prepareRates(@NotNull List<CurrencyRate> rates) {
        for (CurrencyRate rate : rates) {
            if (rate.getDateTo() == null) {
                rate.setDateTo(DateUtils.MAX_DATE);
            }
        }
        rates.sort(RATES_TO_SAVE_COMPARATOR);
    }

}
