/*
 * Cached persisted entity that holds cafe-wide state: the stop list and two counters. getInstance
 * fetches the single instance from the EntityManager obtained through RestoServiceLocator.
 */
package resto.front;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityCachingPolicy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = "BACK", autoAssignLocalId = false)
@ObsoleteFields({ "restoServer", "printQueueSerial", "userMessageQueueSerial", "usersPreferences", "personalSessions" })
public class CafeState extends PersistedEntity {

    /**
     * Получить единственный экземпляр состояния кафе.
     */
    public static CafeState getInstance() {
        return RestoServiceLocator.get(EntityManager.class).getSingleton(CafeState.class);
    }

    private StopList stopList;

    private int nextCustomTransactionNumber;

    // A newly created object starts numbering orders at 1.
    private int orderNumberCounter = 1;

    protected CafeState() {
    }

    /**
     * Создает состояние кафе с заданным GUID'ом.
     */
    public CafeState(Guid id) {
        super(id);

        // The id constructor creates a stop list with a fresh Guid and then saves itself right
        // away, so constructing the object writes it.
        stopList = new StopList(Guid.next());
        save();
    }

    /**
     * Возвращает стоп-лист
     */
    public StopList getStopList() {
        return stopList;
    }

    /**
     * Инкрементирует и возвращает счетчик произвольных транзакций.
     */
    public synchronized int getNextCustomTransactionNumber() {
        // Being synchronized with the increment inside updating()/update() means concurrent
        // callers on one instance each get a distinct number. Starting from 0, the first call
        // returns 1 and the second returns 2.
        updating();
        nextCustomTransactionNumber++;
        update();
        return nextCustomTransactionNumber;
    }

    public int getOrderNumberCounter() {
        return orderNumberCounter;
    }

    public void setOrderNumberCounter(int orderNumberCounter) {
        this.orderNumberCounter = orderNumberCounter;
        update();
    }

}
