/*
 * Tariff constants with a separate numeric index; the indices run 0 to 7 and then jump to 11, so
 * index differs from ordinal for EXTERNAL_HOSTING.
 */
package resto.licensing;

/**
 * Описание тарифов.
 */
public enum TariffId {
    LIFETIME(0),
    IIKOCLOUD(1),
    IIKOLITE(2),
    IIKOMINI(3),
    IIKOCLOUD_START(4),
    IIKOCLOUD_PRO(5),
    IIKOCLOUD_ENTERPRISE(6),
    IIKOCLOUD_2017(7),
    EXTERNAL_HOSTING(11);

    private int index;

    private TariffId(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
}
