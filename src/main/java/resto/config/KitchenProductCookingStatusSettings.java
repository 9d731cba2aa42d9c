/*
 * Holds the kitchen settings for one cooking status as an embedded data-class field: the status, a
 * display name, an active flag, auto-completion with an interval, and two print flags. Each
 * field's initializer matches its DefaultBool or DefaultNumber annotation, so the protected no-arg
 * constructor starts from the same values.
 */
package resto.config;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;

@DataClassEntityField
public class KitchenProductCookingStatusSettings {
    @NotNull
    @Updatable
    private KitchenProductCookingStatus kitchenProductCookingStatus;

    @NotNull
    @Updatable
    private String name;

    @Updatable
    @DefaultBool(false)
    private boolean isActive = false;

    @Updatable
    @DefaultBool(false)
    private boolean isAutoComplete = false;

    @Updatable
    @DefaultNumber(60)
    private int autoCompleteInterval = 60;

    @Updatable
    @DefaultBool(false)
    private boolean needPrintServiceCheque = false;

    @Updatable
    @DefaultBool(false)
    private boolean needPrintDeliverySticker = false;

    protected KitchenProductCookingStatusSettings() {

    }

    /**
     * Only the status, name and active flag are taken here; auto-completion and both print flags
     * stay off, and the interval stays 60.
     */
    public KitchenProductCookingStatusSettings(KitchenProductCookingStatus cookingStatus, String name, boolean isActive) {
        this.kitchenProductCookingStatus = cookingStatus;
        this.name = name;
        this.isActive = isActive;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }
}
