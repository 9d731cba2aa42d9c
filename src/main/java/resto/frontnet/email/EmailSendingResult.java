/*
 * Outcome of one send, turned into an EmailSendingResultDto for the caller.
 */
package resto.frontnet.email;

@SuppressWarnings("EmptyMethod")
public interface EmailSendingResult {
    EmailSendingResultDto convertToDto();
}
