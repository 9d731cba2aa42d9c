/*
 * Wraps one customer phone number as a changeable non-null string; CustomerDto uses it for phones
 * other than the main one.
 */
package resto.customer;

import org.jetbrains.annotations.NotNull;

public class CustomerPhoneDto {

    @NotNull
    private String phone;

    public CustomerPhoneDto(@NotNull String phone) {
        this.phone = phone;
    }

    public @NotNull String getPhone() {
        return phone;
    }

    public void setPhone(@NotNull String phone) {
        this.phone = phone;
    }
}
