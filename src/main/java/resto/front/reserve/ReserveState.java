package resto.front.reserve;

/**
 * Состояние брони в разрезе времени
 */
public enum ReserveState {
    /**
     * Ids are stored explicitly and skip 4, so the ordinal must not be used in their place.
     */
    EXPECTED(1), // до начала периода "скорого" предупреждения 
    BEGUN(2), // брони стартовала, но истек срок предупреждения
    UPCOMING(3), // бронь скоро стартует
    UPCOMING_SHOULD_WARN(5), // бронь, которая скоро начнется, и по которой выводится предупреждение
    EXPIRED(6), // бронь, по которой случилось предупреждение, и для которой она осталась в зоне предупреждения 
    CLOSED(7), // бронь в закрытом состоянии
    TABLE_OCCUPIED(8); //бронь, столик которой занят

    private int id;

    ReserveState(int id) {
        this.id = id;
    }
    
    /**
     * EXPIRED counts as upcoming too, since it stays in the warning zone; BEGUN and TABLE_OCCUPIED
     * do not.
     */
    public boolean isUpcoming() {
        return this==UPCOMING || this==UPCOMING_SHOULD_WARN || this==EXPIRED;
    }

    public int getId() {
        return id;
    }
}
