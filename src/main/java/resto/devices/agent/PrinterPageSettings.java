package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.front.print.PrintOrientation;

/**
 * Определяет параметры документа, который будет напечатан на принтере.
 */
@DataClassEntityField
public class PrinterPageSettings {

    /** Ширина полезной части страницы в точках. 0 - ширина неограничена */
    @DefaultNull
    private Integer printableWidth;
    /** Высота полезной части страницы в точках. 0 - высота неограничена */
    @DefaultNull
    private Integer printableHeight;
    /** Ширина полезной части страницы в 1/100 мм. Используется, если printableWidth не задана */
    @DefaultNull
    private Integer printableWidthInMm;

    /** Высота полезной части страницы в 1/100 мм. Используется, если printableHeight не задана */
    @DefaultNull
    private Integer printableHeightInMm;

    /** Ширина чека определяется только содержимым  */
    @DefaultBool(false)
    private boolean autoWidth;

    /** Высота чека определяется только содержимым  */
    @DefaultBool(false)
    private boolean autoHeight;
    /**
     * Если задан, то данное кол-во строк является единицей измерения для размеров страницы. Масштабирует
     * все размеры до размера 1/linesOnPage строки. Используется для принтеров с фиксированным размером шрифта,
     * для которых нельзя определить размер страницы в пикселях.
     */
    private Integer linesOnPage;
    /** Смещение для верха страницы в строках */
    private Integer marginTopInLines;

    /**
     * Dots per inch used to convert between dots and 1/100 mm. For example, a width of 8000 (80
     * mm) at 203 dpi is about 639 dots.
     */
    @DefaultNumber(203)
    private Integer dpi;

    /** Отступ от левого края бумаги до области печати в точках. */
    @DefaultNumber(0)
    private int marginLeft;
    /** Отступ от правого края бумаги до области печати в точках. */
    @DefaultNumber(0)
    private int marginRight;
    /** Отступ от верхнего края бумаги до области печати в точках. */
    @DefaultNumber(0)
    private int marginTop;
    /** Отступ от нижнего края бумаги до области печати в точках. */
    @DefaultNumber(0)
    private int marginBottom;

    /**
     * Null unless set; compared by reference, which is correct for an enum.
     */
    PrintOrientation printOrientation;

    /**
     * A value class with no base class, so there is no super.equals call. The boxed sizes compare
     * null-safely, so null and 0 count as different values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PrinterPageSettings that = (PrinterPageSettings) o;
        return autoWidth == that.autoWidth &&
                autoHeight == that.autoHeight &&
                marginLeft == that.marginLeft &&
                marginRight == that.marginRight &&
                marginTop == that.marginTop &&
                marginBottom == that.marginBottom &&
                printOrientation == that.printOrientation &&
                Objects.equals(printableWidth, that.printableWidth) &&
                Objects.equals(printableHeight, that.printableHeight) &&
                Objects.equals(printableWidthInMm, that.printableWidthInMm) &&
                Objects.equals(printableHeightInMm, that.printableHeightInMm) &&
                Objects.equals(linesOnPage, that.linesOnPage) &&
                Objects.equals(marginTopInLines, that.marginTopInLines) &&
                Objects.equals(dpi, that.dpi);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(printableWidth, printableHeight, autoWidth, autoHeight, printableWidthInMm, printableHeightInMm, linesOnPage, marginTopInLines, dpi, marginLeft, marginRight, marginTop, marginBottom, printOrientation);
    }
}
