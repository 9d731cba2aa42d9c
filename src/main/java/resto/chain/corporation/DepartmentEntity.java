/*
 * An abstract persistent department that sits under a JurPerson and a Corporation in the corporate
 * hierarchy and holds per-department settings: names, categories, accounting options, the period
 * close date, business and operational day times, schedule and EGAIS settings. Most setters wrap
 * the assignment in an updating()/update() pair, but several assign the field directly. When an
 * edit arrives, onBeforeUpdated takes the incoming entity and applies three steps in order: the
 * period close date, the accounting method (through StoreService) and the day-time settings, which
 * are validated first. Only then does it hand over to the superclass. onAfterDeleted removes the
 * department from every user's assigned and responsibility sets.
 */
package resto.chain.corporation;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.DisplayableException;
import resto.back.accounting.Account;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.store.StoreService;
import resto.back.store.VerificationActAccountsFilter;
import resto.back.store.recompute.AccountingMethod;
import resto.back.store.services.DistributionAlgorithmType;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.config.Conception;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.external.egais.transfer.EgaisConnectionsSettings;
import resto.front.User;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.Exceptions;
import resto.utils.time.CustomSchedule;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@XmlRootElement
public abstract class DepartmentEntity extends CorporatedEntity implements Validatable, WithSavedImage {

  /**
   * A Guava Function that maps a department to its departmentId code, usable wherever a
   * department-to-code function is expected.
   */
  public final static Function<DepartmentEntity, String> FUNCTION_CODE = DepartmentEntity::getDepartmentId;

  @Updatable
  private String shortName;

  @Updatable
  private String departmentId;

  @Updatable
  private String address;

  @DefaultNull
  @Updatable
  private String accountingReasonCode;

  @DefaultNull
  @Updatable
  private String registrationNumber;

  @Updatable
  private String category1;
  @Updatable
  private String category2;
  @Updatable
  private String category3;
  @Updatable
  private String category4;
  @Updatable
  private String category5;

  @Updatable
  @DefaultBool(false)
  private boolean registered = false;

  /**
   * Starts as DISTRIBUTION_NOT_SPECIFIED so it is never null; its setter assigns without the
   * updating()/update() pair.
   */
  @Updatable
  @NotNull
  @org.jetbrains.annotations.NotNull
  private DistributionAlgorithmType defaultDistributionAlgorithm = DistributionAlgorithmType.DISTRIBUTION_NOT_SPECIFIED;

  @CleanOnRmsReg
  @DefaultNull
  @Updatable
  private Account vatAccumulator;

  @NotNull
  @Updatable
  @org.jetbrains.annotations.NotNull
  private VerificationActAccountsFilter verificationActAccountsFilter = new VerificationActAccountsFilter();

  @NotNull
  @Updatable
  @org.jetbrains.annotations.NotNull
  private AccountingMethod accountingMethod = AccountingMethod.getDefault();

  @Updatable
  @DefaultNull
  private SavedImageInfo background;

  @DefaultNull
  private Date periodCloseDate;

  // Дата, на которую закрыт период для разноски проводок по счетам, актам и т.п.
  @Updatable
  @DefaultNull
  @Nullable
  private Date periodClosingDate;

  /**
   * The business day starts at 06:00 by default.
   */
  @Updatable
  @org.jetbrains.annotations.NotNull
  private BusinessDateSettings businessDateSettings = new BusinessDateSettings(new DayTime(6, 0));

  /**
   * The operational day closes at 23:00 by default. That passes the check in
   * validateAndSetOperationalDayTimes, because 23:00 is after the 06:00 business-day start.
   */
  @Updatable
  @org.jetbrains.annotations.NotNull
  private OperationalDaySettings operationalDaySettings = new OperationalDaySettings(new DayTime(23, 0), true);

  // Включение использования даты закрытия периода
  @Updatable
  @DefaultBool(false)
  private boolean usePeriodClosingDate = false;

  // Период (дни), в течение которого возможно взаимодействие сервера с соответствующим указанному времени
  // таблетом. Если не задан, то взаимодействие возможно в любое время
  @DefaultNull
  @Nullable
  private Integer periodLength;

  @DefaultNull
  @Nullable
  private String version;

  @Updatable
  @DefaultBool(false)
  private boolean isCallCenter = false;

  @Updatable
  @DefaultNull
  @Nullable
  private String crmId;

  @CleanOnRmsReg
  @Updatable
  @NotNull
  private List<Conception> conceptions = Lists.newArrayList();

  @Updatable
  @DefaultNull
  private CustomSchedule<Boolean> scheduleInternal;

  @Updatable
  @DefaultNull
  @Nullable
  private EgaisConnectionsSettings egaisConnectionsSettings;


  protected DepartmentEntity() {
  }

  protected DepartmentEntity(Guid id, String name, CorporatedEntity parent) {
    super(id, name);
    // init() runs before setParent, so the name, address and category strings are already empty
    // rather than null once the parent is attached.
    init();
    setParent(parent);
  }

  protected DepartmentEntity(Guid id, LocalizedMessages resourceId, CorporatedEntity parent) {
    super(id, resourceId);
    init();
    setParent(parent);
  }

  /**
   * Only the display strings become empty. departmentId and accountingReasonCode stay null, and
   * background is set back to null.
   */
  private void init() {
    this.shortName = "";
    this.address = "";
    this.category1 = "";
    this.category2 = "";
    this.category3 = "";
    this.category4 = "";
    this.category5 = "";
    this.background = null;
  }


  @Override
  public Set<Guid> getImageIds() {
    // The image-id set comes from the background image alone.
    return SavedImageUtil.makeImageIdSet(this.background);
  }



  public List<Conception> getConceptions() {
    return conceptions;
  }

  /**
   * The given list object itself is stored and later returned by getConceptions, so the caller and
   * this entity share one list.
   */
  public void setConceptions(List<Conception> conceptions) {
    updating();
    this.conceptions = conceptions;
    update();
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * Assigns directly, without the updating()/update() pair that setAddress and most other setters
   * use.
   */
  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public void setAddress(String address) {
    updating();
    this.address = address;
    update();
  }

  public String getAddress() {
    return address;
  }

  public void setAccountingReasonCode(String accountingReasonCode) {
    updating();
    this.accountingReasonCode = accountingReasonCode;
    update();
  }

  public String getAccountingReasonCode() {
    return accountingReasonCode;
  }

  public String getRegistrationNumber() {
    return registrationNumber;
  }

  public void setRegistrationNumber(String registrationNumber) {
    this.registrationNumber = registrationNumber;
  }

  public void setCategory1(String category1) {
    updating();
    this.category1 = category1;
    update();
  }

  public String getCategory1() {
    return category1;
  }

  public void setCategory2(String category2) {
    updating();
    this.category2 = category2;
    update();
  }

  public String getCategory2() {
    return category2;
  }

  public void setCategory3(String category3) {
    updating();
    this.category3 = category3;
    update();
  }

  public String getCategory3() {
    return category3;
  }

  public void setCategory4(String category4) {
    updating();
    this.category4 = category4;
    update();
  }

  public String getCategory4() {
    return category4;
  }

  public void setCategory5(String category5) {
    updating();
    this.category5 = category5;
    update();
  }

  public String getCategory5() {
    return category5;
  }

  public String getDepartmentId() {
    return departmentId;
  }

  public void setDepartmentId(String departmentId) {
    updating();
    this.departmentId = departmentId;
    update();
  }

  @org.jetbrains.annotations.NotNull
  @Override
  public DepartmentEntity getDepartment() {
    // A department is its own department, so inherited code that asks for the owning department
    // gets this instance.
    return this;
  }

  public boolean isRegistered() {
    return registered;
  }

  public void setRegistered(boolean registered) {
    updating();
    this.registered = registered;
    update();
  }

  public Account getVatAccumulator() {
    return vatAccumulator;
  }

  public void setVatAccumulator(Account vatAccumulator) {
    updating();
    this.vatAccumulator = vatAccumulator;
    update();
  }

  @org.jetbrains.annotations.NotNull
  public VerificationActAccountsFilter getVerificationActAccountsFilter() {
    return verificationActAccountsFilter;
  }

  public void setVerificationActAccountsFilter(@org.jetbrains.annotations.NotNull VerificationActAccountsFilter verificationActAccountsFilter) {
    updating();
    this.verificationActAccountsFilter = verificationActAccountsFilter;
    update();
  }

  @org.jetbrains.annotations.NotNull
  public AccountingMethod getAccountingMethod() {
    return accountingMethod;
  }

  public void setAccountingMethod(@org.jetbrains.annotations.NotNull AccountingMethod accountingMethod) {
    updating();
    this.accountingMethod = accountingMethod;
    update();
  }

  public SavedImageInfo getBackground() {
    return background;
  }

  public void setBackground(SavedImageInfo background) {
    this.background = background;
  }

  @Override
  public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
    // checkParents runs once for each required ancestor type, Corporation first and then
    // JurPerson, and reports into the same ValidationInfo.
    checkParents(info, Corporation.class);
    checkParents(info, JurPerson.class);
  }

  @Nullable
  public Date getPeriodCloseDate() {
    return periodCloseDate;
  }

  /**
   * byValue carries the incoming state; this object is the current one, and the helpers copy
   * accepted values from the incoming state onto it.
   */
  @Override
  public void onBeforeUpdated(ByValue<? extends CorporatedEntity> byValue) {

    if (!(byValue.value() instanceof DepartmentEntity)) {
      // A value of another CorporatedEntity type is rejected before any field is touched.
      throw Exceptions.illegalArgument("byValue should represent DepartmentEntity");
    }

    DepartmentEntity newEntity = (DepartmentEntity) byValue.value();

    // Steps run in order: period close date, then accounting method, then day times. If the
    // day-time check throws, the first two steps have already been applied to this entity.
    updatePeriodCloseDate(newEntity);
    updateAccountingMethod(newEntity);
    validateAndSetOperationalDayTimes(newEntity);

    // The superclass hook runs only after all three department-specific steps have succeeded.
    super.onBeforeUpdated(byValue);

  }

  private void updateAccountingMethod(DepartmentEntity newEntity){
    // The != test compares the two methods by identity. When they match, nothing is called;
    // otherwise StoreService.setAccountingMethod receives this entity and the new method.
    if (newEntity.getAccountingMethod() != getAccountingMethod()) {
      StoreService.setAccountingMethod(this, newEntity.getAccountingMethod());
    }
  }

  /**
   * Обновляет дату закрытия периода
   * @param newEntity сущность, представляющая новое состояние данного элемента
   */
  private void updatePeriodCloseDate(DepartmentEntity newEntity){
    // Both dates are cut to the start of their day in the default time zone before they are
    // compared. For example, a new value at 15:30 and an old value at 09:00 on the same day both
    // become midnight, so they compare equal and no validation runs.
    Date newPeriodCloseDate = newEntity.getPeriodCloseDate();
    newPeriodCloseDate = newPeriodCloseDate == null ?
        null :
        new DateTime(newPeriodCloseDate.getTime()).withTimeAtStartOfDay().toDate();

    final Date oldPeriodCloseDate = this.periodCloseDate == null ?
        null :
        new DateTime(this.periodCloseDate.getTime()).withTimeAtStartOfDay().toDate();

    if (!DateUtils.areEqual(oldPeriodCloseDate, newPeriodCloseDate)) {
      // The truncated value is what gets validated and stored, so a close date set through this
      // path always sits at midnight.
      validateAndSetPeriodCloseDate(newPeriodCloseDate);
    }
  }

  public void setPeriodCloseDate(Date periodCloseDate) {
    updating();
    this.periodCloseDate = DateUtils.copyDate(periodCloseDate);
    update();
  }

  public void validateAndSetPeriodCloseDate(Date periodCloseDate) {
    // The check comes first; if it throws, setPeriodCloseDate is never reached and the old date
    // stays in place.
    validatePeriodCloseDate(periodCloseDate);
    setPeriodCloseDate(periodCloseDate);
  }

  /**
   * A null close date means no date is in a closed period.
   */
  public boolean isDateInClosedPeriod(@org.jetbrains.annotations.NotNull Date date) {
    if (this.periodCloseDate == null) {
      return false;
    }
    // The before() test is strict. With the close date at midnight of day D, any instant on D is
    // open and any instant on the previous day is closed.
    return date.before(this.periodCloseDate);
  }

  /**
   *  Проверяет корректность даты закрытия периода
   *  @param periodCloseDate проверяемая дата
   */
  private void validatePeriodCloseDate(Date periodCloseDate) {
    // A new checker is built on this entity for each call, so it checks against the department's
    // current state.
    DepartmentEntityClosedPeriodChecker closedPeriodChecker = new DepartmentEntityClosedPeriodChecker(this);
    closedPeriodChecker.assertValidPeriodCloseDate(periodCloseDate);
  }

  /**
   * Валидация и установка настроек времени операционного дня, бизнес-дня, времени закрытия смены (операционного дня)
   * @param newEntity новая сушность для данного подразделения
   */
  private void validateAndSetOperationalDayTimes(DepartmentEntity newEntity) {

    // Both times are read from the incoming entity, not from the current settings.
    final DayTime sessionStartTime = newEntity.getBusinessDateSettings().getDayStartTime();
    final LocalTime sessionEndTime = newEntity.getOperationalDaySettings().getDayCloseTime();

    if (sessionEndTime == null) {
      throw DisplayableException.error(RestoServerErrors.CafeSetup_error_operday_end_time_missed);
    }

    // The end must be strictly after the start's time of day, which trimDays() turns into a
    // LocalTime. With a 06:00 start, an end of 05:00 or 06:00 is rejected and 23:00 is accepted.
    if (!sessionEndTime.isAfter(sessionStartTime.trimDays().toLocalTime())) {
      throw DisplayableException.error(RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time);
    }

    // The settings are replaced only after both checks pass, so a rejected edit leaves the current
    // settings unchanged.
    setBusinessDateSettings(newEntity.getBusinessDateSettings());
    setOperationalDaySettings(newEntity.getOperationalDaySettings());

  }

  @Nullable
  public Date getPeriodClosingDate() {
    return periodClosingDate;
  }

  public void setPeriodClosingDate(@Nullable Date periodClosingDate) {
    // Assigned without the updating()/update() pair, and the same holds for
    // setUsePeriodClosingDate.
    this.periodClosingDate = DateUtils.copyDate(periodClosingDate);
  }

  public boolean getUsePeriodClosingDate() {
    return usePeriodClosingDate;
  }

  public void setUsePeriodClosingDate(boolean usePeriodClosingDate) {
    this.usePeriodClosingDate = usePeriodClosingDate;
  }

  @org.jetbrains.annotations.NotNull
  public BusinessDateSettings getBusinessDateSettings() {
    return businessDateSettings;
  }

  public void setBusinessDateSettings(@org.jetbrains.annotations.NotNull BusinessDateSettings businessDateSettings) {
    updating();
    this.businessDateSettings = businessDateSettings;
    update();
  }

  @org.jetbrains.annotations.NotNull
  public OperationalDaySettings getOperationalDaySettings() {
    return operationalDaySettings;
  }

  public void setOperationalDaySettings(@org.jetbrains.annotations.NotNull OperationalDaySettings operationalDaySettings) {
    updating();
    this.operationalDaySettings = operationalDaySettings;
    update();
  }

  @Nullable
  public Integer getPeriodLength() {
    return periodLength;
  }

  /**
   * Dates after the terminal session's operating date always pass. For other dates, the whole
   * calendar days back to that operating date are compared with periodLength, and a null
   * periodLength allows any date.
   */
  public boolean isInServerPeriod(@org.jetbrains.annotations.NotNull Date date) {
    final Date now = TerminalSessionImpl.getOpDate();
    if (date.after(now)) {
      return true;  // No problem
    }

    // Converting to LocalDate drops the time of day. A date late on the previous day therefore
    // counts as 1 day. With periodLength 3, a date 3 days back passes and one 4 days back fails.
    final int daysBetween = Days.daysBetween(new LocalDate(date), new LocalDate(now)).getDays();

    return periodLength == null || daysBetween <= periodLength;
  }

  public void setPeriodLength(@Nullable Integer periodLength) {
    updating();
    this.periodLength = periodLength;
    update();
  }

  @Nullable
  public String getVersion() {
    return version;
  }

  public void setVersion(@Nullable String version) {
    // Objects.equals handles null on either side. When the value is unchanged, no
    // updating()/update() pair runs, so setting the same version again is not recorded as a
    // change.
    if (!Objects.equals(this.version, version)) {
      updating();
      this.version = version;
      update();
    }
  }

  public boolean isCallCenter() {
    return isCallCenter;
  }

  public void setCallCenter(boolean callCenter) {
    updating();
    isCallCenter = callCenter;
    update();
  }

  @Nullable
  public String getCrmId() {
    return crmId;
  }

  public void setCrmId(@Nullable String crmId) {
    this.crmId = crmId;
  }

  public CustomSchedule<Boolean> getScheduleInternal() {
    return scheduleInternal;
  }

  public void setScheduleInternal(final CustomSchedule<Boolean> scheduleInternal) {
    updating();

    this.scheduleInternal = scheduleInternal;
    update();
  }

  @Nullable
  public EgaisConnectionsSettings getEgaisConnectionsSettings() {
    return egaisConnectionsSettings;
  }

  public void setEgaisConnectionsSettings(@Nullable EgaisConnectionsSettings egaisConnectionsSettings) {
    updating();
    this.egaisConnectionsSettings = egaisConnectionsSettings;
    update();
  }

  @Override
  public void onAfterDeleted() {

    // Every user is loaded through the EntityManager obtained from RestoServiceLocator, and each
    // one is checked for references to this department.
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);
    final List<User> users = em.getAllCopy(User.class);

    for(User user: users) {

      Set<DepartmentEntity> visibilityDepartments = user.getAssignedToDepartments();

      // A null set, or one that does not contain this department, leaves that user untouched.
      if(visibilityDepartments != null && visibilityDepartments.contains(this)){
        // A new HashSet is built without this department and passed to the user's setter, instead
        // of removing the department from the set the getter returned.
        Set<DepartmentEntity> changedDepSet = Sets.newHashSet(visibilityDepartments);
        changedDepSet.remove(this);
        user.setAssignedDepartments(changedDepSet);
      }

      Set<DepartmentEntity> responsibilityDepartments = user.getResponsibilityDepartments();

      // The responsibility set is handled on its own, because a user can refer to this department
      // in either set or in both.
      if(responsibilityDepartments != null && responsibilityDepartments.contains(this)){
        Set<DepartmentEntity> changedDepSet = Sets.newHashSet(responsibilityDepartments);
        changedDepSet.remove(this);
        user.setResponsibilityDepartments(changedDepSet);
      }
    }
  }

  /**
   * Walks up the parents until one whose exact class is JurPerson. Because getClass().equals is
   * used, a subclass of JurPerson does not stop the walk. The walk needs such an ancestor:
   * reaching a null parent throws a NullPointerException.
   */
  public JurPerson getJurPerson() {
    CorporatedEntity parent = getParent();
    while (!parent.getClass().equals(JurPerson.class)) {
      parent = parent.getParent();
    }
    return (JurPerson) parent;
  }

  public boolean mayUseAssemblyCharts() {
    // Only instances of Department or Manufacture, including their subclasses through instanceof,
    // may use assembly charts.
    return (this instanceof Department) || (this instanceof Manufacture);
  }

  @org.jetbrains.annotations.NotNull
  public DistributionAlgorithmType getDefaultDistributionAlgorithm() {
    return defaultDistributionAlgorithm;
  }

  public void setDefaultDistributionAlgorithm(@org.jetbrains.annotations.NotNull DistributionAlgorithmType defaultDistributionAlgorithm) {
    // Assigns directly, without the updating()/update() pair.
    this.defaultDistributionAlgorithm = defaultDistributionAlgorithm;
  }

  @Override
  protected String toStringOverride() {
    // Adds the code and the name to the superclass text. For example, code 001 and name Main give
    // "<superclass text> {code: 001, 'Main'}".
    return String.format("%s {code: %s, '%s'}", super.toStringOverride(), departmentId, getName());
  }
}
