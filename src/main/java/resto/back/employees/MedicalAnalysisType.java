/*
 * Persisted, root-cached entity for one kind of medical analysis, holding its name, code and
 * validity length in months. Each setter calls updating() before the assignment and update() after
 * it.
 */
package resto.back.employees;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Медицинские анализы.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class MedicalAnalysisType extends PersistedEntity {

    /**
     * Название медицинского анализа. Например - Медицинская книжка
     */
    @Updatable
    private String name;

    /**
     * Длительность действия анализа в месяцах.
     */
    @Updatable
    private int duration;

    /**
     * Код
     */
    @Updatable
    private String code;

    protected MedicalAnalysisType() {
    }

    public MedicalAnalysisType(Guid id, String name, int duration, String code) {
        super(id);

        this.name = name;
        this.duration = duration;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        updating();
        this.name = name;
        update();
    }

    /**
     * The value is a count of months. The checker adds it to the activation date with plusMonths.
     * A zero duration with no activation date is reported as never passed rather than skipped.
     */
    public void setDuration(int duration) {
        updating();
        this.duration = duration;
        update();
    }

    public void setCode(String code) {
        updating();
        this.code = code;
        update();
    }
}
