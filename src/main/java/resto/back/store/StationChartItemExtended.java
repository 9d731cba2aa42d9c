/*
 * Holds one row of an extended assembly chart: the plain in, middle and out amounts kept by the
 * superclass, plus the same three amounts scaled to the full chart quantity. The item keeps two
 * separate chart references. The one given to the constructor is read by getRegularChart, and the
 * one set by setChart is read by getChart and getAssemblyChartExtended. The second stays null
 * after construction until setChart is called.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class StationChartItemExtended
        extends AbstractProductChartItem {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private StationChartExtended assemblyChartExtended;
    /**
     * Set only by the constructor and never by setChart. It may be null, because
     * StationChartExtended.addItem(Product, BigDecimal) passes null.
     */
    private StationChartExtended chart = null;
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountInFull;
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountMiddleFull;
    @org.jetbrains.annotations.NotNull
    private BigDecimal amountOutFull;

    /**
     * Создает пустой элемент карты сборки.
     */
    protected StationChartItemExtended() {
        // Leaves both chart references and all three full amounts null.
        super();
        assemblyChartExtended = null;
        amountInFull = null;
        amountMiddleFull = null;
        amountOutFull = null;
    }

    public StationChartItemExtended(@Nullable StationChartExtended chart,
                                    Product product,
                                    BigDecimal amountIn,
                                    BigDecimal amountMiddle,
                                    BigDecimal amountOut,
                                    @org.jetbrains.annotations.NotNull BigDecimal amountInFull,
                                    @org.jetbrains.annotations.NotNull BigDecimal amountMiddleFull,
                                    @org.jetbrains.annotations.NotNull BigDecimal amountOutFull, double sortWeight) {
        super(Guid.next(), sortWeight, amountOut, amountIn, product, amountMiddle);
        // The full amounts are checked in the order in, middle, out, and only the first null one
        // is named in the IllegalArgumentException.
        if (amountInFull == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountInFull' of resto/back/store/StationChartItemExtended.<init> must not be null");
        } else if (amountMiddleFull == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountMiddleFull' of resto/back/store/StationChartItemExtended.<init> must not be null");
        } else if (amountOutFull == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountOutFull' of resto/back/store/StationChartItemExtended.<init> must not be null");
        }
        this.chart = chart;
        // The owning chart is not taken from the chart argument. It stays null until setChart is
        // called, so getChart returns null before that.
        this.assemblyChartExtended = null;
        this.amountInFull = amountInFull;
        this.amountMiddleFull = amountMiddleFull;
        this.amountOutFull = amountOutFull;
    }

    /**
     * Returns the chart passed to the constructor, which can differ from what getChart returns and
     * may be null.
     */
    public StationChartExtended getRegularChart() {
        return chart;
    }

    /**
     * Возвращает карту сборки, описываемую данным элементом.
     *
     * @return карта сборки.
     */
    @org.jetbrains.annotations.NotNull
    public StationChartExtended getAssemblyChartExtended() {
        return assemblyChartExtended;
    }

    /**
     * Задает карту сборки, описываемую элементом.
     *
     * @param assemblyChartExtended новая карта сборки.
     */
    public void setChart(@org.jetbrains.annotations.NotNull StationChartExtended assemblyChartExtended) {
        this.assemblyChartExtended = assemblyChartExtended;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountInFull() {
        return amountInFull;
    }

    public void setAmountInFull(@org.jetbrains.annotations.NotNull BigDecimal amountInFull) {
        this.amountInFull = amountInFull;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddleFull() {
        return amountMiddleFull;
    }

    public void setAmountMiddleFull(@org.jetbrains.annotations.NotNull BigDecimal amountMiddleFull) {
        this.amountMiddleFull = amountMiddleFull;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOutFull() {
        return amountOutFull;
    }

    public void setAmountOutFull(@org.jetbrains.annotations.NotNull BigDecimal amountOutFull) {
        this.amountOutFull = amountOutFull;
    }

    @Override
    public void setChart(@org.jetbrains.annotations.NotNull AbstractProductChart chart) {
        // The cast throws ClassCastException for any chart that is not a StationChartExtended. The
        // constructor's chart field is left as it is.
        setChart((StationChartExtended) chart);
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public AbstractProductChart getChart() {
        // Returns the chart set through setChart, not the constructor's chart argument.
        return getAssemblyChartExtended();
    }
}
