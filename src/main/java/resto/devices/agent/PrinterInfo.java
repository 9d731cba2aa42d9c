package resto.devices.agent;

import resto.db.DataClass;

/**
 * Printer description reported by the agent. Sizes come in dots and in 1/100 mm, for example 8000
 * for 80 mm.
 */
@DataClass
public class PrinterInfo {

    String name;
    String ports;
    /** Ширина полезной части страницы принтера в точках. */
    int printableWidth;
    /** Ширина полезной части страницы принтера в 1/100 мм. */
    int printableWidthInMm;
    /** Высота полезной части страницы принтера в точках. */
    int printableHeight;
    /** Высота полезной части страницы принтера в 1/100 мм */
    int printableHeightInMm;

}
