/*
 * Error flag and optional error text returned from sendEmail; the fields have no getters and are
 * set only through the two-argument constructor.
 */
package resto.frontnet.email;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class EmailSendingResultDto {
    @SuppressWarnings({"CanBeFinal", "FieldCanBeLocal", "unused"})
    private boolean isError;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    @Nullable
    private String errorText;

    public EmailSendingResultDto() {
    }

    public EmailSendingResultDto(boolean isError, @Nullable String errorText) {
        this.isError = isError;
        this.errorText = errorText;
    }
}
