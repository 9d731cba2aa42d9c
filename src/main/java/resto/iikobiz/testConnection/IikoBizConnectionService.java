/*
 * Remote diagnostics for the connection to the remote services. Both test operations fetch the
 * current department's CRM id, build a result container for it, and append one ConnectionTest per
 * check in call order. The full run covers eight checks, the short run only the message queue and
 * exchange checks. A separate operation calls the exchange client's reset and then its queue
 * initialisation.
 */
package resto.iikobiz.testConnection;

import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.iikobiz.IikoNetCheckExchangeClient;
import resto.licensing.LicenseService;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "iikoBizConnectionService")
public class IikoBizConnectionService {

    @Op
    @UsesDB(requiresSync = false, write = false)
    public ConnectionTestDto runAllTests() {
        IIikoBizConnection iikoBizConnection = RestoServiceLocator.get(IIikoBizConnection.class);
        final String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
        final ConnectionTestDto connectionTestDto = new ConnectionTestDto(crmId);

        // Checks run one after another with no early exit, so a failing check still lets later
        // checks run and be listed.
        final ConnectionTest crmIdTest = iikoBizConnection.testCrmId();
        connectionTestDto.getTests().add(crmIdTest);

        final ConnectionTest hwIdTest = iikoBizConnection.testHardwareId();
        connectionTestDto.getTests().add(hwIdTest);

        final ConnectionTest rabbitMqTest = iikoBizConnection.testRabbitMqConnection();
        connectionTestDto.getTests().add(rabbitMqTest);

        final ConnectionTest iikoBizTest = iikoBizConnection.testIikoBizExchangeIsPossible();
        connectionTestDto.getTests().add(iikoBizTest);

        final ConnectionTest consumersTest = iikoBizConnection.testConsumersHealth();
        connectionTestDto.getTests().add(consumersTest);

        final ConnectionTest nomenclatureTest = iikoBizConnection.testNomenclatureUpload();
        connectionTestDto.getTests().add(nomenclatureTest);

        final ConnectionTest customersTest = iikoBizConnection.testCustomersExchange();
        connectionTestDto.getTests().add(customersTest);

        final ConnectionTest streetsTest = iikoBizConnection.testStreetsUpload();
        connectionTestDto.getTests().add(streetsTest);

        return connectionTestDto;
    }

    @Op
    @UsesDB(requiresSync = false, write = false)
    public ConnectionTestDto isIikoBizConnectionEstablished() {
        IIikoBizConnection iikoBizConnection = RestoServiceLocator.get(IIikoBizConnection.class);
        final String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
        final ConnectionTestDto connectionTestDto = new ConnectionTestDto(crmId);

        // Quick variant: only these two results are returned, in this order.
        final ConnectionTest rabbitMqTest = iikoBizConnection.testRabbitMqConnection();
        connectionTestDto.getTests().add(rabbitMqTest);

        final ConnectionTest iikoBizTest = iikoBizConnection.testIikoBizExchangeIsPossible();
        connectionTestDto.getTests().add(iikoBizTest);

        return connectionTestDto;
    }

    @Op
    public static void resetConsumers() {
        // Looks up the client under the same name that getCheckExchange uses, so both operations
        // act on that one registered service; resetExchangeIsPossible is called before
        // initializeQueues.
        final IikoNetCheckExchangeClient checkExchangeClient = RestoServiceLocator.getInstance().getService(IikoNetCheckExchangeClient.class, "iikoBizCheckExchangeClient");
        checkExchangeClient.resetExchangeIsPossible();
        checkExchangeClient.initializeQueues();
    }

}
