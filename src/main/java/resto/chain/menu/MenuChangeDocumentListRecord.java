/*
 * Holds list metadata for a "menu change" document on top of AbstractDocumentListRecord: the set
 * of departments it concerns, an optional end date and an optional schedule name, filled in by the
 * public constructor or by the setters.
 */
package resto.chain.menu;

import java.util.Date;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Запись метаданных документа "Изменение меню".
 */
@DataClass
public class MenuChangeDocumentListRecord extends AbstractDocumentListRecord {

    @NotNull
    private Set<DepartmentEntity> departments;

    @Nullable
    private Date dateTo;

    @Nullable
    private String scheduleName;

    /**
     * Leaves all three fields null for framework instantiation, so departments stays null until
     * setDepartments runs.
     */
    protected MenuChangeDocumentListRecord() {
    }

    public MenuChangeDocumentListRecord(Set<DepartmentEntity> departments, @Nullable Date dateTo, @Nullable String scheduleName) {
        this.departments = departments;
        // Both this constructor and setDateTo store the date through DateUtils.copyDate, so either
        // path handles the date the same way.
        this.dateTo = DateUtils.copyDate(dateTo);
        this.scheduleName = scheduleName;
    }

    public Set<DepartmentEntity> getDepartments() {
        // Returns the stored set itself, so a caller changing it changes this record.
        return departments;
    }

    public void setDepartments(Set<DepartmentEntity> departments) {
        this.departments = departments;
    }

    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable Date date) {
        this.dateTo = DateUtils.copyDate(date);
    }

    @Nullable
    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(@Nullable String scheduleName) {
        this.scheduleName = scheduleName;
    }
}
