package resto.frontnet.sms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * Отправка SMS. Шлюз SMS в этой сборке не настраивается, поэтому отправка завершается ошибкой.
 */
public class SmsSendingClientImpl implements SmsSendingClient {

    @Override
    public SmsSendingResult sendMessage(@NotNull String receiver, @NotNull String text, @Nullable SmsSendingRequest request) {
        throw RestoException.format("SMS gateway is not configured, message to %s is not sent", receiver);
    }
}
