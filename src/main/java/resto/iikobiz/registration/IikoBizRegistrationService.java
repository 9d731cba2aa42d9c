/*
 * Remote operation that forwards a registration request. It resolves the current department's CRM
 * id, looks up the registration client and returns whatever status that client reports, with no
 * local checks of the data.
 */
package resto.iikobiz.registration;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.licensing.LicenseService;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "RegistrationService")
public class IikoBizRegistrationService {
    @Op
    @UsesDB(requiresSync = false, write = false)
    public IikoBizRegistrationStatus sendRegistrationRequest(@Arg("iikoBizRegistrationDto") IikoBizRegistrationDto iikoBizRegistrationDto) {
        final String crmId = LicenseService.processAndGetCrmIdOfCurrentDepartment();
        IIikoBizRestRegistrationClient mqClient = RestoServiceLocator.get(IIikoBizRestRegistrationClient.class);
        return mqClient.sendRegistrationRequestToIikoBiz(iikoBizRegistrationDto, crmId);
    }
}
