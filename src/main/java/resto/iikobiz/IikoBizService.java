package resto.iikobiz;

import com.sun.istack.internal.NotNull;

import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

/**
 * Сервис для работы крма клиента и сервисов iiKo.Net
  */
@RemoteService(name = "iikoBiz")
public class IikoBizService {

    //проверка, что iikoNET отвечает на запросы с iikoBIZ
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false, write = false)
    @NotNull
    public static CheckExchange getCheckExchange() {
        // The client is looked up by name as well as by type, so the registered bean must keep the
        // name iikoBizCheckExchangeClient.
        CheckExchange exchangeIsPossible = RestoServiceLocator.getInstance().getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient").checkExchangeIsPossible();
        // A null result from the client is reported as UNKNOWN, so callers never receive null.
        if(exchangeIsPossible == null) {
            return CheckExchange.UNKNOWN;
        }
        return exchangeIsPossible;
    }
}
