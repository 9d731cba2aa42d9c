/*
 * Remote operations for the external hierarchy. One saves or updates a hierarchy passed by value;
 * the other looks up the nomenclature client in the service locator and runs its exchange,
 * returning nothing to the caller.
 */
package resto.back.store.api;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;

@RemoteService(name = "externalHierachy")
public class ExternalHierarchyService {

    @Op
    public static void updateExternalHierarchy(@Arg("externalHierachy") ByValue<ExternalHierarchy> externalHierarchy) {
        EntityUtil.saveOrUpdateEntity(externalHierarchy);
    }

    @Op
    @UsesDB(write = true)
    public static void forceUploadToIikoBiz() {
        final NomenclatureImporterClient importer = RestoServiceLocator.get(NomenclatureImporterClient.class);
        importer.doExchange();
    }
}
