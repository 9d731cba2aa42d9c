/*
 * Describes the discount type for flyer discounts. It reports itself as a discount named "Flyer",
 * always hands out the shared FakeDiscountDriver instance, and is marked as not tied to a card.
 * Its three updatable settings (precheque printing, removal rule and visual code) are plain getter
 * and setter pairs with no checks.
 */
package resto.front.order.discount.flyer;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.order.RemovalType;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.FakeDiscountDriver;
import resto.front.order.discount.IDiscountDriver;

/**
 * Тип дисконтной карты, соответствующий флаеровой скидке.
 */
@DataClass
public class FlyerDiscountType extends DiscountType {
    /** Печатать ли текст в предчеке */
    @Updatable
    private boolean printPrecheque;
    /** Правило автоматического удаления скидки */
    @Updatable
    private RemovalType removalType;
    /** Визуальный код скидки/надбавки */
    @Updatable
    private String visualCode;

    /**
     * Leaves setDefaultValues unapplied; only the public constructor runs it.
     */
    protected FlyerDiscountType() {}

    /**
     * Конструктор для расширений
     *
     * @param id  идентификатор типа
     * @param name название типа
     */
    public FlyerDiscountType(Guid id, String name) {
        super(id, name);
        // Must run after super(id, name), because setDefaultValues writes back the flags the base
        // constructor has just set.
        setDefaultValues();
    }

    @Override
    public IDiscountDriver getDriver() {
        // Always the same shared instance, not a driver bound to a device.
        return FakeDiscountDriver.INSTANCE;
    }

    @Override
    public boolean isDiscount() {
        return true;
    }

    @Override
    public String getTypeName() {
        return "Flyer";
    }

    public boolean getPrintPrecheque() {
        return printPrecheque;
    }

    public void setPrintPrecheque(boolean printPrecheque) {
        this.printPrecheque = printPrecheque;
    }

    public RemovalType getRemovalType() {
        return removalType;
    }

    public void setRemovalType(RemovalType removalType) {
        this.removalType = removalType;
    }

    public String getVisualCode() {
        return visualCode;
    }

    public void setVisualCode(String visualCode) {
        this.visualCode = visualCode;
    }

    /**
     * Passes the current automatic and manual flags back through their setters unchanged and
     * forces the card flag to false.
     */
    public void setDefaultValues() {
        setAutomatic(isAutomatic());
        setManual(isManual());
        setCard(false);
    }
}
