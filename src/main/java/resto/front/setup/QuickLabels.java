package resto.front.setup;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.utils.log4j.RestoLogger;

/**
 * Быстрые ярлычки. Настройки для подразделения.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class QuickLabels extends PersistedEntity implements DepartmentableEntity {
    public static final RestoLogger LOG = RestoLogger.getLogger(QuickLabels.class);

    /** Меняется ли шаблон в зависимости от дня недели */
    @NotNull
    @DefaultBool(false)
    @Updatable
    private boolean isDependsOnWeekDay;

    /**
     * Какие группы включены на страницы.
     */
    @NotNull
    @Updatable
    private List<Guid> groupsInPages = new ArrayList<>();

    /**
     * Показывать ли поиск на кнопочной панели
     */
    @Updatable
    private boolean showSearch;

    @NotNull
    @Updatable
    private  @org.jetbrains.annotations.NotNull DepartmentEntity department;

    /** Раздел подразделения, для которого работает шаблон. Если null, то шаблон для всех разделов */
    @Updatable
    private RestaurantSection section;

    /**
     * Сами ярлычки. Содержит на какой странице, в какой позиции и что лежит.
     */
    @NotNull
    @Updatable
    private Map<LabelPosition, Guid> labels = new HashMap<>();

    /** Названия страниц по их ключам. */
    @NotNull
    @Updatable
    private List<String> pageNames = new ArrayList<>();

    @Updatable
    private Date lastChanged = new Date();

    @ConstructorWithoutArgs
    protected QuickLabels() {
        // Only the no-argument constructor leaves department null, which is why
        // getDepartmentNullable exists besides the non-null getter.
        department = null;
    }

    /**
     * Конструктор
     *
     * @param id - id
     * @param department - подразделение, для которого настраиваются быстрые ярлычки
     * @param section - раздел ресторана, для которого настраиваются быстрые ярлычки. Если null, то для всех разделов
     */
    public QuickLabels(Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        super(id);
        isDependsOnWeekDay = false;
        this.department = department;
        this.section = section;
        // Construction persists immediately, so every instance built with this constructor is
        // already stored.
        save();
    }

    /**
     * Конструктор шаблона для всех разделов
     *
     * @param department - подразделение, для которого настраиваются быстрые ярлычки
     */
    public QuickLabels(Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        super(id);
        this.department = department;
        save();
    }

    /**
     * Получить шаблон для подразделения и раздела.
     *
     * @param department подразделение
     * @param section раздел. Если null, то для всех разделов
     * @result шаблон
     */
    @org.jetbrains.annotations.NotNull
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        // Never returns null for a null section, since the three-argument overload then creates a
        // template; for a non-null section with no stored template it throws NullPointerException
        // with the section in the message.
        return Objects.requireNonNull(getInstance(department, section, true), "New QuickLabels not created for "+section);
    }

    /**
     * Получить шаблон для подразделения и раздела. Если шаблона нет, раздел не задан и разрешено создание, то создаём новый
     *
     * @param department подразделение
     * @param section раздел. Если null, то для всех разделов
     * @param createIfNotExists  создать новый, если не существует
     * @result шаблон
     */
    @Nullable
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section, boolean createIfNotExists) {
        // Soft-deleted templates are dropped before counting, so a deleted template never blocks
        // creating a new one or triggers the duplicate warning.
        List<QuickLabels> quickLabelses = RestoServiceLocator.get(LoadedQuickLabelsDao.class).getQuickLabels(department, section)
                .stream().filter(x -> !x.isDeleted()).collect(Collectors.toList());

        // Duplicates are tolerated: the ids are logged and the first one the DAO returned wins, so
        // which template is used depends on the DAO's order.
        if (quickLabelses.size() > 1) {
            LOG.warn.format("Too many QuickLabels for given department %s and section %s: %s", department.getId(), section == null ? "null" : section.getId(),
                    Lists.newArrayList(Iterators.transform(quickLabelses.iterator(), QuickLabels::getId)));
            return quickLabelses.get(0);
        } else if (quickLabelses.size() == 1)
            return quickLabelses.get(0);

        // Only the all-sections template (section == null) is ever created on demand; a missing
        // template for a specific section yields null.
        if (quickLabelses.isEmpty() && section == null && createIfNotExists ) {
            // The new template persists itself in the constructor, so the next lookup finds it.
            return new QuickLabels(Guid.next(), department, null);
        }

        return null;
    }

    public boolean isDependsOnWeekDay() {
        return isDependsOnWeekDay;
    }

    public void setIsDependsOnWeekDay(boolean isDependOnWeekDay) {
        this.isDependsOnWeekDay = isDependOnWeekDay;
    }

    public List<Guid> getGroupsInPages() {
        return groupsInPages;
    }

    public void setGroupsInPages(List<Guid> groupsInPages) {
        this.groupsInPages = groupsInPages;
    }

    public boolean isShowSearch() {
        return showSearch;
    }

    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    @Override
    public @org.jetbrains.annotations.NotNull DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public DepartmentEntity getDepartmentNullable() {
        return department;
    }

    @Override
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(RestaurantSection section) {
        this.section = section;
        update();
    }

    public Map<LabelPosition, Guid> getLabels() {
        // Returns a copy; edits to the returned map are not stored, so use setLabel, removeLabel
        // or setLabels.
        return new HashMap<>(labels);
    }

    public void setLabels(Map<LabelPosition, Guid> labels) {
        updating();
        // The map is stored as given, not copied, so later changes by the caller reach this
        // entity.
        this.labels = labels;
        update();
    }

    /**
     * Добавить метку
     */
    public void setLabel(int day, int page, int x, int y, Guid dishId) {
        setLabel(new LabelPosition(day, page, x, y), dishId);
    }

    /**
     * Добавить метку
     */
    public void setLabel(LabelPosition labelPosition, Guid dishId) {
        // One dish per position: putting at an occupied position replaces the previous dish.
        this.labels.put(labelPosition, dishId);

        // Only setLabel and removeLabel stamp lastChanged; setLabels and clearLabels leave it
        // unchanged.
        lastChanged = new Date();

        update();
    }

    /**
     * Удалить все метки.
     */
    public void clearLabels() {
        // Changes only the in-memory map: no update() call and no lastChanged stamp.
        this.labels.clear();
    }

    /**
     * Отвязать метку от ячейки.
     */
    public void removeLabel(@Nullable Integer day, int page, int x, int y) {
        // The key must match on all four fields, including a null day, so a weekday-specific label
        // is not removed by a call with day null.
        this.labels.remove(new LabelPosition(day, page, x, y));

        lastChanged = new Date();

        update();
    }

    public List<String> getPageNames() {
        return pageNames;
    }

    public void setPageNames(List<String> pageNames) {
        this.pageNames = pageNames;
    }

    public Date getLastChanged() {
        return lastChanged;
    }

    /**
     * Key of the labels map; its fields are final so a key's hash cannot change while it is in the
     * map.
     */
    @DataClassEntityField
    public static class LabelPosition {
        /** День недели. Если = null, то шаблон для любого дня */
        @Nullable
        private final Integer day;

        /** Страница шаблона быстрых ярлычков */
        private final int page;

        /** Позиция от левого верхнего угла */
        private final int x;

        /** Позиция от левого верхнего угла */
        private final int y;

        /**
         * All-zero position with no day, used when the instance is created without arguments.
         */
        protected LabelPosition() {
            this.day = null;
            this.page = 0;
            this.x = 0;
            this.y = 0;
        }

        public LabelPosition(@Nullable Integer day, int page, int x, int y) {
            this.day = day;
            this.page = page;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LabelPosition that = (LabelPosition) o;
            // Objects.equals lets two positions with a null day compare equal.
            return Objects.equals(that.day, this.day) && page == that.page && x == that.x && y == that.y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(day, page, x, y);
        }

        @Nullable
        public Integer getDay() {
            return day;
        }

        public int getPage() {
            return page;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

    }
}
