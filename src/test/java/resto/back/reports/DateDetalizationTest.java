package resto.back.reports;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Map;

import org.joda.time.LocalDate;
import org.junit.Test;

import resto.RestoProperties;
import resto.chain.corporation.DateFormatSettings;
import resto.core.RestoServiceLocator;
import resto.core.ServiceLocator;
import resto.db.DbVendor;
import resto.utils.time.WeekDays;

/** Начало периода детализации по датам. */
public class DateDetalizationTest {
    /** Настройки отдают только СУБД, нужную для SQL детализаций. */
    private final ServiceLocator locator = new ServiceLocator() {
        final RestoProperties properties = new RestoProperties(null) {
            @Override
            public DbVendor getDbVendor() {
                return DbVendor.POSTGRES;
            }
        };

        public <T> T getService(Class<T> type) {
            return type.cast(properties);
        }

        public <T> T getService(Class<T> type, String name) {
            return getService(type);
        }

        public <T> T tryGetService(Class<T> type) {
            return getService(type);
        }

        public <T> Map<String, T> getServices(Class<T> type) {
            throw new UnsupportedOperationException();
        }

        public void shutdown() {
        }
    };

    private static Date day(int dayOfMonth) {
        return new LocalDate(2026, 12, dayOfMonth).toDate();
    }

    /** Средний день месяца (15) относится к первой половине, вторая начинается с 16-го. */
    @Test
    public void halfMonthStart() {
        RestoServiceLocator.runWithLocator(locator, () -> {
            DateFormatSettings settings = new DateFormatSettings(WeekDays.MONDAY, 1);
            assertEquals(day(1), DateDetalization.HALF_MONTH.getHandler().getStartOfPeriod(day(15), settings));
            assertEquals(day(16), DateDetalization.HALF_MONTH.getHandler().getStartOfPeriod(day(20), settings));
        });
    }
}
