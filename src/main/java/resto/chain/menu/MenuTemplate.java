/*
 * A persistent price list entity with a name, a comment, an optional period schedule and an
 * ordered table of MenuTemplateItem rows, plus the creating and modifying users and the franchise
 * replication ids. Each business setter, and the clear and add methods for the table, place the
 * change between updating() and update(). The franchise id setters assign directly. The name, the
 * comment, the two franchise ids and getPeriodName are exposed as XML elements; the table, the
 * schedule object and the users are not.
 */
package resto.chain.menu;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.front.order.discount.DiscountPeriod;

/**
 * Прайс-лист.
 */
@DataClass
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement()
public class MenuTemplate extends PersistedEntity implements FranchiseReplicatableEntity {

    @Updatable
    @XmlElement
    @NotNull
    private String name;

    @Updatable
    @XmlElement
    @Nullable
    private String comment;

    @Updatable
    @DefaultNull
    @Nullable
    private DiscountPeriod periodSchedule;

    /**
     * Starts as an empty ArrayList, so clearPriceTable and addMenuTemplateItem work on a new
     * instance; setPriceTable replaces the list reference with the caller's list.
     */
    @Updatable
    @NotNull
    private List<MenuTemplateItem> priceTable = Lists.newArrayList();

    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    @Nullable
    private User userModified;

    //мета-данные репликации
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable private Guid franchiseMasterId;

    /**
     * The name stays null until setName runs; priceTable already holds an empty list from its
     * initializer.
     */
    public MenuTemplate() {
        this.name = null;
    }

    public MenuTemplate(@NotNull Guid id, @NotNull String name, @Nullable String comment) {
        super(id);
        this.name = name;
        this.comment = comment;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        // Each Updatable setter here uses the same order: updating(), then the assignment, then
        // update().
        updating();
        this.name = name;
        update();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    @Nullable
    public DiscountPeriod getPeriodSchedule() {
        return periodSchedule;
    }

    public void setPeriodSchedule(@Nullable DiscountPeriod periodSchedule) {
        updating();
        this.periodSchedule = periodSchedule;
        update();
    }

    @NotNull
    public List<MenuTemplateItem> getPriceTable() {
        // Returns the live list. Items added through this list skip the updating() and update()
        // calls that addMenuTemplateItem makes.
        return priceTable;
    }

    public void setPriceTable(@NotNull List<MenuTemplateItem> priceTable) {
        updating();
        this.priceTable = priceTable;
        update();
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        // Always returns null, and the matching setter ignores its argument, so this entity keeps
        // no original franchise id.
        return null;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        // Assigned without updating() and update(), unlike the fields marked Updatable; the same
        // applies to setFranchiseMasterId.
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    /**
     * Очищает привязанные к прайслисту цены.
     */
    public void clearPriceTable() {
        updating();
        // Clears the current list in place, so a list passed earlier to setPriceTable, or taken
        // from getPriceTable, is emptied too.
        priceTable.clear();
        update();
    }

    /**
     * Добавляет позицию с привязанной ценой.
     */
    public void addMenuTemplateItem(@NotNull MenuTemplateItem menuTemplateItem) {
        updating();
        // Appends to the end, so the table order follows the order of the calls; the item's num is
        // neither set nor checked here.
        priceTable.add(menuTemplateItem);
        update();
    }

    /**
     * Имя расписания для XML-элемента period; пустая строка, если расписание не задано.
     */
    @XmlElement(name = "period")
    @NotNull
    public String getPeriodName() {
        // When no schedule is set, the period element holds an empty string rather than being left
        // out.
        return periodSchedule != null ? periodSchedule.getName() : "";
    }
}
