/*
 * Courier as sent by the front end for logistics, holding an id, optional working hours and a
 * rating. All values are read-only and filled by the data-class framework. The id has both the
 * Hibernate validator and JetBrains NotNull marks, so it is checked at validation and also flagged
 * for static analysis.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Курьер в запросе фронта: рабочие часы и рейтинг.
 */
@DataClass
public class CourierDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @DefaultNull
    @Nullable
    private Date startWorkingHours;

    @DefaultNull
    @Nullable
    private Date endWorkingHours;

    /**
     * A primitive int, 0 when the client sends no rating.
     */
    private int rating;

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    @Nullable
    public Date getStartWorkingHours() {
        return startWorkingHours;
    }

    @Nullable
    public Date getEndWorkingHours() {
        return endWorkingHours;
    }

    public int getRating() {
        return rating;
    }
}
