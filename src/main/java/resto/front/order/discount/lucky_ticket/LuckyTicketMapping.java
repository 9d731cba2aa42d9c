/*
 * Keeps one open LuckyTicketDiscountSystem session per LuckyTicketDriver in a single shared map,
 * so repeated lookups reuse a session instead of reconnecting. getLuckyTicketDiscountSystem checks
 * the map first and, on a miss, asks createOrRestoreSession for a session from a LuckyTicketServer
 * built from the driver's server name. A failed attempt is logged and returns null without being
 * stored, so the next call tries again. closeSessions resets every driver, closes every stored
 * session and empties the map, after which lookups open fresh sessions.
 */
package resto.front.order.discount.lucky_ticket;

import java.util.HashMap;
import java.util.Map;

import resto.utils.log4j.RestoLogger;

import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketDiscountSystem;
import ru.ticketsoft.cinema.server.remote.alientsystems.iiko.LuckyTicketServer;

/**
 * Класс для работы с коллекцией открытых сессий LuckyTicket
 */
public class LuckyTicketMapping {
    private static final RestoLogger LOG = RestoLogger.getLogger();    
    
    /**
     * The constructor is private, so this is the only instance.
     */
    static final LuckyTicketMapping INSTANCE = new LuckyTicketMapping();
    /**
     * Keys rely on LuckyTicketDriver's equals and hashCode, and getLuckyTicketDiscountSystem
     * stores only non-null sessions.
     */
    Map<LuckyTicketDriver, LuckyTicketDiscountSystem> ltSystemMap = new HashMap<>();
    private LuckyTicketMapping() {
    }
    
    public static LuckyTicketMapping getInstance(){
        return INSTANCE;
    }
    
    
    /**
     * Закрываем все открытые сессии LuckyTicket
     */
    public void closeSessions(){        
        for(Map.Entry<LuckyTicketDriver, LuckyTicketDiscountSystem> item : ltSystemMap.entrySet()){            
            LuckyTicketDriver luckyTicketDriver = item.getKey();
            LuckyTicketDiscountSystem luckyTicketDiscountSystem = item.getValue();
            // The driver is reset before its session is closed, even if closing then fails.
            luckyTicketDriver.refreshInternalState();
            try {
                if (luckyTicketDiscountSystem != null){
                    luckyTicketDiscountSystem.close();                    
                }
            } catch (Exception ex) {
                LOG.error.format(ex, "Fail Close LuckyTiket (%s)", luckyTicketDriver.getServerName());
            }            
        }           
        // The map is cleared after the loop, because removing entries while iterating would throw
        // ConcurrentModificationException.
        ltSystemMap.clear();
    }
    
    /**
     * Получить открытую сессию LuckyTicketDiscountSystem по указанному LuckyTicketDriver<br>
     * Если сессии не существует, она создается
     */
    public LuckyTicketDiscountSystem getLuckyTicketDiscountSystem(LuckyTicketDriver driver){
        if (ltSystemMap.containsKey(driver)) 
            return ltSystemMap.get(driver);
        else{
            LuckyTicketDiscountSystem ds = createOrRestoreSession(driver);
            if (ds == null){
                // Null is not cached, so a later call with the same driver retries the connection.
                return null;
            }
            ltSystemMap.put(driver, ds);
            return ds;
        }            
    }    
        
    /**
     * Пытаемся создать или восстановить сессию LuckyTicketDiscountSystem
     */
    private static LuckyTicketDiscountSystem createOrRestoreSession(LuckyTicketDriver driver){
        try {
            LOG.info("Call LuckyTiket createDiscountSystem (" + driver.getServerName() + ")");
            // пытаемся восстановить сессию
            LuckyTicketServer ltServer = new LuckyTicketServer(driver.getServerName());            
            // The session is keyed by the driver's machine and employee ids, and any exception
            // here is caught below and turned into null.
            return ltServer.getDiscountSystem(driver.getMachinId(), driver.getEmployeeId());            
        } catch (Exception ex) {
            LOG.error("Create LuckyTiket (" + driver.getServerName() + ")" + ex);
        }
        return null;
    }
    
}
