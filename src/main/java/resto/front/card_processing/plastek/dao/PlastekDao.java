package resto.front.card_processing.plastek.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.front.card_processing.plastek.PlastekCardTransaction;
import resto.front.card_processing.plastek.PlastekVerifyData;

/**
 * Класс доступа ко всем данным по картам Пластек
 *
 */
public interface PlastekDao {
    /**
     * Возвращает список PLASTEK транзакций для сверки
     * @return список транзакций терминала для сверки
     */
    Collection<PlastekCardTransaction> getForVerifyByTerminal(@NotNull String terminalId);

    /**
     * Возвращает данные по PLASTEK транзакциям для их последующей сверки
     * @return данные для сверки транзакций
     */
    PlastekVerifyData getPlastekVerifyData();
}
