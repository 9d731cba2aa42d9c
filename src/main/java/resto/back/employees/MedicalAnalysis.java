/*
 * Mutable value object that stores a medical analysis type and an optional activation date, marked
 * for use as an entity field. Both the constructor and the setter pass the date through
 * DateUtils.copyDate, and equality and the hash code depend on both the type and the date.
 */
package resto.back.employees;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.utils.DateUtils;

/**
 * Медицинские анализы
 */
@DataClassEntityField
public class MedicalAnalysis {

    /**
     * Тип медицинского анализа
     */
    @NotNull
    private MedicalAnalysisType type;

    /**
     * Дата ввода в действие
     */
    @DefaultNull
    @Nullable
    private Date dateActivate;

    /**
     * Protected no-argument constructor for the persistence layer; it leaves type null.
     */
    @SuppressWarnings("NullableProblems")
    protected MedicalAnalysis() {
    }

    /**
     * The date may be null, in which case the analysis has no activation date.
     */
    public MedicalAnalysis(Date dateActivate, MedicalAnalysisType type) {
        this.dateActivate = DateUtils.copyDate(dateActivate);
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MedicalAnalysis that = (MedicalAnalysis) o;

        // Two null dates count as equal; a null date never equals a set one.
        if (dateActivate != null ? !dateActivate.equals(that.dateActivate) : that.dateActivate != null) {
            return false;
        }
        if (!type.equals(that.type)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash of type and date, where a null date contributes 0.
        int result = type.hashCode();
        result = 31 * result + (dateActivate != null ? dateActivate.hashCode() : 0);
        return result;
    }

    @Nullable
    public Date getDateActivate() {
        return dateActivate;
    }

    public MedicalAnalysisType getType() {
        return type;
    }

    public void setDateActivate(@Nullable Date dateActivate) {
        this.dateActivate = DateUtils.copyDate(dateActivate);
    }

    public void setType(MedicalAnalysisType type) {
        this.type = type;
    }
}
