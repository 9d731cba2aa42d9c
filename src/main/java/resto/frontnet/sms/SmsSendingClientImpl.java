package resto.frontnet.sms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Отправка SMS. Шлюз SMS в этой сборке не настраивается, поэтому отправка возвращает результат с ошибкой,
 * который сервис сохраняет событием неудачной отправки и передаёт клиенту.
 */
public class SmsSendingClientImpl implements SmsSendingClient {

    @Override
    public SmsSendingResult sendMessage(@NotNull String receiver, @NotNull String text, @Nullable SmsSendingRequest request) {
        // The text is built once and names the receiver; request is not read.
        final String errorText = String.format("SMS gateway is not configured, message to %s is not sent", receiver);
        // Every call reports an error, and the message is never reported as sent by push.
        return new SmsSendingResult() {
            @Override
            public boolean isError() {
                return true;
            }

            @Override
            public boolean getSentByPush() {
                return false;
            }

            @Override
            public SmsSendingResultDto convertToDto() {
                return new SmsSendingResultDto(true, errorText, false, false);
            }
        };
    }
}
