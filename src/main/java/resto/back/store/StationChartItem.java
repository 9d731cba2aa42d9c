package resto.back.store;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class StationChartItem
    extends AbstractProductChartItem {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private StationChart assemblyChart = null;

    /**
     * Создает пустой элемент карты сборки.
     */
    protected StationChartItem() {
    }

    /**
     * Создает элемент карты с заданным продуктом и количеством.
     *
     * @param product    заданный продукт.
     * @param amountIn   количество на начальный момент.
     * @param amountOut  количество на конечный момент.
     * @param sortWeight индекс сортировки.
     */
    public StationChartItem(Product product, BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut, double sortWeight) {
        // The super constructor takes amountOut before amountIn and amountMiddle last. Each item
        // gets a fresh Guid.
        super(Guid.next(), sortWeight, amountOut, amountIn, product, amountMiddle);
    }

    /**
     * Возвращает карту сборки, описываемую данным элементом.
     *
     * @return карта сборки.
     */
    @org.jetbrains.annotations.NotNull
    public StationChart getAssemblyChart() {
        return assemblyChart;
    }

    /**
     * Задает карту сборки, описываемую элементом.
     *
     * @param assemblyChart новая карта сборки.
     */
    public void setChart(@org.jetbrains.annotations.NotNull StationChart assemblyChart) {
        this.assemblyChart = assemblyChart;
    }


    @Override
    public void setChart(@org.jetbrains.annotations.NotNull AbstractProductChart assemblyChart) {
        // The cast throws ClassCastException for any chart that is not a StationChart.
        setChart((StationChart)assemblyChart);
    }

    /**
     * Возвращает карту сборки, описываемую данным элементом.
     *
     * @return карта сборки.
     */
    @org.jetbrains.annotations.NotNull
    @Override
    public AbstractProductChart getChart() {
        return getAssemblyChart();
    }
}
