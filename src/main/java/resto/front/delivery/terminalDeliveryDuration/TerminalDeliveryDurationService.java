package resto.front.delivery.terminalDeliveryDuration;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Сервис для сохранения и получения продолжительности доставки терминала.
 * В поле хранятся данные для всех терминалов.
 */
@RemoteService(name = "terminalDeliveryDurationService")
public class TerminalDeliveryDurationService {

    /**
     * MAP в которой будем хранить данные для всех терминалов.
     */
    private static Map<Guid, TerminalDeliveryDuration> terminalDeliveryDurationMap = Maps.newHashMap();

    /**
     * Сохраняет значения продолжительности для терминала
     *
     * @param deliveryTerminal                       объект терминала доставки
     * @param courierDeliveryDurationInMinutes       продолжительность доставки курьером
     * @param selfServiceDeliveryDurationInMinutes   продолжительность самовывоза
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void setDeliveryDuration(@NotNull DeliveryTerminal deliveryTerminal,
                                           Long courierDeliveryDurationInMinutes,
                                           Long selfServiceDeliveryDurationInMinutes) {
        // Drops any earlier entry for this terminal, so only the values from the latest call
        // remain. Both durations are replaced together, even when one of them is null.
        terminalDeliveryDurationMap.remove(deliveryTerminal.getId());
        terminalDeliveryDurationMap.put(deliveryTerminal.getId(),
                new TerminalDeliveryDuration(courierDeliveryDurationInMinutes, selfServiceDeliveryDurationInMinutes));
    }

    /**
     * Возвращает для терминала продолжительность доставки курьером
     *
     * @param deliveryTerminal   объект терминала доставки
     *
     * @return  значение продолжительности доставки курьером в минутах
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static @Nullable Long getCourierDeliveryDurationInMinutes(@Arg("deliveryTerminal")
                                                                     @NotNull DeliveryTerminal deliveryTerminal) {
        // A terminal with no stored entry and a terminal whose courier duration was stored as null
        // both give null here, so callers cannot tell them apart.
        TerminalDeliveryDuration terminalDeliveryDuration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());

        return terminalDeliveryDuration != null ? terminalDeliveryDuration.getCourierDurationInMinutes() : null;
    }

    /**
     * Возвращает объект продолжительности доставки по id терминала
     */
    public static @Nullable TerminalDeliveryDuration
                        getDeliveryDurationInMinutes(@Arg("deliveryTerminalId") @NotNull Guid deliveryTerminalId) {
        // Looks up by id alone, so no DeliveryTerminal object is needed. It returns the stored
        // object itself, the same one other readers get.
        return terminalDeliveryDurationMap.get(deliveryTerminalId);
    }

    /**
     * Возвращает для терминала продолжительность самовывоза
     *
     * @param deliveryTerminal   объект терминала доставки
     *
     * @return  значение продолжительности самовывоза в минутах
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static @Nullable Long getSelfServiceDeliveryDurationInMinutes(@Arg("deliveryTerminal")
                                                                         @NotNull DeliveryTerminal deliveryTerminal) {
        // Same null rules as the courier lookup: a missing entry and a stored null both give null.
        TerminalDeliveryDuration terminalDeliveryDuration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());

        return terminalDeliveryDuration != null ? terminalDeliveryDuration.getSelfServiceDurationInMinutes() : null;
    }

    /**
     * Возвращает продолжительность доставки для списка терминалов. При этом возвращается Map id терминала и
     * соответствующий ему объект с продолжительностью.
     *
     * @param deliveryTerminals список терминалов
     *
     * @return Map id терминала и соответствующий ему объект с продолжительностью
     *
     * @see TerminalDeliveryDuration
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static @NotNull Map<Guid, TerminalDeliveryDuration>
                        getDeliveryTerminalsDurationInMinutes(@Arg("deliveryTerminals")
                                                              @NotNull Collection<DeliveryTerminal> deliveryTerminals) {
        Map<Guid, TerminalDeliveryDuration> durationMap = Maps.newHashMap();
        TerminalDeliveryDuration duration;

        // Terminals without a stored entry are left out rather than mapped to null, so an empty
        // collection or only unknown terminals give an empty map. A repeated terminal just writes
        // its own key again.
        for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {
            duration = terminalDeliveryDurationMap.get(deliveryTerminal.getId());
            if (duration != null) {
                durationMap.put(deliveryTerminal.getId(), duration);
            }
        }

        return durationMap;
    }
}
