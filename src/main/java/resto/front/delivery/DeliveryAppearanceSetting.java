/*
 * Holds an optional background colour and an optional font colour for one status, as a value
 * stored inside a larger entity. Either colour may be null, and equality and hashing compare both
 * colours, so two settings with the same pair are interchangeable as map values or keys.
 */
package resto.front.delivery;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.utils.RGBColor;

@DataClassEntityField
public class DeliveryAppearanceSetting {

    @DefaultNull
    @Nullable
    private RGBColor backColorStatus;

    @DefaultNull
    @Nullable
    private RGBColor fontColorStatus;

    /**
     * Both colours start null, the same as the stored default declared on each field.
     */
    public DeliveryAppearanceSetting() {
        this.backColorStatus = null;
        this.fontColorStatus = null;
    }

    public DeliveryAppearanceSetting(@Nullable RGBColor backColorStatus, @Nullable RGBColor fontColorStatus) {
        this.backColorStatus = backColorStatus;
        this.fontColorStatus = fontColorStatus;
    }

    @Nullable
    public RGBColor getBackColorStatus() {
        return backColorStatus;
    }

    public void setBackColorStatus(@Nullable RGBColor backColorStatus) {
        this.backColorStatus = backColorStatus;
    }

    @Nullable
    public RGBColor getFontColorStatus() {
        return fontColorStatus;
    }

    public void setFontColorStatus(@Nullable RGBColor fontColorStatus) {
        this.fontColorStatus = fontColorStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a base
        // instance, even with identical colours.
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryAppearanceSetting that = (DeliveryAppearanceSetting) o;
        return Objects.equals(backColorStatus, that.backColorStatus) && Objects.equals(fontColorStatus, that.fontColorStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(backColorStatus, fontColorStatus);
    }
}
