/*
 * Holds the cafe-wide settings as one persisted, cached entity: checkout limits, print and kitchen
 * behaviour, barcode prefixes, accounting defaults, delivery and telephony settings. The public
 * constructor seeds a fresh database with these settings. It builds the chart of accounts and
 * takes the default accounts from it, then creates the penalty types, the admin role, the EDI
 * systems, the system and administrator users and the cheque templates. It saves the entity and
 * only then adds service users through createSystemUser, which reuses adminRole. Most setters wrap
 * the assignment in updating() and update(). Validation requires the operational day close time to
 * fall after the business day start time.
 */
package resto.front;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.back.accounting.Account;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.ChartOfAccounts;
import resto.back.employees.PenaltyOrBonusType;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.reports.BusinessDateSettings;
import resto.back.reports.OperationalDaySettings;
import resto.back.reports.export1c.Export1CMapping;
import resto.back.store.DocumentSettings;
import resto.back.store.ProductItemCategory;
import resto.back.store.ReportOfQualitySettings;
import resto.back.store.TaxCategory;
import resto.back.store.TimePeakInterval;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.config.TerminalsSettings;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.loaders.PersistedEntityLoader;
import resto.db.maintenance.BackupSettings;
import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.front.delivery.DeliverySettings;
import resto.front.orderman.OrdermanSettings;
import resto.front.print.cheque.ChequePrintSettings;
import resto.front.sessionSettings.CafeSessionOperationalDayAdjustmentSetup;
import resto.front.sessionSettings.CafeSessionSettings;
import resto.front.setup.ReservesSettings;
import resto.front.vat.OverrideTaxCategory;
import resto.licensing.IikoBizRegistrationInfo;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.licensing.hardware.HardwareIdHelper;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.pbx.PbxSettings;
import resto.pbx.TapiSettings;
import resto.replication.ServerInstance;
import resto.security.passwords.DefaultPasswords;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.DateUtils;
import resto.utils.DayTime;
import resto.utils.HashUtils;
import resto.utils.log4j.RestoLogger;
import resto.validate.SimpleValidationInfo;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * Loaded and cached as a root entity through PersistedEntityLoader; getCafe returns the single
 * instance from the EntityManager.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields( { "mapEntity2Camera", "terminalPasswordHash", "menu",
		"dummyCashRegister", "sessionClosePenaltyType", "allowAnonymous",
		"pointOfSaleId", "sessionCloseBonusType", "cashShortagePenaltyType",
		"ndsDistinguished", "quickLabels", "ordermanSettings" })
public class CafeSetup extends PersistedEntity implements Validatable,
		WithSavedImage {
	// Used only by createSystemUser, to warn when a requested service user already exists by id or
	// by login name.
	private static final RestoLogger LOG = RestoLogger.getLogger();

	// Created in the public constructor with the main chart id; the prepay-return and default
	// invoice accounts are read from it at the same time. Both getAccounts and getChartOfAccounts
	// return this same reference.
	private ChartOfAccounts chartOfAccounts;

	// Declared non-null for both validation and static analysis and initialized here, so its
	// getter never returns null for a newly built instance.
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private CleanEventsSettings cleanEventsSettings = new CleanEventsSettings();

	// Only the public constructor assigns this, so the no-arg path can leave it null;
	// getTerminalsSettings creates an empty instance on first access in that case.
	@Updatable
	private TerminalsSettings terminalsSettings;

	// Marked DefaultNull for stored data; the public constructor fills it with a penalty type
	// whose id comes from Guid.named, so the id depends only on the name.
	@DefaultNull
	private PenaltyOrBonusType inventoryShortagePenaltyType;

	// Built in the constructor in the same way as the inventory shortage type, but with no setter
	// and no Updatable marker.
	private PenaltyOrBonusType deletionOfPrintedItemsPenaltyType;

	// Final, so every constructor must assign it exactly once: the public one builds it from the
	// bill header, bill footer and report header templates, and the no-arg one assigns null.
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final ChequePrintSettings chequePrintSettings;

	// The business day starts at 06:00 by default; validateOperationalDayTimes compares this start
	// time with the operational day close time.
	@Updatable
	private BusinessDateSettings businessDateSettings = new BusinessDateSettings(
			new DayTime(6, 0));

	// The operational day closes at 23:00 by default, which is later than the 06:00 business day
	// start and therefore passes validation.
	@Updatable
	private OperationalDaySettings operationalDaySettings = new OperationalDaySettings(
			new DayTime(23, 0), true);

	// Created with createDefault and saved in the constructor before this entity's own save, so
	// the reference points to an already stored mapping.
	private Export1CMapping export1CMapping;

	// The default administrator user, created in the constructor with local id 1 and the admin
	// role as both an extra role and its main role.
	private User administrator;
	// Must be set before any createSystemUser call, because every service user created there
	// receives this role as both an extra role and its main role.
	private Role adminRole;

	// ! если этот документ будет удалён, нужно будет предусмотреть аналог этой
	// даты для CashRegister
	private Date periodStartDate = DateUtils.MIN_DATE;

	// Boxed Integer with a default of 60, so stored data may hold null, and getPeriodLengthDays
	// returns null unchanged in that case.
	@Updatable
	private Integer periodLengthDays = 60;

	// Defaults to 60, 60 and 19:00; the meaning of each argument is defined by ReservesSettings.
	@Updatable
	@NotNull
	private ReservesSettings reservesSettings = new ReservesSettings(60, 60,
			new DayTime(19, 0));

	// The only image that getImageIds reports for this entity.
	@Updatable
	private SavedImageInfo restoImage;

	// Defaults to 3; its setter assigns the value directly, without an updating/update pair.
	@Updatable
	private int minimalPinLength = 3;

	// OldName maps the former stored field name documentsSettings onto this field.
	@Updatable
	@NotNull
	@OldName("documentsSettings")
	private ReportOfQualitySettings reportOfQualitySettings = new ReportOfQualitySettings(
			1, "1", "", "");

	// Action after the precheck is printed; defaults to going back to the previous page, as do the
	// print and payment actions below.
	@Updatable
	private ActionAfterPrintType afterPrecheckTack = ActionAfterPrintType.PREVIOUSPAGE;

	@Updatable
	private ActionAfterPrintType afterPrintTack = ActionAfterPrintType.PREVIOUSPAGE;

	@Updatable
	private ActionAfterPaymentType afterPaymentTack = ActionAfterPaymentType.PREVIOUS_PAGE;

	// The default barcode prefixes are 20 for weight goods, 21 for piece goods and 29 for service
	// cheques, each with its own getter and setter.
	@Updatable
	private int prefixBarcodeWeightGoods = 20;

	@Updatable
	private int prefixBarcodePieceGoods = 21;

	@Updatable
	private int prefixBarcodeServiceCheques = 29;

	@Updatable
	@NotNull
	private DocumentSettings docSettings = new DocumentSettings();

	// Предупреждать о выдаче в минус.
	@Updatable
	@DefaultBool(true)
	private boolean warnOnNegativeBalances = true;

	@Updatable
	@DefaultBool(false)
	private boolean stopListIsStrict = false;

	@Updatable
	@DefaultBool(true)
	private boolean preventOrderEditAfterBill = true;

	@Updatable
	@DefaultBool(false)
	private boolean doNotAuthorizeBillCancellation = false;

	@Updatable
	@DefaultBool(false)
	private boolean useForeignNameForMenuAndBills = false;

	// Null by default, unlike minimalChequeSum, which defaults to zero; callers must handle a null
	// maximum.
	@Updatable
	@DefaultNull
	private BigDecimal maximalChequeSum;

	@Updatable
	@DefaultNumber(0)
	private BigDecimal minimalChequeSum = BigDecimal.ZERO;

	// Null by default; the setter accepts null.
	@Updatable
	@DefaultNull
	private BigDecimal encashmentWarningSum;

	// Final with initializer 5, so no setter can change it; the DefaultNumber value matches the
	// initializer.
	@Updatable
	@DefaultNumber(5)
	private final int maxInitialRealGuestCount = 5;

	@Updatable
	private BlockPageType blockPageType;

	@Updatable
	private BackupSettings backupSettings = new BackupSettings();

	@Updatable
	@DefaultBool(false)
	private boolean compatibilityWithRKeeper = false;

	@Updatable
	@DefaultBool(true)
	private boolean compatibilityWith1C = true;

	// Nullable both as a field and through its getter and setter.
	@Updatable
	@Nullable
	private TaxCategory prepayTaxCategory;

	@Updatable
	private ProductItemCategory prepayItemCategory;

	@Updatable
	private ProductItemCategory paymentItemCategory;

	@Updatable
	@DefaultBool(false)
	private boolean closeWindowAfterPrepay = false;

	@Updatable
	@DefaultBool(false)
	private boolean resetOrdersCounterAfterCafeSessionClose = false;

	@Updatable
	@DefaultBool(false)
	private boolean throughInputEnabled = false;

	@Updatable
	@DefaultBool(true)
	private boolean serveDishesAsFastAsPossible = true;

	@Updatable
	private CourseDishesCookingMode courseDishesCookingMode = CourseDishesCookingMode.START_COOKING_AFTER_DELAY;

	@Updatable
	@DefaultBool(true)
	private boolean autoServeCompletedDishes = true;

	@Updatable
	@DefaultBool(false)
	private boolean groupKitchenProdutsByCookingPlace = false;

	@Updatable
	@DefaultBool(false)
	private boolean showFullKitchenProductComment = false;

	@Updatable
	@DefaultBool(false)
	private boolean orderKitchenModifiersByFastCode = false;

	// Default delays for courses 2, 3 and 4 are 20, 40 and 60 minutes, so each later course is 20
	// minutes after the one before it.
	@Updatable
	@DefaultNumber(20)
	private int course2PrintToCookingDelayMinutes = 20;

	@Updatable
	@DefaultNumber(40)
	private int course3PrintToCookingDelayMinutes = 40;

	@Updatable
	@DefaultNumber(60)
	private int course4PrintToCookingDelayMinutes = 60;

	@Updatable
	@DefaultNumber(20)
	private int highCourseDelayIntervalMinutes = 20;

	// Measured in seconds, unlike the course delays above, which are in minutes; the default is 90
	// seconds.
	@Updatable
	@DefaultNumber(90)
	private int dishesOverdueIntervalSeconds = 90;

	@Updatable
	@DefaultBool(true)
	private boolean notifyWaitersOnCookingComplete = true;

	@Updatable
	@DefaultBool(false)
	private boolean packedStatusOnCookingEnabled = false;

	// Declared non-null and initialized; getPbxSettings returns it directly with no lazy creation.
	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private PbxSettings pbxSettings = new PbxSettings();

	@Updatable
	@NotNull
	@org.jetbrains.annotations.NotNull
	private TapiSettings tapiSettings = new TapiSettings();

	@Updatable
	private DishesSelectionMode dishesSelectionMode = DishesSelectionMode.SHORT_CLICK_WITH_POPUP;

	@Updatable
	@DefaultBool(true)
	private boolean allowChangeStatusSpecificDishByClickingName = true;

	// Initialized here and marked non-null; no getter or setter for it appears in this class.
	@Updatable
	@NotNull
	private OrdermanSettings ordermanSettings = new OrdermanSettings();

	@Updatable
	@NotNull
	private WaiterDebtSettings waiterDebtSettings = new WaiterDebtSettings();

	@Updatable
	@DefaultBool(true)
	private boolean includeNdsInDishPrice = true;

	@Updatable
	@DefaultBool(false)
	private boolean incomingInvoiceIsInvoiceRequired = false;

	private User systemUser;

	// A free-form map from string keys to values; setSettings replaces the whole map reference
	// rather than merging entries into it.
	@NotNull
	@Updatable
	private Map<String, Object> settings = new HashMap<String, Object>();

	// Marked DefaultNull for stored data but initialized for new instances; getCafeSessionSetup
	// may therefore return null for loaded rows.
	@DefaultNull
	@Updatable
	@OldName("closeCafeSessionSetup")
	private CafeSessionSettings cafeSessionSetup = new CafeSessionSettings();

	@Updatable
	private CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup = CafeSessionOperationalDayAdjustmentSetup.BY_CLOSE_TIME;

	// True by default; the public constructor switches it to false when forTests is set.
	@Updatable
	@DefaultBool(true)
	private boolean allowProcessSalesDocumentsThatBringsToNegativeBalances = true;

	/**
	 * Требовать подтверждения действия по сохранению предоплаты.
	 */
	@Updatable
	@DefaultBool(true)
	private boolean requirePrepayConfirmation = true;

	// The constructor saves this default instance before the entity itself is saved.
	@Updatable
	@DefaultNull
	private DeliverySettings deliverySettings = new DeliverySettings();

	// TODO: use this string only if DELIVERY module is presented
	@Updatable
	@DefaultString("")
	private String loginScreenCustomerDisplayText = "";

	@Updatable
	@DefaultBool(false)
	private boolean shouldPrintServiceChequeOnOrderStorno = false;

	@Updatable
	@DefaultBool(false)
	private boolean shouldPrintServiceChequeOnPayInPayOut = false;

	// Stored as a string and defaults to "7".
	@Updatable
	@DefaultString("7")
	private String countryPhoneCode = "7";

	public String getCountryPhoneCode() {
		return countryPhoneCode;
	}

	// Non-null list that starts empty; elements are added elsewhere.
	@Updatable
	@NotNull
	private List<TimePeakInterval> timePeakIntervals = new ArrayList<TimePeakInterval>();

	// Defaults to 15 * 60 = 900 seconds, which is 15 minutes.
	@Updatable
	@DefaultNumber(15 * 60)
	private int beforeTimePeakModeChangeIntervalSeconds = 15 * 60;

    // Both print delays default to 0 seconds.
    @Updatable
    @DefaultNumber(0)
    private int autoServicePrintDelaySeconds = 0;

    @Updatable
    @DefaultNumber(0)
    private int kitchenPrintDelaySeconds = 0;

    // The set reference is final, but its contents can still change.
    @Updatable
    @NotNull
    private final Set<OverrideTaxCategory> overrideTaxes = new HashSet<OverrideTaxCategory>();

	@Updatable
	private OrderTypeFillRequirements orderTypeFillRequirements = OrderTypeFillRequirements.NOT_REQUIRED;

	@Updatable
	private InputRequisitesType inputRequisitesType = InputRequisitesType.NOT_REQUIRED;

	/**
	 * Использовать ли ячейки для платежных средств на экране "Остатки в
	 * кассах"?
	 */
	@Updatable
	@DefaultBool(false)
	private boolean useCashDrawersMapping = false;

	@Updatable
	@DefaultBool(true)
	private boolean neverConfirmPermission = true;

	@Updatable
	@DefaultNull
	private CashFlowCategory defaultCashFlowCategory;

	@Updatable
	@DefaultNull
	@Nullable
	private CashFlowCategory prepayCashFlowCategory;

	// The public constructor sets this from the chart's cash assets account.
	@Updatable
	@NotNull
	private Account prepayReturnAccount;

	// The public constructor sets this from the chart's revenues account.
	@Updatable
	@NotNull
	private Account defaultInvoiceRevenueAccount;

	// The public constructor sets this from the chart's cost of goods sold account.
	@Updatable
	@NotNull
	private Account defaultInvoiceAccountTo;

	@Updatable
	@DefaultBool(true)
	private boolean prepayReturnInAnotherCafeSession = true;

	@Updatable
	@DefaultBool(false)
	private boolean displayWaiterRevenueByDishes = false;

	// Unlike the neighbouring flags, it has no Updatable marker.
	@DefaultBool(true)
	private boolean employeeSalaryDepartmentsEnabled = true;

	@Updatable
	private FractionalProductAmountMode fractionalProductAmountMode = FractionalProductAmountMode.ALLOWED;

	@Updatable
	@DefaultBool(false)
	private boolean closePersonalSessionWithOrdersForbidden = false;

	@Updatable
	@DefaultBool(false)
	private boolean shouldPrintServiceChequeOnOrderChangeTableOrItems = false;

	@Updatable
	@DefaultBool(false)
	private boolean editOrderIfFullPrepay = false;

	@Updatable
	@DefaultBool(false)
	private boolean hideZeroMutexModifiers = false;

    /**
     * Отображать ли у модификаторов порядковый номер в списке всех вариантов (например 'Сыр (1 из 3)'),
     * или отображать порядковый номер только если у исходного модификатора есть вложенные модификаторы
     * (например 'Моцарелла (1 из 3)')?
     */
    @Updatable
    @DefaultBool(false)
    private boolean displayRelativeNumberOfModifiers = false;

    @Updatable
    @DefaultBool(false)
    private boolean printVatInvoice = false;

	/**
	 * Конструктор для Sharp.
	 */
	@ConstructorWithoutArgs(publicInSharp = true)
	protected CafeSetup() {
		// The no-arg constructor must still assign the final chequePrintSettings, and it assigns
		// null; the other fields keep their initializers.
		chequePrintSettings = null;
	}

	/**
	 * Конструктор для стандартных заготовок базы данных.
	 */
	public CafeSetup(Guid id, boolean forTests) {
		// Field initializers, including those declared near the end of the class such as
		// minOpenPriceLimit, run before the rest of this body.
		super(id);

		// По-умолчанию существует единственный план счетов.
		this.chartOfAccounts = new ChartOfAccounts(ChartOfAccounts.ID_MAIN_CHART);

		// Запоминаем счета по-умолчанию для предоплат/возвратов.
		this.prepayReturnAccount = this.chartOfAccounts.getCashAssets();
		// Both invoice defaults must be taken from the chart after it is created, which is why the
		// chart is built first.
		this.defaultInvoiceRevenueAccount = this.chartOfAccounts.getRevenuesAccount();
		this.defaultInvoiceAccountTo = this.chartOfAccounts.getCostOfGoodsSold();

		// Ensures a freshly seeded database has terminal settings without relying on lazy creation
		// in the getter.
		terminalsSettings = new TerminalsSettings();

		// The mapping is saved immediately, before this entity is saved.
		export1CMapping = Export1CMapping.createDefault();
		export1CMapping.save();

		// Test databases forbid sales documents that would drive balances negative; production
		// seeds keep the default of true.
		if (forTests) {
			allowProcessSalesDocumentsThatBringsToNegativeBalances = false;
		}

		// Guid.named gives a fixed id derived from the name, so the two penalty types get the same
		// ids in every database seeded this way.
		deletionOfPrintedItemsPenaltyType = new PenaltyOrBonusType(Guid.named("deletionOfPrintedItemsPenaltyType"),
				RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems, true,
				RestoDbSetupResources.DBSetup_penalty_deletionOfPrintedItems_short, BigDecimal.ZERO, null, true);

		inventoryShortagePenaltyType = new PenaltyOrBonusType(Guid.named("inventoryShortagePenaltyType"),
				RestoDbSetupResources.DBSetup_penalty_inventoryShortage, true,
				RestoDbSetupResources.DBSetup_penalty_inventoryShortage_short, BigDecimal.ZERO, null, true);

		// The schedule type depends on forTests and on the license, as resolved by
		// getRoleScheduleType.
		final Role role = new Role(PredefinedGuids.ROLE_ADMIN.getId(), RestoDbSetupResources.DBSetup_role_admin,
				PredefinedGuids.ROLE_ADMIN.getSystemName(), getRoleScheduleType(forTests));
		role.setAdministrator(true);
		role.save();
		// Assigned before any user is created, because the administrator and every
		// createSystemUser call add this role.
		adminRole = role;

		// Creates and saves the four predefined EDI systems before any users are created.
		createEdiSystems();

		// Системный пользователь.
		systemUser = new User(PredefinedGuids.USER_SYSTEM.getId(), "System", null, null, null, false, false,
				false, true);
		// The system user takes local id 0 and the administrator takes 1; later service users get
		// the next free id through createSystemUser.
		systemUser.setLocalId(0);

		// По-умолчанию существует администратор.
		administrator = new User(PredefinedGuids.USER_ADMIN.getId(),
				RestoDbSetupResources.DBSetup_user_admin,
				null, null, null, false, false, true, true);
		administrator.setAdministrator(true);
		administrator.setLoginName(PredefinedGuids.USER_ADMIN.getSystemName());
		// The administrator's password hash comes from the predefined default password's hash.
		administrator.setPasswordHash(DefaultPasswords.ADMIN.getSha1Hash());
		administrator.setLocalId(1);
		administrator.addRole(adminRole);
		administrator.setMainRole(adminRole);

		// --- Шаблоны данных для печати ---

		final String lineSeparator = System.getProperty("line.separator", "\r\n");
		// The bill header is a framed block; the ${...} placeholders stay literal in the stored
		// template.
		StringBuilder bld = new StringBuilder();
		bld.append("******************************************").append(lineSeparator);
		bld.append("${CompanyName} ----- ${LegalName}         ").append(lineSeparator);
		bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_tax_id))
				.append(" ${TaxId}                              ").append(lineSeparator);
		bld.append("******************************************").append(lineSeparator);
		final String billHeader = bld.toString();

		// The footer is a single localized line followed by a line separator.
		bld = new StringBuilder();
		bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_bill_footer)).append(lineSeparator);
		final String billFooter = bld.toString();

		// The report header uses dashed frames and repeats the legal name and tax id placeholders
		// without the company name.
		bld = new StringBuilder();
		bld.append("------------------------------------------").append(lineSeparator);
		bld.append("${LegalName}                              ").append(lineSeparator);
		bld.append(LocalizationUtil.getMessage(RestoDbSetupResources.DBSetup_tax_id))
				.append(" ${TaxId}                              ").append(lineSeparator);
		bld.append("------------------------------------------").append(lineSeparator);
		final String reportHeader = bld.toString();

		// Assigns the final field from the three templates; this is its only assignment in this
		// constructor.
		this.chequePrintSettings = new ChequePrintSettings(billHeader, billFooter, reportHeader);

		// Only newly seeded databases get an open price ceiling of 1,000,000; otherwise the field
		// stays null.
		this.maxOpenPriceLimit = new BigDecimal(1000000);

		// Saved before this entity, since this entity references it.
		deliverySettings.save();

		// The entity must be saved before the service users below are created, because each one
		// goes through createSystemUser, which checks existing users and computes the next local
		// id.
		save();

		// Each of the following calls returns early with a logged warning if its user already
		// exists by id or by login name, so the sequence does not fail partway.
		createSystemIntegrationUser();

		createSystemRemoteUser();

		createDeliveryUser();

		createTransportUser();

		createApiImportUser();

		createIikoUser();

		createIikoMiniUser();

		createPluginUserDefault();
	}

	// Each system gets a fixed predefined GUID and a localized default name, and is saved at once.
	private void createEdiSystems() {
		EdiSystem ediSystem = new EdiSystem(PredefinedGuids.EDI_SYSTEM_INTERNAL_GUID.getId(),
				EdiSystemType.INTERNAL_EDI_SYSTEM, RestoDbSetupResources.DbSetup_EdiSystemNameInternalDefault);
		ediSystem.save();

		ediSystem = new EdiSystem(PredefinedGuids.EDI_SYSTEM_KONTUR_GUID.getId(), EdiSystemType.KONTUR_EDI_SYSTEM,
				RestoDbSetupResources.DbSetup_EdiSystemNameKonturDefault);
		ediSystem.save();

		ediSystem = new EdiSystem(PredefinedGuids.EDI_SYSTEM_EXTERNAL_API_GUID.getId(),
				EdiSystemType.EXTERNAL_EDI_SYSTEM, RestoDbSetupResources.DbSetup_EdiSystemNameExternalApiDefault);
		ediSystem.save();

		ediSystem = new EdiSystem(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId(),
				EdiSystemType.UNSPECIFIED_EDI_SYSTEM, RestoDbSetupResources.DbSetup_EdiSystemNameUnspecifiedApiDefault);
		ediSystem.save();
	}

	// The password is derived from the machine's MAC addresses, so the same hardware yields the
	// same password.
	public void createSystemIntegrationUser() {
		createSystemUser(PredefinedGuids.USER_SYSTEM_INTEGRATION.getId(),
				PredefinedGuids.USER_SYSTEM_INTEGRATION.getSystemName(),
				RestoDbSetupResources.DBSetup_user_intergation, generatePasswordByMacAddresses());
	}

	// No password is passed, so no password hash is set for this user.
	private void createSystemRemoteUser() {
		createSystemUser(PredefinedGuids.USER_SYSTEM_REMOTE.getId(),
				PredefinedGuids.USER_SYSTEM_REMOTE.getSystemName(), RestoDbSetupResources.DBSetup_user_remote, null);
	}

	// createSystemUser returns null when the user already exists, so the plugin flag and PIN are
	// applied only to a freshly created user, inside a second updating/update pair.
	public void createDeliveryUser() {
		User user = createSystemUser(PredefinedGuids.USER_DELIVERY.getId(),
				PredefinedGuids.USER_DELIVERY.getSystemName(), RestoDbSetupResources.DBSetup_user_delivery,
				DefaultPasswords.DELIVERY.getRaw());
		if (user != null) {
			user.updating();
			user.setPluginUser(true);
			user.setPin("12344321");
			user.update();
		}
	}

	// Follows the same pattern as the delivery user: the plugin flag and PIN are set only when
	// creation succeeded.
	private void createTransportUser() {
		User user = createSystemUser(PredefinedGuids.USER_TRANSPORT.getId(),
				PredefinedGuids.USER_TRANSPORT.getSystemName(), RestoDbSetupResources.DBSetup_user_transport,
				DefaultPasswords.TRANSPORT.getRaw());
		if (user != null) {
			user.updating();
			user.setPluginUser(true);
			user.setPin("43821");
			user.update();
		}
	}

	public void createApiImportUser() {
		createSystemUser(PredefinedGuids.USER_API_IMPORT.getId(),
				PredefinedGuids.USER_API_IMPORT.getSystemName(), RestoDbSetupResources.DBSetup_api_user,
				DefaultPasswords.API_IMPORT.getRaw());
	}

	// Returns the new user, or null if a user with that id or login name already exists.
	@Nullable
	public User createIikoUser() {
		return createSystemUser(PredefinedGuids.USER_IIKO.getId(), PredefinedGuids.USER_IIKO.getSystemName(),
				RestoDbSetupResources.DBSetup_iiko_user, null);
	}

	public void createIikoBizUser(IikoBizRegistrationInfo registrationInfo) {
		// The id comes from Guid.named on the email, so a second registration with the same email
		// finds the existing id and creates nothing.
		final User user = createSystemUser(Guid.named(registrationInfo.getUserEmail()), registrationInfo.getUserEmail(),
				RestoDbSetupResources.DBSetup_user_iikoBiz, registrationInfo.getPassword());
		// Unlike the other service users, this one is marked non-system and receives the display
		// name, email and phone from the registration data.
		if (user != null) {
			user.updating();
			user.setSystem(false);
			user.setNameLocal(registrationInfo.getUserName());
			user.setEmail(registrationInfo.getUserEmail());
			user.setPhone(registrationInfo.getPhone());
			user.update();
		}
	}

	private void createIikoMiniUser() {
		createSystemUser(PredefinedGuids.USER_IIKOMINI.getId(), PredefinedGuids.USER_IIKOMINI.getSystemName(),
				RestoDbSetupResources.DBSetup_user_iikomini, null);
	}

	// Creates the default plugin user without a password, then marks it as a plugin user only if
	// it was newly created.
	private void createPluginUserDefault() {
		User user = createSystemUser(PredefinedGuids.USER_PLUGIN_DEFAULT.getId(),
				PredefinedGuids.USER_PLUGIN_DEFAULT.getSystemName(), RestoDbSetupResources.DBSetup_user_plugin_default,
				null);
		if (user != null) {
			user.updating();
			user.setPluginUser(true);
			user.update();
		}
	}

	/**
	 * Создаёт нового системного пользователя c правами администратора, если его
	 * не существует.
	 * 
	 * @return Созданный пользователь или null.
	 */
	@Nullable
	private User createSystemUser(Guid guid, String loginName, LocalizedMessages userNameResId,
			@Nullable String password) {
		// Уже существует?
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		// The first check looks up the user by id.
		User user = em.get(User.class, guid);

		// An existing id means no change at all: the method warns and returns null.
		if (user != null) {
			LOG.warn.format("User with id %s already exists. Cannot create user '%s'.", guid, loginName);
			return null;
		}

		// проверяем loginName на дубли
		int maxLocalId = -1;
		// A single pass over all users checks for a duplicate login and finds the highest local
		// id.
		final Collection<User> users = em.getAll(User.class);
		for (User u : users) {
			// loginName is the receiver of equals, so it must not be null, while a user with a
			// null login name simply does not match.
			if (loginName.equals(u.getLoginName())) {
				LOG.warn.format("User with loginName %s already exists. Cannot create user.", loginName);
				return null;
			}
			if (maxLocalId < u.getLocalId()) {
				maxLocalId = u.getLocalId();
			}
		}
		// The next local id is the highest one plus 1. For example, with local ids 0 and 1 present
		// the new user gets 2, and with no users the -1 start gives 0.
		maxLocalId++;

		user = new User(guid, userNameResId, null, null, null, false, false, true, true);
		user.updating();
		user.setLoginName(loginName);

		// A null password leaves the user without a password hash; otherwise the raw password is
		// encoded with RestoPasswordEncoder.
		if (password != null) {
			user.setPasswordHash(RestoPasswordEncoder.encodeRaw(password));
		}

		// id присваиваем руками, а сохранение делаем через mergeSaveOrUpdate()
		user.setLocalId(maxLocalId);
		user.setAdministrator(true);
		user.addRole(adminRole);
		user.setMainRole(adminRole);
		// The call is made while the user is in the updating state, after its role and main role
		// are set.
		user.mergeSaveOrUpdate();
		return user;
	}

	@Override
	public Set<Guid> getImageIds() {
		// Builds the image id set from restoImage alone.
		return SavedImageUtil.makeImageIdSet(restoImage);
	}

	// Reads the host's MAC addresses and delegates to the overload that takes the collection.
	private static String generatePasswordByMacAddresses() {
		final List<String> availableMacAddresses = HardwareIdHelper.getAvailableMacAddresses();
		return generatePasswordByMacAddresses(availableMacAddresses);
	}

	private static String generatePasswordByMacAddresses(Collection<String> availableMacAddresses) {
		// Both null and an empty list fall back to the predefined integration password.
		if (availableMacAddresses == null || availableMacAddresses.isEmpty()) {
			return DefaultPasswords.SYSTEM_INTEGRATION.getRaw();
		} else {
			// сделаем строку, всё маки вместе друг за другом, но большими
			// буквами
			List<String> macs = Lists.newArrayList();
			for (String availableMacAddress : availableMacAddresses) {
				// Upper-cases each address with Locale.ROOT, so the result does not depend on the
				// system locale.
				macs.add(availableMacAddress.toUpperCase(Locale.ROOT));
			}
			StringBuilder totalMac = new StringBuilder();

			// надо отсортировать, чтобы пароль не зависел от порядка
			// перечисления интерфейсов
			Collections.sort(macs);
			// The sorted addresses are joined with no separator. For example, "bb" and "aa" become
			// "AA" and "BB" and are joined as "AABB".
			for (String mac : macs) {
				totalMac.append(mac);
			}

			// и вот здесь - хеши над ним
			final String hash = HashUtils.sha1Hash(totalMac.toString());
			// Returns the first 10 characters of the SHA-1 hash, or the whole hash if it is
			// shorter.
			return hash.substring(0, Math.min(hash.length(), 10));
		}

	}

	// The default is BYTIME; tests always use BYSESSION, and in production BYSESSION is chosen
	// only when the full edition module is licensed.
	private RoleScheduleType getRoleScheduleType(boolean forTests) {
		RoleScheduleType roleScheduleType = RoleScheduleType.BYTIME;
		if (forTests) {
			roleScheduleType = RoleScheduleType.BYSESSION;
		} else {
			if (LicenseService.isModulePresent(ModuleId.FULL_EDITION.getValue())) {
				roleScheduleType = RoleScheduleType.BYSESSION;
			}
		}
		return roleScheduleType;
	}

	/**
	 * Возвращает единственный документ с настройками кафе.
	 */
	public static CafeSetup getCafe() {
		// Resolves the EntityManager through the service locator on each call and returns its
		// singleton instance.
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		return em.getSingleton(CafeSetup.class);
	}

	public BusinessDateSettings getBusinessDateSettings() {
		return businessDateSettings;
	}

	public OperationalDaySettings getOperationalDaySettings() {
		return operationalDaySettings;
	}

	/**
	 * Возвращает единственный план счетов.
	 */
	public ChartOfAccounts getAccounts() {
		return chartOfAccounts;
	}

	// Lazily creates the settings when they are null and stores them in the field, without an
	// updating/update pair.
	public TerminalsSettings getTerminalsSettings() {
		if (terminalsSettings == null) {
			terminalsSettings = new TerminalsSettings();
		}
		return terminalsSettings;
	}

	public Export1CMapping getExport1CMapping() {
		return export1CMapping;
	}

	// The same pattern is used by the other setters: updating(), then the assignment, then
	// update().
	public void setExport1CMapping(Export1CMapping export1cMapping) {
		this.updating();
		this.export1CMapping = export1cMapping;
		this.update();
	}

	public PenaltyOrBonusType getDeletionOfPrintedItemsPenaltyType() {
		return deletionOfPrintedItemsPenaltyType;
	}

	@org.jetbrains.annotations.NotNull
	public static String getCompanyName() {
		// Returns an empty string until entities are loaded, so the method can be called early
		// without touching the corporation service.
		final EntityManager em = RestoServiceLocator.get(EntityManager.class);
		if (!em.isEntitiesLoaded()) {
			return "";
		}

		// In a chain, the corporation name is used instead of a department name.
		if (ServerInstance.isChain()) {
			return CorporationService.getCorporation().getName();
		}

		final ServerInstance serverInstanceDoc = em.getSingleton(ServerInstance.class);
		// Falls back to an empty string when the current node has no single department.
		final DepartmentEntity department = serverInstanceDoc.getCurrentNode().getSingleDepartmentOrNull();

		return department != null ? department.getName() : "";
	}

	public User getAdministrator() {
		return administrator;
	}

	public void validateUserInput() {
		// The cheque header and footer are validated first, and any problem there is raised by
		// that call.
		chequePrintSettings.validateHeaderAndFooter();

		// Проверка данных операционного дня.
		final SimpleValidationInfo info = new SimpleValidationInfo();
		// The time errors are collected into a fresh SimpleValidationInfo, and assertNoErrors
		// turns any collected error into a failure.
		validateOperationalDayTimes(info);
		ValidationInfoUtils.assertNoErrors(info);
	}

	private void validateOperationalDayTimes(final ValidationInfo info) {
		final DayTime start = getBusinessDateSettings().getDayStartTime();
		final LocalTime end = getOperationalDaySettings().getDayCloseTime();
		// A null close time records only the missing-time error, because the comparison below is
		// guarded by end != null.
		if (end == null) {
			info.error(LocalizationUtil.getMessage(RestoServerErrors.CafeSetup_error_operday_end_time_missed), null);
		}
		if (end != null) {
			// trimDays drops any day part from the start so that only times of day are compared,
			// and the close time must be strictly later. For example, start 06:00 with close 23:00
			// passes, while close 06:00 or 05:00 fails.
			if (!end.isAfter(start.trimDays().toLocalTime())) {
				info.error(
						LocalizationUtil
								.getMessage(RestoServerErrors.CafeSetup_error_operday_start_time_must_be_less_than_session_docs_time),
						null);
			}
		}
	}

	public User getSystemUser() {
		return systemUser;
	}

	public BigDecimal getEncashmentWarningSum() {
		return encashmentWarningSum;
	}

	public void setEncashmentWarningSum(BigDecimal encashmentWarningSum) {
		updating();
		this.encashmentWarningSum = encashmentWarningSum;
		update();
	}

	public BigDecimal getMaximalChequeSum() {
		return maximalChequeSum;
	}

	public void setMaximalChequeSum(BigDecimal maximalChequeSum) {
		updating();
		this.maximalChequeSum = maximalChequeSum;
		update();
	}

	public BigDecimal getMinimalChequeSum() {
		return minimalChequeSum;
	}

	public void setMinimalChequeSum(BigDecimal minimalChequeSum) {
		updating();
		this.minimalChequeSum = minimalChequeSum;
		update();
	}

	public boolean isStopListIsStrict() {
		return stopListIsStrict;
	}

	public void setStopListIsStrict(boolean stopListIsStrict) {
		updating();
		this.stopListIsStrict = stopListIsStrict;
		update();
	}

	public boolean isPreventOrderEditAfterBill() {
		return preventOrderEditAfterBill;
	}

	public void setPreventOrderEditAfterBill(boolean preventOrderEditAfterBill) {
		updating();
		this.preventOrderEditAfterBill = preventOrderEditAfterBill;
		update();
	}

	public boolean isDoNotAuthorizeBillCancellation() {
		return doNotAuthorizeBillCancellation;
	}

	public void setDoNotAuthorizeBillCancellation(boolean doNotAuthorizeBillCancel) {
		updating();
		this.doNotAuthorizeBillCancellation = doNotAuthorizeBillCancel;
		update();
	}

	public boolean isUseForeignNameForMenuAndBills() {
		return useForeignNameForMenuAndBills;
	}

	public void setUseForeignNameForMenuAndBills(boolean useForeignNameForMenuAndBills) {
		updating();
		this.useForeignNameForMenuAndBills = useForeignNameForMenuAndBills;
		update();
	}

	public void setSystemUser(User systemUser) {
		updating();
		this.systemUser = systemUser;
		update();
	}

	public Role getAdminRole() {
		return adminRole;
	}

	public void setAdminRole(Role adminRole) {
		updating();
		this.adminRole = adminRole;
		update();
	}

	public PenaltyOrBonusType getInventoryShortagePenaltyType() {
		return inventoryShortagePenaltyType;
	}

	public void setInventoryShortagePenaltyType(PenaltyOrBonusType inventoryShortagePenaltyType) {
		updating();
		this.inventoryShortagePenaltyType = inventoryShortagePenaltyType;
		update();
	}

	public SavedImageInfo getRestoImage() {
		return restoImage;
	}

	// Assigns the field directly, with no updating/update pair.
	public void setRestoImage(SavedImageInfo logoImage) {
		this.restoImage = logoImage;
	}

	@org.jetbrains.annotations.NotNull
	public Date getPeriodStartDate() {
		return periodStartDate;
	}

	public void setPeriodStartDate(@org.jetbrains.annotations.NotNull Date periodStartDate) {
		updating();
		this.periodStartDate = DateUtils.copyDate(periodStartDate);
		update();
	}

	public Integer getPeriodLengthDays() {
		return periodLengthDays;
	}

	public void setPeriodLengthDays(Integer periodLengthDays) {
		updating();
		this.periodLengthDays = periodLengthDays;
		update();
	}

	public ReservesSettings getReservesSettings() {
		return reservesSettings;
	}

	// The legal name, address and tax id all return an empty string in the chain edition;
	// otherwise they read the legal entity from the corporated hierarchy.
	public String getLegalName() {
		return EditionManager.INSTANCE.current().isChain() ? ""
				: CorporationService.getRMSCorporatedHierarchy().getJurPerson().getName();
	}

	public String getLegalAddress() {
		return EditionManager.INSTANCE.current().isChain() ? ""
				: CorporationService.getRMSCorporatedHierarchy().getJurPerson().getAddress();
	}

	public String getTaxId() {
		return EditionManager.INSTANCE.current().isChain() ? ""
				: CorporationService.getRMSCorporatedHierarchy().getJurPerson().getInn();
	}

	public Map<String, Object> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, Object> settings) {
		this.settings = settings;
	}

	public int getMinimalPinLength() {
		return minimalPinLength;
	}

	public void setMinimalPinLength(int minimalPinLength) {
		this.minimalPinLength = minimalPinLength;
	}

	public ActionAfterPrintType getAfterPrecheckTack() {
		return afterPrecheckTack;
	}

	public void setAfterPrecheckTack(ActionAfterPrintType afterPrecheckTack) {
		updating();
		this.afterPrecheckTack = afterPrecheckTack;
		update();
	}

	public ActionAfterPaymentType getAfterPaymentTack() {
		return afterPaymentTack;
	}

	public void setAfterPaymentTack(ActionAfterPaymentType afterPaymentTack) {
		updating();
		this.afterPaymentTack = afterPaymentTack;
		update();
	}

	public ActionAfterPrintType getAfterPrintTack() {
		return afterPrintTack;
	}

	public void setAfterPrintTack(ActionAfterPrintType afterPrintTack) {
		updating();
		this.afterPrintTack = afterPrintTack;
		update();
	}

	public int getPrefixBarcodeWeightGoods() {
		return prefixBarcodeWeightGoods;
	}

	public void setPrefixBarcodeWeightGoods(int prefixBarcodeWeightGoods) {
		updating();
		this.prefixBarcodeWeightGoods = prefixBarcodeWeightGoods;
		update();
	}

	public int getPrefixBarcodePieceGoods() {
		return prefixBarcodePieceGoods;
	}

	public void setPrefixBarcodePieceGoods(int prefixBarcodePieceGoods) {
		updating();
		this.prefixBarcodePieceGoods = prefixBarcodePieceGoods;
		update();
	}

	public int getPrefixBarcodeServiceCheques() {
		return prefixBarcodeServiceCheques;
	}

	public void setPrefixBarcodeServiceCheques(int prefixBarcodeServiceCheques) {
		updating();
		this.prefixBarcodeServiceCheques = prefixBarcodeServiceCheques;
		update();
	}

	public ChartOfAccounts getChartOfAccounts() {
		return chartOfAccounts;
	}

	@org.jetbrains.annotations.NotNull
	public CleanEventsSettings getCleanEventsSettings() {
		return cleanEventsSettings;
	}

	public void setCleanEventsSettings(@org.jetbrains.annotations.NotNull CleanEventsSettings cleanEventsSettings) {
		updating();
		this.cleanEventsSettings = cleanEventsSettings;
		update();
	}

	// Static; reads the department id from the corporated hierarchy without using this entity's
	// fields.
	public static String getDepartmentId() {
		return CorporationService.getRMSCorporatedHierarchy().getDepartment().getDepartmentId();
	}

	public ReportOfQualitySettings getReportOfQualitySettings() {
		return this.reportOfQualitySettings;
	}

	public void setReportOfQualitySettings(ReportOfQualitySettings rqSettings) {
		this.reportOfQualitySettings = rqSettings;
	}

	public DocumentSettings getDocSettings() {
		return this.docSettings;
	}

	public void setDocSettings(DocumentSettings documentSettings) {
		this.docSettings = documentSettings;
	}

	public BlockPageType getBlockPageType() {
		return blockPageType;
	}

	public void setBlockPageType(BlockPageType blockPageType) {
		updating();
		this.blockPageType = blockPageType;
		update();
	}

	public BackupSettings getBackupSettings() {
		return backupSettings;
	}

	public void setBackupSettings(BackupSettings backupSettings) {
		updating();
		this.backupSettings = backupSettings;
		update();
	}

	@SuppressWarnings("deprecation")
	public Account getNdsAccount() {
		// Returns null in the chain edition; otherwise returns the department's VAT accumulator
		// account.
		return EditionManager.INSTANCE.current().isChain() ? null
				: CorporationService.getRMSCorporatedHierarchy().getDepartment().getVatAccumulator();
	}

	public boolean isWarnOnNegativeBalances() {
		return warnOnNegativeBalances;
	}

	public boolean isAllowProcessSalesDocumentsThatBringsToNegativeBalances() {
		return allowProcessSalesDocumentsThatBringsToNegativeBalances;
	}

	public void setAllowProcessSalesDocumentsThatBringsToNegativeBalances(boolean flag) {
		updating();
		allowProcessSalesDocumentsThatBringsToNegativeBalances = flag;
		update();
	}

	public CafeSessionSettings getCafeSessionSetup() {
		return cafeSessionSetup;
	}

	public void setCafeSessionSetup(CafeSessionSettings cafeSessionSetup) {
		this.cafeSessionSetup = cafeSessionSetup;
	}

	public CafeSessionOperationalDayAdjustmentSetup getCafeSessionOperationalDayAdjustmentSetup() {
		return cafeSessionOperationalDayAdjustmentSetup;
	}

	public void setCafeSessionOperationalDayAdjustmentSetup(
			CafeSessionOperationalDayAdjustmentSetup cafeSessionOperationalDayAdjustmentSetup) {
		this.cafeSessionOperationalDayAdjustmentSetup = cafeSessionOperationalDayAdjustmentSetup;
	}

	@Override
	public void validate(@org.jetbrains.annotations.NotNull final ValidationInfo info) {
		// Checks only the operational day times; the cheque header and footer checks run only in
		// validateUserInput.
		validateOperationalDayTimes(info);
	}

	public boolean isCompatibilityWithRKeeper() {
		return compatibilityWithRKeeper;
	}

	public void setCompatibilityWithRKeeper(boolean compatibilityWithRKeeper) {
		updating();
		this.compatibilityWithRKeeper = compatibilityWithRKeeper;
		update();
	}

	public boolean isCompatibilityWith1C() {
		return compatibilityWith1C;
	}

	public void setCompatibilityWith1C(boolean compatibilityWith1C) {
		updating();
		this.compatibilityWith1C = compatibilityWith1C;
		update();
	}

	@Nullable
	public TaxCategory getPrepayTaxCategory() {
		return prepayTaxCategory;
	}

	public void setPrepayTaxCategory(@Nullable TaxCategory prepayTaxCategory) {
		updating();
		this.prepayTaxCategory = prepayTaxCategory;
		update();
	}

	public ProductItemCategory getPrepayItemCategory() {
		return prepayItemCategory;
	}

	public void setPrepayItemCategory(ProductItemCategory prepayItemCategory) {
		updating();
		this.prepayItemCategory = prepayItemCategory;
		update();
	}

	public ProductItemCategory getPaymentItemCategory() {
		return paymentItemCategory;
	}

	public void setPaymentItemCategory(ProductItemCategory paymentItemCategory) {
		updating();
		this.paymentItemCategory = paymentItemCategory;
		update();
	}

	public boolean isRequirePrepayConfirmation() {
		return requirePrepayConfirmation;
	}

	public void setRequirePrepayConfirmation(boolean requirePrepayConfirmation) {
		this.requirePrepayConfirmation = requirePrepayConfirmation;
	}

	public boolean isCloseWindowAfterPrepay() {
		return closeWindowAfterPrepay;
	}

	public void setCloseWindowAfterPrepay(boolean closeWindowAfterPrepay) {
		this.closeWindowAfterPrepay = closeWindowAfterPrepay;
	}

	public boolean isPackedStatusOnCookingEnabled() {
		return packedStatusOnCookingEnabled;
	}

	public void setPackedStatusOnCookingEnabled(boolean packedStatusOnCookingEnabled) {
		updating();
		this.packedStatusOnCookingEnabled = packedStatusOnCookingEnabled;
		update();
	}

	public DeliverySettings getDeliverySettings() {
		return deliverySettings;
	}

	public void setDeliverySettings(DeliverySettings deliverySettings) {
		this.deliverySettings = deliverySettings;
	}

	public boolean isShouldPrintServiceChequeOnOrderStorno() {
		return shouldPrintServiceChequeOnOrderStorno;
	}

	public void setShouldPrintServiceChequeOnOrderStorno(boolean shouldPrintServiceChequeOnOrderStorno) {
		this.shouldPrintServiceChequeOnOrderStorno = shouldPrintServiceChequeOnOrderStorno;
	}

	public boolean isShouldPrintServiceChequeOnPayInPayOut() {
		return shouldPrintServiceChequeOnPayInPayOut;
	}

	public void setShouldPrintServiceChequeOnPayInPayOut(boolean shouldPrintServiceChequeOnPayInPayOut) {
		this.shouldPrintServiceChequeOnPayInPayOut = shouldPrintServiceChequeOnPayInPayOut;
	}

	@org.jetbrains.annotations.NotNull
	public ChequePrintSettings getChequePrintSettings() {
		return chequePrintSettings;
	}

	@org.jetbrains.annotations.NotNull
	public PbxSettings getPbxSettings() {
		return pbxSettings;
	}

	@org.jetbrains.annotations.NotNull
	public TapiSettings getTapiSettings() {
		return tapiSettings;
	}

	public boolean isIncomingInvoiceIsInvoiceRequired() {
		return incomingInvoiceIsInvoiceRequired;
	}

	public void setIncomingInvoiceIsInvoiceRequired(boolean incomingInvoiceIsInvoiceRequired) {
		this.incomingInvoiceIsInvoiceRequired = incomingInvoiceIsInvoiceRequired;
	}

	@Nullable
	public CashFlowCategory getPrepayCashFlowCategory() {
		return prepayCashFlowCategory;
	}

	public void setPrepayCashFlowCategory(@Nullable CashFlowCategory prepayCashFlowCategory) {
		this.prepayCashFlowCategory = prepayCashFlowCategory;
	}

	@org.jetbrains.annotations.NotNull
	public Account getDefaultInvoiceRevenueAccount() {
		return defaultInvoiceRevenueAccount;
	}

	public void setDefaultInvoiceRevenueAccount(@org.jetbrains.annotations.NotNull Account defaultInvoiceRevenueAccount) {
		updating();
		this.defaultInvoiceRevenueAccount = defaultInvoiceRevenueAccount;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public Account getDefaultInvoiceAccountTo() {
		return defaultInvoiceAccountTo;
	}

	public void setDefaultInvoiceAccountTo(@org.jetbrains.annotations.NotNull Account defaultInvoiceAccountTo) {
		updating();
		this.defaultInvoiceAccountTo = defaultInvoiceAccountTo;
		update();
	}

	// Null by default; the public constructor sets it to 1,000,000 for newly seeded databases.
	@Updatable
	@DefaultNull
	@Nullable
	private BigDecimal maxOpenPriceLimit;

	// Non-null and zero by default; the setter expects a non-null value.
	@Updatable
	@NotNull
	@DefaultNumber(0)
	@org.jetbrains.annotations.NotNull
	private BigDecimal minOpenPriceLimit = BigDecimal.ZERO;

	@Nullable
	public BigDecimal getMaxOpenPriceLimit() {
		return maxOpenPriceLimit;
	}

	// A null value is accepted and stored as is.
	public void setMaxOpenPriceLimit(@Nullable BigDecimal maxOpenPriceLimit) {
		updating();
		this.maxOpenPriceLimit = maxOpenPriceLimit;
		update();
	}

	@org.jetbrains.annotations.NotNull
	public BigDecimal getMinOpenPriceLimit() {
		return minOpenPriceLimit;
	}

	public void setMinOpenPriceLimit(@org.jetbrains.annotations.NotNull BigDecimal minOpenPriceLimit) {
		updating();
		this.minOpenPriceLimit = minOpenPriceLimit;
		update();
	}

}
