package resto.back.store.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.Product;
import resto.back.timetable.TimeTableItemDao;
import resto.index.IntervalCriteria;

/**
 * Assembly charts are timetable items keyed by product, each valid over a date range.
 */
public interface AssemblyChartDao extends TimeTableItemDao<Product, AssemblyChart> {

    /**
     * Ищет чертежи сборки, в составе которых есть заданный полуфабрикат.
     *
     * @param dateCriteria период, в течение которого чертеж был актуален
     * @param product      искомый полуфабрикат
     * @return все чертежи, в которых использут данный полуфабрикат
     */
    Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateCriteria, Product product);

    /**
     * Даёт пояснения по выходу продуктов
     *
     * @return Map продукт — пояснение
     */
    Map<Product, String> getProductOutputComments(@NotNull Date moment, @Nullable Collection<Product> products);
}
