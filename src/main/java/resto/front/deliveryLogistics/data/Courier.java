/*
 * Describes one courier to the logistics service by an identifier, optional working-hours bounds
 * and an integer rating. Dates pass through DateUtils.copyDate in the constructor and in both date
 * setters, while the getters return the stored field directly. The front-side converter creates
 * instances only through the four-argument constructor.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

/**
 * Определяет курьера: его рабочие часы и рейтинг.
 */
public class Courier {

    /**
     * Идентификатор курьера.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    /**
     * Время, с которого курьер начинает работу.
     */
    @Nullable
    private Date startWorkingHours;

    /**
     * Время, до которого курьер работает.
     */
    @Nullable
    private Date endWorkingHours;

    /**
     * Рейтинг курьера.
     */
    private int rating;

    /**
     * Protected no-argument constructor marked ConstructorWithoutArgs. It leaves id null and
     * rating zero, so an instance built this way breaks the non-null contract of getId until setId
     * is called.
     */
    @ConstructorWithoutArgs
    protected Courier() {
        super();
        id = null;
    }

    public Courier(@org.jetbrains.annotations.NotNull Guid id, @Nullable Date startWorkingHours, @Nullable Date endWorkingHours, int rating) {
        this.id = id;
        // Both bounds are nullable, so a courier may have an open start or end of working hours.
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
        this.rating = rating;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    @Nullable
    public Date getStartWorkingHours() {
        return startWorkingHours;
    }

    public void setStartWorkingHours(@Nullable Date startWorkingHours) {
        this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
    }

    @Nullable
    public Date getEndWorkingHours() {
        return endWorkingHours;
    }

    public void setEndWorkingHours(@Nullable Date endWorkingHours) {
        this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
