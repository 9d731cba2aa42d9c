package resto.front.deliveryLogistics.data;

import java.util.ArrayList;
import java.util.Collection;

import resto.db.Guid;

/**
 * Маршрут курьера, построенный сервисом логистики: участки пути по порядку.
 */
public class Route {
    private Guid courierId;
    /**
     * Empty by default. The getter returns this same collection, so callers edit the route itself.
     */
    private Collection<Leg> path = new ArrayList<>();

    public Guid getCourierId() {
        return courierId;
    }

    public Collection<Leg> getPath() {
        return path;
    }
}
