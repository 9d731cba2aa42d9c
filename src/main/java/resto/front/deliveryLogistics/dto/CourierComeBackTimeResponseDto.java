/*
 * Wraps the list of per-courier return-time results. Each CourierComeBackTimeDto carries its own
 * error fields, so a failure is reported in its own entry while other entries still hold times.
 */
package resto.front.deliveryLogistics.dto;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;

@DataClass
public class CourierComeBackTimeResponseDto {
    @NotNull
    private List<CourierComeBackTimeDto> couriersComeBackTimes;

    public CourierComeBackTimeResponseDto() {
    }

    /**
     * Keeps the passed list by reference.
     */
    public CourierComeBackTimeResponseDto(@NotNull List<CourierComeBackTimeDto> couriersComeBackTimes) {
        this.couriersComeBackTimes = couriersComeBackTimes;
    }

    @NotNull
    public List<CourierComeBackTimeDto> getCouriersComeBackTimes() {
        return couriersComeBackTimes;
    }

    public void setCouriersComeBackTimes(@NotNull List<CourierComeBackTimeDto> couriersComeBackTimes) {
        this.couriersComeBackTimes = couriersComeBackTimes;
    }
}
