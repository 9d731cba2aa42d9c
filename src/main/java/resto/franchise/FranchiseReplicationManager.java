package resto.franchise;

import javax.jms.MessageListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jms.core.JmsTemplate;

import resto.db.FlushTaskListener;

/**
 * Creation can fail without throwing: check isInitialized() and read the cause from
 * getInitializationException(). getEventQueueJmsTemplate() may return null, so callers check it
 * before sending messages.
 */
public interface FranchiseReplicationManager {
    /**
     * Является ли экземпляр класса успешно созданным.
     *
     * @return Является ли экземпляр класса успешно созданным.
     */
    boolean isInitialized();

    /**
     * Возвращает экземпляр исключения, если класс был создан с исключением.
     *
     * @return Экземпляр исключения, если класс был создан с исключением.
     */
    @Nullable
    Throwable getInitializationException();

    /**
     * Создаёт обработчик сообщений репликации.
     *
     * @param connectionGroup Экземпляр сущности группы связности.
     * @return Экземпляр обработчика сообщений репликации.
     */
    @NotNull
    MessageListener createListener(ConnectionGroup connectionGroup);

    /**
     * Создаёт экземпляр обработчика слушателя изменений.
     *
     * @return Экземпляр обработчика слушателя изменений.
     */
    @NotNull
    FlushTaskListener createOnFlushListener();

    /**
     * Возвращает экземпляр Jms сервиса для работы с сообщениями.
     *
     * @return Экземпляр Jms сервиса для работы с сообщениями.
     */
    @Nullable
    JmsTemplate getEventQueueJmsTemplate();
}
