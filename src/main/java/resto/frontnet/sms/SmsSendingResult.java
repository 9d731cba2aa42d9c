/*
 * Outcome of one send: error flag, push-delivery flag, and its DTO form.
 */
package resto.frontnet.sms;

public interface SmsSendingResult {
    boolean isError();
    boolean getSentByPush();
    SmsSendingResultDto convertToDto();
}
