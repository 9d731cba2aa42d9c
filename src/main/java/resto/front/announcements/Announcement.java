package resto.front.announcements;

import com.google.common.base.Function;

import java.time.LocalTime;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.db.CachedEntity;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;

/**
 * Объявление.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType("field")
@TableIndexes(@TableIndex(columnNames = {"dateTo", "dateFrom"}, clustered = true))
public class Announcement extends CachedEntity {
    // Extracts dateTo, which may be null for an announcement with no end date.
    public final static Function<Announcement, Date> FUNCTION_DATE_TO = new Function<Announcement, Date>() {
        @Override public Date apply(Announcement input) {
            return input.getDateTo();
        }
    };
    // Property handles for the dateFrom and dateTo columns, which share the clustered table index.
    public final static ComparableProperty<Date> DATE_FROM = new ComparableProperty<>("dateFrom");
    public final static ComparableProperty<Date> DATE_TO = new ComparableProperty<>("dateTo");

    public final static int PRIORITY_MIDDLE = 50;
    // Last second of a day, 23:59:59.
    public static final LocalTime END_OF_DAY = LocalTime.of(23, 59, 59);

    /**
     * используется для сравнения объявлений для отображения.
     */
    public final static Comparator<Announcement> DISPLAY_ORDER = (o1, o2) -> {
        // Lower priority values sort first; ties go to the later dateFrom, then to the later
        // creation date, with nulls last.
        int r;
        r = Integer.compare(o1.properties.priority, o2.properties.priority);
        if (r != 0) {
            return r;
        }
        // аргументы переставлены: сравнение по датам в обратном порядке
        r = DateUtils.DATE_NULL_LAST_ORDERING.compare(o2.dateFrom, o1.dateFrom);
        if (r != 0) {
            return r;
        }
        return DateUtils.DATE_NULL_LAST_ORDERING.compare(o2.createdInfo.getDate(), o1.createdInfo.getDate());
    };

    /**
     * Признак удаления объекта.
     */
    @DefaultBool(false)
    private boolean deleted;

    /**
     * Дата начала действия.
     */
    @NotNull
    private Date dateFrom;

    /**
     * Дата окончания действия.
     */
    @Nullable
    private Date dateTo;

    // Properties are stored as XML in a single column; the class and field names are parameters of
    // that type.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "Announcement"),
                    @Parameter(name = "fieldName", value = "properties")
            }
    )
    @NotNull
    private final AnnouncementProperties properties;

    /**
     * Текст объявления (форматированный).
     */
    @Type(type = "text")
    @DefaultString(value = "")
    @NotNull
    private String textFormatted;

    /**
     * Текст объявления (простой).
     */
    @Type(type = "text")
    @DefaultString(value = "")
    @NotNull
    private String textPlain;

    /**
     * Информация о создании объявления.
     */
    @Embedded
    @NotNull
    private final OperationInfo createdInfo;

    /**
     * Информация о последнем изменении объявления.
     */
    @Embedded
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;

    public Announcement() {
        // Creation data comes from the current terminal session, so this constructor depends on an
        // active operation context.
        this(Guid.next(), TerminalSessionImpl.getOperationInfo());
    }

    public Announcement(Guid id, @NotNull OperationInfo createdInfo) {
        super(id);
        // Texts start empty to match the column defaults and the NotNull contract.
        properties = new AnnouncementProperties();
        textFormatted = "";
        textPlain = "";
        this.createdInfo = createdInfo;
        // The start date defaults to the creation moment.
        this.dateFrom = createdInfo.getDate();
    }

    /**
     * Возвращает количество элементов в объявлении.
     * @return количество элементов в объявлении
     */
    public int getItemsCount() {
        // Always 0 here.
        return 0;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        // Each setter wraps the change in updating() and update() so the cached entity records it.
        updating();
        this.deleted = deleted;
        update();
    }

    /**
     * Возвращает дату начала действия объявления.
     * @return дата начала действия
     */
    @NotNull
    public Date getDateFrom() {
        return dateFrom;
    }

    @NotNull
    public DateTime getDateTimeFrom() {
        return new DateTime(dateFrom);
    }

    /**
     * Устанавливает новую дату начала действия объявления.
     * @param dateFrom дата начала действия
     */
    public void setDateFrom(@NotNull Date dateFrom) {
        updating();
        // The argument is copied, so later changes to the caller's Date object do not reach the
        // entity.
        this.dateFrom = DateUtils.copyDateNotNull(dateFrom);
        update();
    }

    /**
     * Возвращает дату окончания действия объявления.
     * @return дата окончания действия
     */
    @Nullable
    public Date getDateTo() {
        return dateTo;
    }

    @NotNull
    public DateTime getDateTimeTo() {
        // With a null dateTo this gives the current moment, because a Joda DateTime built from
        // null means now.
        return new DateTime(dateTo);
    }

    /**
     * Устанавливает новую дату окончания действия объявления.
     * @param dateTo дата окончания действия
     */
    public void setDateTo(@Nullable Date dateTo) {
        updating();
        // A null dateTo stays allowed and means no end date.
        this.dateTo = DateUtils.copyDate(dateTo);
        update();
    }

    @NotNull
    public AnnouncementProperties getProperties() {
        return properties;
    }

    /**
     * Возвращает текст объявления (форматированный).
     * @return текст объявления (форматированный)
     */
    @NotNull
    public String getTextFormatted() {
        return textFormatted;
    }

    public void setTextFormatted(@NotNull String textFormatted) {
        updating();
        this.textFormatted = textFormatted;
        update();
    }

    /**
     * Возвращает текст объявления (простой).
     * @return текст объявления (простой)
     */
    @NotNull
    public String getTextPlain() {
        return textPlain;
    }

    public void setTextPlain(@NotNull String textPlain) {
        updating();
        this.textPlain = textPlain;
        update();
    }

    /**
     * Возвращает информацию о создании объявления
     * @return информация о создании объявления
     */
    @NotNull
    public OperationInfo getCreatedInfo() {
        return createdInfo;
    }

    /**
     * Возвращает информацию о последнем изменении объявления
     * @return информация о последнем изменении объявления
     */
    @Nullable
    public OperationInfo getModifiedInfo() {
        return modifiedInfo;
    }

    /**
     * Устанавливает информацию о последнем изменении объявления
     * @param modifiedInfo информация о последнем изменении объявления
     */
    public void setModifiedInfo(@Nullable OperationInfo modifiedInfo) {
        // Unlike the other setters, this does not call updating() or update().
        this.modifiedInfo = modifiedInfo;
    }

    @Override
    protected String toStringOverride() {
        // The plain text is cut to 20 characters with an ellipsis, for example a 30-character text
        // shows as 17 characters plus "...".
        return String.format("%s \"%s\" {%s}", super.toStringOverride(), StringUtils.abbreviate(getTextPlain(), 20), getProperties());
    }
}
