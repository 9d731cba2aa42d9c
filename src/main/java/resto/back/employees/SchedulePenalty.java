package resto.back.employees;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.Guid;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;

@DataClass
public class SchedulePenalty extends AutoPenaltyType {

    @Updatable
    private int tresholdMinutes;

    private SchedulePenaltyType type;

    protected SchedulePenalty() {
    }

    /**
     * Автоматически вычитаемый штраф/бонус
     *
     * @param id               id сущности
     * @param name             название
     * @param notation         описание
     * @param sum              сумма
     * @param tresholdMinutes  пороговое значение в минутах
     * @param type             тип Опоздание/Ранний уход
     */
    public SchedulePenalty(Guid id,
                           String name,
                           String notation,
                           BigDecimal sum,
                           int tresholdMinutes,
                           SchedulePenaltyType type) {

        // The parent constructor gets true and false as fixed flags, the same way for both
        // constructors, so every penalty built here has identical parent settings.
        super(id, true, name, notation, sum, null, false);

        // The field assignments are wrapped in updating() and update(), like the ScheduleType
        // setters, so the two new fields pass through the same change tracking as the parent's
        // fields.
        updating();
        this.tresholdMinutes = tresholdMinutes;
        this.type = type;
        update();
    }

    /**
     * Автоматически вычитаемый штраф/бонус с локализуемыми названием и описанием
     *
     * @param id               id сущности
     * @param nameResourceId   ресурс названия
     * @param notation         описание
     * @param sum              сумма
     * @param tresholdMinutes  пороговое значение в минутах
     * @param type             тип Опоздание/Ранний уход
     */
    public SchedulePenalty(
            Guid id,
            LocalizedMessages nameResourceId,
            LocalizedMessages notation,
            BigDecimal sum,
            int tresholdMinutes,
            SchedulePenaltyType type) {

        super(id, nameResourceId, true, notation, sum, null, false);

        updating();
        this.tresholdMinutes = tresholdMinutes;
        this.type = type;
        update();
    }

    public int getTresholdMinutes() {
        return tresholdMinutes;
    }

    public SchedulePenaltyType getType() {
        return type;
    }

    /**
     * This always returns true, so every SchedulePenalty counts as a system type.
     */
    @Override
    public boolean isSystemType() {
        return true;
    }
}
