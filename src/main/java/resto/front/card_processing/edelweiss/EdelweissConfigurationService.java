package resto.front.card_processing.edelweiss;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.EntityUtil;
import resto.db.ByValue;
import resto.rpc.RemoteService;

/**
 * Сервис для обновления настрорек карты Эдельвейс.
 * 
 */
@RemoteService( name = "edelweiss" )
public class EdelweissConfigurationService
{
    /**
     * Обновляет настройки.
     *
     * @param mapping настройки.
     */
    @Op
    public static void updateMapping( @Arg( "mapping" ) ByValue<EdelweissMapping> mapping )
    {
        // The mapping is passed by value and written back as the stored entity.
        EntityUtil.updateEntity( mapping );
    }
}
