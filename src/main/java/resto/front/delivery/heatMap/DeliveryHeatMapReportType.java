/*
 * Lists the heat map report kinds. Each constant carries a reportTypeIndex from 0 to 4, in the
 * same order as the constants are declared.
 */
package resto.front.delivery.heatMap;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum DeliveryHeatMapReportType implements LocalizableName {

    DELIVERY_AMOUNT(0, "Количество доставок по районам"),
    DELIVERY_SUM(1, "Сумма заказов по районам"),
    AVG_CHEQUE(2, "Средний чек по районам"),
    AVG_DELIVERY_TIME(3, "Среднее время в пути по районам"),
    MARKETING_SOURCE_DELIVERY_AMOUNT(4, "Кол-во доставок по источнику рекламы");

    private final int reportTypeIndex;

    DeliveryHeatMapReportType(int reportTypeIndex, String name) {
        this.reportTypeIndex = reportTypeIndex;
    }

    /**
     * Returns the fixed index given to the constructor, not ordinal(); both agree only while the
     * declaration order matches the indices.
     */
    public int getReportTypeIndex() {
        return reportTypeIndex;
    }

}
