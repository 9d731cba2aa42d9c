/*
 * Carrier of a send outcome returned to front clients: error flag and text, whether push was used,
 * and whether the SMS balance is zero; it exposes no getters.
 */
package resto.frontnet.sms;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

@DataClass
public class SmsSendingResultDto {
    private boolean isError;
    @Nullable
    private String errorText;
    private boolean sentByPush;
    private boolean zeroSmsBalance;

    public SmsSendingResultDto() {
    }
    
    public SmsSendingResultDto(boolean isError, @Nullable String errorText, boolean sentByPush, boolean zeroSmsBalance) {
        this.isError = isError;
        this.errorText = errorText;
        this.sentByPush = sentByPush;
        this.zeroSmsBalance = zeroSmsBalance;
    }
}
