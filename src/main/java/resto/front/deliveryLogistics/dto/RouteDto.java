/*
 * Courier route returned to the front end: the courier id and a list of legs, both set through
 * setters only.
 */
package resto.front.deliveryLogistics.dto;

import java.util.List;

import resto.db.DataClass;
import resto.db.Guid;

/**
 * Маршрут курьера в ответе фронту.
 */
@DataClass
public class RouteDto {
    private Guid courierId;
    /**
     * The list is stored as passed and stays null until setPath is called.
     */
    private List<LegDto> path;

    public void setCourierId(Guid courierId) {
        this.courierId = courierId;
    }

    public void setPath(List<LegDto> path) {
        this.path = path;
    }
}
