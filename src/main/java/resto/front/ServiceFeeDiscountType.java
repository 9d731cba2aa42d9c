/*
 * A discount type whose sign is a flag set at construction: isDiscount returns that flag, the type
 * name is always "ServiceFee", and the driver is always the shared FakeDiscountDriver instance.
 */
package resto.front;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.front.order.discount.DiscountType;
import resto.front.order.discount.FakeDiscountDriver;
import resto.front.order.discount.IDiscountDriver;

/**
 * Тип скидки/надбавки, начисляемой через дополнительную услугу (округление, коррекция).
 */
@DataClass
public class ServiceFeeDiscountType extends DiscountType {

    /** true - скидка, false - надбавка */
    @DefaultBool(true)
    private boolean discount = true;

    /**
     * The field initializer keeps discount true when this constructor is used, which matches
     * DefaultBool(true).
     */
    @ConstructorWithoutArgs
    protected ServiceFeeDiscountType() {
    }

    public ServiceFeeDiscountType(Guid id, String name, boolean discount) {
        super(id, name);
        this.discount = discount;
    }

    @Override
    public IDiscountDriver getDriver() {
        return FakeDiscountDriver.INSTANCE;
    }

    @Override
    public boolean isDiscount() {
        return discount;
    }

    @Override
    public String getTypeName() {
        return "ServiceFee";
    }
}
