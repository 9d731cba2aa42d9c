/*
 * Carries a batch of optional corporation-wide settings changes: every field is nullable, and the
 * accessors only store and return the references they are given, with no validation or defaults.
 * The fields cover image changes, corporated entities and stores, cooking-place mappings,
 * replication configs, period-close tasks to add or remove, document numbering, notifications,
 * budget accounts, salary settings, and invoice and VAT defaults. toString builds a one-line
 * summary by passing most fields through the private format helper, which reduces each value to a
 * short token instead of printing its contents. The three image fields are left out of that
 * summary.
 */
package resto.chain.corporation.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.documents.numbering.DocumentNumberingAutoincrementValues;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.back.employees.SalarySettings;
import resto.back.store.StoreInfo;
import resto.back.store.recompute.VatAccounting;
import resto.back.store.services.DistributionAlgorithmType;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.OfficialEmployeeRole;
import resto.config.CookingPlaceType;
import resto.config.scheduler.DepartmentPeriodCloseTask;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.Guid;
import resto.replication.ReplicationConfig;
import resto.watchdog.notification.NotificationConfiguration;

@DataClass
public class CorporationSettingsRequest {

    /**
     * The outer key is a Guid and the inner key an OfficialEmployeeRole; each pair maps to one
     * ImageChangeRequest. This field does not appear in toString.
     */
    @Nullable
    private Map<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> jurPersonsImageChanges;

    /**
     * This field and corporationBackgroundImage each hold at most one ImageChangeRequest, whose
     * isDeleted flag and newImage string describe the change; neither appears in toString.
     */
    @Nullable
    private ImageChangeRequest corporationIcon;

    @Nullable
    private ImageChangeRequest corporationBackgroundImage;

    /**
     * Entities are wrapped in ByValue, and format reports only the list size, so a list of two
     * elements shows as entities=2.
     */
    @Nullable
    private List<ByValue<CorporatedEntity>> entities;

    @Nullable
    private List<StoreInfo> stores;

    /**
     * Two-level map in which a Guid key selects an inner map from CookingPlaceType to another
     * Guid; toString reports only the outer map's size.
     */
    @Nullable
    private Map<Guid, Map<CookingPlaceType, Guid>> cookingMap;

    @Nullable
    private List<ByValue<CookingPlaceType>> cookingPlaceTypes;

    @Nullable
    private List<ByValue<ReplicationConfig>> replicationsConfigs;

    /**
     * Tasks to schedule arrive as full DepartmentPeriodCloseTask objects, while
     * periodCloseTasksToRemove holds only Guids.
     */
    @Nullable
    private Collection<DepartmentPeriodCloseTask> periodCloseTasksToSchedule;

    @Nullable
    private Collection<Guid> periodCloseTasksToRemove;

    @Nullable
    private Collection<ByValue<DocumentNumberingSettings>> documentNumberingSettings;

    @Nullable
    private Collection<DocumentNumberingAutoincrementValues> documentNumberingAutoincrementValues;

    @Nullable
    private ByValue<NotificationConfiguration> notificationConfiguration;

    @Nullable
    private List<Guid> budgetAccountsToDisableId;

    @Nullable
    private ByValue<SalarySettings> salarySettings;

    /**
     * A boxed Boolean, so null is possible alongside true and false; format prints it as "null",
     * "true" or "false".
     */
    @Nullable
    private Boolean incomingInvoiceIsInvoiceRequired;

    @Nullable
    private Account defaultInvoiceRevenueAccount;

    @Nullable
    private Account defaultInvoiceAccountTo;

    @Nullable
    private DistributionAlgorithmType defaultDistributionAlgorithm;

    @Nullable
    private VatAccounting vatAccounting;

    /**
     * Because the constructor is protected, code in other packages cannot create an instance with
     * new; only subclasses, classes in this package, or reflection can.
     */
    protected CorporationSettingsRequest() {
    }

    @Nullable
    public Map<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> getJurPersonsImageChanges() {
        return jurPersonsImageChanges;
    }

    public void setJurPersonsImageChanges(@Nullable Map<Guid, Map<OfficialEmployeeRole, ImageChangeRequest>> jurPersonsImageChanges) {
        this.jurPersonsImageChanges = jurPersonsImageChanges;
    }

    @Nullable
    public ImageChangeRequest getCorporationIcon() {
        return corporationIcon;
    }

    public void setCorporationIcon(@Nullable ImageChangeRequest corporationIcon) {
        this.corporationIcon = corporationIcon;
    }

    @Nullable
    public ImageChangeRequest getCorporationBackgroundImage() {
        return corporationBackgroundImage;
    }

    public void setCorporationBackgroundImage(@Nullable ImageChangeRequest corporationBackgroundImage) {
        this.corporationBackgroundImage = corporationBackgroundImage;
    }

    @Nullable
    public Map<Guid, Map<CookingPlaceType, Guid>> getCookingMap() {
        return cookingMap;
    }

    public void setCookingMap(@Nullable Map<Guid, Map<CookingPlaceType, Guid>> cookingMap) {
        this.cookingMap = cookingMap;
    }

    @Nullable
    public List<StoreInfo> getStores() {
        return stores;
    }

    public void setStores(@Nullable List<StoreInfo> stores) {
        this.stores = stores;
    }

    @Nullable
    public List<ByValue<CorporatedEntity>> getEntities() {
        return entities;
    }

    public void setEntities(@Nullable List<ByValue<CorporatedEntity>> entities) {
        this.entities = entities;
    }

    @Nullable
    public List<ByValue<CookingPlaceType>> getCookingPlaceTypes() {
        return cookingPlaceTypes;
    }

    public void setCookingPlaceTypes(@Nullable List<ByValue<CookingPlaceType>> cookingPlaceTypes) {
        this.cookingPlaceTypes = cookingPlaceTypes;
    }

    @Nullable
    public List<ByValue<ReplicationConfig>> getReplicationsConfigs() {
        return replicationsConfigs;
    }

    public void setReplicationsConfigs(@Nullable List<ByValue<ReplicationConfig>> replicationsConfigs) {
        this.replicationsConfigs = replicationsConfigs;
    }

    @Nullable
    public Collection<DepartmentPeriodCloseTask> getPeriodCloseTasksToSchedule() {
        return periodCloseTasksToSchedule;
    }

    public void setPeriodCloseTasksToSchedule(@Nullable Collection<DepartmentPeriodCloseTask> closeTask) {
        periodCloseTasksToSchedule = closeTask;
    }

    @Nullable
    public Collection<Guid> getPeriodCloseTasksToRemove() {
        return periodCloseTasksToRemove;
    }

    public void setPeriodCloseTasksToRemove(@Nullable Collection<Guid> periodCloseTasksToRemove) {
        this.periodCloseTasksToRemove = periodCloseTasksToRemove;
    }

    @Nullable
    public Collection<ByValue<DocumentNumberingSettings>> getDocumentNumberingSettings() {
        return documentNumberingSettings;
    }

    public void setDocumentNumberingSettings(@Nullable Collection<ByValue<DocumentNumberingSettings>> documentNumberingSettings) {
        this.documentNumberingSettings = documentNumberingSettings;
    }

    @Nullable
    public Collection<DocumentNumberingAutoincrementValues> getDocumentNumberingAutoincrementValues() {
        return documentNumberingAutoincrementValues;
    }

    public void setDocumentNumberingAutoincrementValues(@Nullable Collection<DocumentNumberingAutoincrementValues> documentNumberingAutoincrementValues) {
        this.documentNumberingAutoincrementValues = documentNumberingAutoincrementValues;
    }

    @Nullable
    public ByValue<NotificationConfiguration> getNotificationConfiguration() {
        return notificationConfiguration;
    }

    public void setNotificationConfiguration(@Nullable ByValue<NotificationConfiguration> configurations) {
        this.notificationConfiguration = configurations;
    }

    @Nullable
    public List<Guid> getBudgetAccountsToDisableId() {
        return budgetAccountsToDisableId;
    }

    public void setBudgetAccountsToDisableId(@Nullable List<Guid> budgetAccountsToDisableId) {
        this.budgetAccountsToDisableId = budgetAccountsToDisableId;
    }

    @Nullable
    public ByValue<SalarySettings> getSalarySettings() {
        return salarySettings;
    }

    public void setSalarySettings(@Nullable ByValue<SalarySettings> salarySettings) {
        this.salarySettings = salarySettings;
    }

    /**
     * Returns the boxed value; assigning it to a primitive boolean unboxes it and throws
     * NullPointerException when the field is null.
     */
    @Nullable
    public Boolean isIncomingInvoiceIsInvoiceRequired() {
        return incomingInvoiceIsInvoiceRequired;
    }

    public void setIncomingInvoiceIsInvoiceRequired(@Nullable Boolean incomingInvoiceIsInvoiceRequired) {
        this.incomingInvoiceIsInvoiceRequired = incomingInvoiceIsInvoiceRequired;
    }

    @Nullable
    public Account getDefaultInvoiceAccountTo() {
        return defaultInvoiceAccountTo;
    }

    public void setDefaultInvoiceAccountTo(@Nullable Account defaultInvoiceAccountTo) {
        this.defaultInvoiceAccountTo = defaultInvoiceAccountTo;
    }

    @Nullable
    public Account getDefaultInvoiceRevenueAccount() {
        return defaultInvoiceRevenueAccount;
    }

    public void setDefaultInvoiceRevenueAccount(@Nullable Account defaultInvoiceRevenueAccount) {
        this.defaultInvoiceRevenueAccount = defaultInvoiceRevenueAccount;
    }

    @Nullable
    public DistributionAlgorithmType getDefaultDistributionAlgorithm() {
        return defaultDistributionAlgorithm;
    }

    public void setDefaultDistributionAlgorithm(@Nullable DistributionAlgorithmType defaultDistributionAlgorithm) {
        this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
    }

    @Nullable
    public VatAccounting getVatAccounting() {
        return vatAccounting;
    }

    public void setVatAccounting(@Nullable VatAccounting vatAccounting) {
        this.vatAccounting = vatAccounting;
    }

    /**
     * Turns one field value into a short token by testing types in order and returning on the
     * first match: null gives "null", an Account its formatted id, an Enum its name, a Map or
     * Collection its size, and a Boolean its literal. For example, a stores list with 3 entries
     * gives "3" and an empty one gives "0".
     */
    @SuppressWarnings("rawtypes")
    private static String format(@Nullable Object o) {
        if (o == null) {
            return "null";
        }

        // Account is tested before Enum, Map and Collection, so an Account is shown by its id via
        // Guid.formatUUID whatever other types it may also implement.
        if (o instanceof Account) {
            return Guid.formatUUID(((Account) o).getId());
        }

        if (o instanceof Enum) {
            return ((Enum) o).name();
        }

        // Only the count is shown, not keys or values: a cookingMap with two outer keys prints "2"
        // regardless of how large the inner maps are.
        if (o instanceof Map) {
            return String.valueOf(((Map) o).size());
        }

        if (o instanceof Collection) {
            return String.valueOf(((Collection) o).size());
        }

        if (o instanceof Boolean) {
            return ((Boolean) o) ? "true" : "false";
        }

        // Only a ByValue whose value() is a NotificationConfiguration prints its subject; a
        // ByValue holding anything else, or whose value() is null, fails the instanceof test and
        // falls through.
        if (o instanceof ByValue && ((ByValue) o).value() instanceof NotificationConfiguration) {
            return ((NotificationConfiguration) ((ByValue) o).value()).getSubject();
        }


        // This is the fallback for any non-null value not matched above, such as the
        // salarySettings ByValue; it prints "true" and so shows only that a value is present.
        return "true";
    }

    /**
     * Fields appear in a fixed order separated by commas, and notificationConfiguration is
     * labelled notificationConfigurations. With two entities and nothing else set, the text begins
     * "Corporation Settings: entities=2, stores=null" and every other field shows "null".
     */
    @Override
    public String toString() {
        return "Corporation Settings" +
                ": entities=" + format(entities) +
                ", stores=" + format(stores) +
                ", cookingMap=" + format(cookingMap) +
                ", cookingPlaceTypes=" + format(cookingPlaceTypes) +
                ", replicationsConfigs=" + format(replicationsConfigs) +
                ", periodCloseTasksToSchedule=" + format(periodCloseTasksToSchedule) +
                ", periodCloseTasksToRemove=" + format(periodCloseTasksToRemove) +
                ", documentNumberingSettings=" + format(documentNumberingSettings) +
                ", documentNumberingAutoincrementValues=" + format(documentNumberingAutoincrementValues) +
                ", notificationConfigurations=" + format(notificationConfiguration) +
                ", budgetAccountsToDisableId=" + format(budgetAccountsToDisableId) +
                ", salarySettings=" + format(salarySettings) +
                ", incomingInvoiceIsInvoiceRequired=" + format(incomingInvoiceIsInvoiceRequired) +
                ", defaultInvoiceAccountTo=" + format(defaultInvoiceAccountTo) +
                ", defaultInvoiceRevenueAccount=" + format(defaultInvoiceRevenueAccount) +
                ", defaultDistributionAlgorithm=" + format(defaultDistributionAlgorithm) +
                ", vatAccounting=" + format(vatAccounting);
    }
}
