package resto.front.delivery.terminalWorkload;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.db.Guid;
import resto.delivery.terminal.DeliveryTerminal;
import resto.front.User;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;

/**
 * Сервис для сохранения и получения информации о загрузке терминала доставки. В поле хранятся данные для всех терминалов.
 */
@RemoteService(name = "deliveryTerminalWorkloadService")
public class DeliveryTerminalWorkloadService {

    /**
     * МАП, в которой будем хранить данные о загрузке терминалов
     */
    private static Map<Guid, DeliveryTerminalWorkload> deliveryTerminalWorkloadMap = Maps.newHashMap();

    /**
     * Сохранение информации о данных о загрузке терминалов
     *
     * @param deliveryTerminal              объект терминала доставки
     * @param deliveryTerminalWorkload      загрузки терминала
     */
    @SuppressWarnings("UnusedDeclaration")
    public static synchronized void setDeliveryTerminalWorkload(@NotNull DeliveryTerminal deliveryTerminal,
                                                   @NotNull DeliveryTerminalWorkload deliveryTerminalWorkload) {
        // Replaces any earlier workload for this terminal. The given object is stored as is, so
        // later changes the caller makes to it are seen by every reader.
        deliveryTerminalWorkloadMap.remove(deliveryTerminal.getId());
        deliveryTerminalWorkloadMap.put(deliveryTerminal.getId(), deliveryTerminalWorkload);
    }

    /**
     * Возвращает информацию о загрузке терминала доставки
     *
     * @param deliveryTerminal  объект терминала доставки
     *
     * @return информация о загрузке терминала доставки
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static synchronized @Nullable DeliveryTerminalWorkload getDeliveryTerminalWorkload(@Arg("deliveryTerminal")
                                                                           @NotNull DeliveryTerminal deliveryTerminal) {
        // Null when no workload has been stored for this terminal's id.
        return deliveryTerminalWorkloadMap.get(deliveryTerminal.getId());
    }

    /**
     * Возвращает информацию о загрузке списка терминалов доставки
     *
     * @param deliveryTerminals список объектов терминалов доставки
     *
     * @return информация о загрузке терминалов (Map, id терминала - объект с информацией о загрузке)
     */
    @Op(dontSendEntityUpdates = true, waitFlush = false)
    @NotTransacted
    public static @NotNull Map<Guid, DeliveryTerminalWorkload>
                                getDeliveryTerminalsWorkload(@Arg("deliveryTerminals")
                                                             @NotNull Collection<DeliveryTerminal> deliveryTerminals) {
        Map<Guid, DeliveryTerminalWorkload> workloadMap = Maps.newHashMap();
        DeliveryTerminalWorkload workload;

        // Terminals with no stored workload are skipped, not mapped to null; an empty collection
        // gives an empty map.
        for (DeliveryTerminal deliveryTerminal : deliveryTerminals) {
            workload = getDeliveryTerminalWorkload(deliveryTerminal);
            if (workload != null) {
                workloadMap.put(deliveryTerminal.getId(), workload);
            }
        }

        return workloadMap;
    }

    /**
     * Проверка, открыта ли для передаваемого курьера доставки смена с заданного терминала
     *
     * @param courier           курьер
     * @param deliveryTerminal  объект терминала доставки
     *
     * @return   flag, указывающий что смена с заданного терминала доставки для данного курьера открыта
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean isPersonalSessionOpened(@NotNull User courier, @NotNull DeliveryTerminal deliveryTerminal) {
        // No stored workload means no known session, so the answer is false rather than an error.
        DeliveryTerminalWorkload deliveryTerminalWorkload = getDeliveryTerminalWorkload(deliveryTerminal);

        if (deliveryTerminalWorkload == null) {
            return false;
        }

        // A session counts as open once the courier appears in the terminal's courier list,
        // whatever the delivery count, zero included. Matching uses User.equals.
        for (CourierWorkload workload : deliveryTerminalWorkload.getCourierWorkload()) {
            if (workload.getCourier().equals(courier)) {
                return true;
            }
        }

        // Also reached when the courier list is empty.
        return false;
    }
}
