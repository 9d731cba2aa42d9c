/*
 * Header of a menu change document: id, number, display name, optional period schedule and
 * optional validity dates. The document constructor copies these from a TreeMenuChangeDocument and
 * substitutes a localized name when the document's short name is blank. Id, number and name are
 * final; schedule and dates stay settable. Dates use Joda LocalDate, unlike the java.time dates in
 * PriceListItemDto.
 */
package resto.chain.menu.dto;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.chain.menu.TreeMenuChangeDocument;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.time.PeriodScheduleInfo;

@DataClass
public class TreeMenuChangeDocumentHeaderDto {
    @NotNull
    private final Guid id;
    
    @NotNull
    private final String documentNumber;

    @NotNull
    private final String shortName;

    /**
     * Persists the schedule through a custom Hibernate XML-serializing type, given a class name
     * and field name as parameters.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "SimplePriceListDto"), 
                    @Parameter(name = "fieldName", value = "schedule")
            }
    )
    @DefaultNull
    @Nullable
    private PeriodScheduleInfo schedule;

    @DefaultNull
    @Nullable
    private LocalDate dateFrom;
    
    @DefaultNull
    @Nullable
    private LocalDate dateTo;

    /**
     * A fresh Guid and empty strings keep the NotNull fields non-null, while schedule and dates
     * stay null.
     */
    protected TreeMenuChangeDocumentHeaderDto() {
        id = Guid.next();
        shortName = "";
        documentNumber = "";
    }

    public TreeMenuChangeDocumentHeaderDto(@NotNull TreeMenuChangeDocument document) {
        id = document.getId();
        documentNumber = document.getDocumentNumber();
        // Blank covers null, empty and whitespace-only names. Without a schedule the default
        // price-list name is used; with one, the time-based pattern is filled with the schedule's
        // name and the document number.
        if (StringUtils.isBlank(document.getShortName())) {
            shortName = (document.getSchedule() == null) ?
                    LocalizationUtil.getMessage(RestoServerResources.MenuChangeDocumentDefaultPriceListName) :
                    LocalizationUtil.getMessage(RestoServerResources.MenuChangeDocumentTimeBasedPriceListNamePattern,
                            document.getSchedule().getName(),
                            document.getDocumentNumber()
                    );
        } else {
            shortName = document.getShortName();
        }
        this.schedule = document.getSchedule();
        // The null check matters because Joda treats a null argument as the current instant, so a
        // missing date would otherwise become today.
        this.dateFrom = document.getDateFrom() == null ? null : new LocalDate(document.getDateFrom());
        this.dateTo = document.getDateTo() == null ? null : new LocalDate(document.getDateTo());
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    @NotNull
    public String getDocumentNumber() {
        return documentNumber;
    }

    @NotNull
    public String getShortName() {
        return shortName;
    }

    @Nullable
    public PeriodScheduleInfo getSchedule() {
        return schedule;
    }

    public void setSchedule(@Nullable PeriodScheduleInfo schedule) {
        this.schedule = schedule;
    }


    @Nullable
    public LocalDate getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable LocalDate dateFrom) {
        this.dateFrom = dateFrom;
    }

    @Nullable
    public LocalDate getDateTo() {
        return dateTo;
    }

    public void setDateTo(@Nullable LocalDate dateTo) {
        this.dateTo = dateTo;
    }
}
