/*
 * Defines the fixed catalogue of accounting transaction kinds. Each kind carries a short
 * persistent id, a debit and a credit participant type, and a set of behaviour flags (replicated,
 * editable, auto-doc, auto-no-doc, front, manual). The constructor validates the id and the
 * participant pair, then reads an optional settings annotation on the constant by reflection; any
 * flag the annotation leaves unset comes from the main group's defaults. After all constants
 * exist, static initialization builds an id index used by getById and a set of replicated types.
 * Two further sets, holding the types that application properties make editable or enterable from
 * the front end, are loaded lazily on first use under one shared lock and kept from then on; the
 * "Adjusted" queries combine a constant's own flag with those sets.
 */
package resto.back.accounting;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DataClassEntityField;
import resto.db.OldName;
import resto.db.hibernate.type.WithEnumDbString;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessage;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;
import resto.utils.Exceptions;
import resto.utils.adapters.BooleanEnum;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

import static java.util.Collections.unmodifiableSet;

/**
 * Возможные типы проводок в бухгалтерии
 */
@DataClassEntityField
public enum TransactionType implements
        LocalizableName, LocalizableShortName, WithEnumDbString {

    /**
     * Начальный остаток
     */
    OPENING_BALANCE(
            "OPNBAL",
            "Начальный баланс",
            "БАЛНАЧ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Тип для проводки по руке
     */
    CUSTOM(
            "CUSTOM",
            "Ручная проводка",
            "РУЧН",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ANY,
            AccountingTransactionPartType.ANY
    ),
    /**
     * Выручка за наличные
     */
    CASH(
            "CASH",
            "Продажа за наличные",
            "ПН",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Продажа с предоплатой
     */
    @OldName("REVENUE")
    PREPAY_CLOSED(
            "PREPS",
            "Продажа с предоплатой",
            "ПН-ПРЕД",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Предоплата
     */
    PREPAY(
            "PREPAY",
            "Предоплата",
            "ПРЕДОП",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возврат предоплаты
     */
    PREPAY_RETURN(
            "RPREP",
            "Возврат предоплаты",
            "ВОЗВПРЕД",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возврат продажи с предоплатой
     */
    PREPAY_CLOSED_RETURN(
            "RPREPS",
            "Возврат продажи с предоплатой",
            "ПН-ВОЗВПРЕД",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Чаевые
     */
    TIPS(
            "TIPS",
            "Чаевые",
            "ЧВ",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возврат выручки
     */
    REVENUE_RETURN(
            "REVRET",
            "Возврат денег покупателю",
            "ВОЗВРАТ",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Скидка
     */
    DISCOUNT(
            "DISC",
            "Скидка",
            "СКИДКА",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выручка по картам
     */
    CARD (
            "CARD",
            "Выручка по картам",
            "CARD",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выручка в кредит
     */
    CREDIT(
            "CRED",
            "Выручка в кредит",
            "КРЕД",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Внесение денег в кассу
     */
    @TransactionTypeSettings(
            editableFields = {"comment", "conception", "cashFlowCategory"},
            additionalGroups = TransactionTypeGroup.FRONT
    )
    PAYIN(
            "PAYIN",
            "Внесенная сумма",
            "ВС",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Изъятие из кассы
     */
    @TransactionTypeSettings(
            editableFields = {"comment", "conception", "cashFlowCategory"},
            additionalGroups = TransactionTypeGroup.FRONT
    )
    PAYOUT(
            "PAYOUT",
            "Изъятая сумма",
            "ИС",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Инкассация
     */
    PAY_COLLECTION(
            "PAYCOL",
            "Снятая выручка",
            "СВ",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Коррекция по кассе
     */
    @Deprecated
    CASH_CORRECTION(
            "CORR",
            "Коррекция по кассе",
            "КОРР",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Результаты инвентаризации
     */
    INVENTORY_CORRECTION(
            "INVENT",
            "Инвентаризация",
            "ИНВ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Коррекция себестоимости
     */
    STORE_COST_CORRECTION(
            "CSTCOR",
            "Коррекция себестоимости",
            "СЕБЕСТ",
            TransactionTypeGroup.AUTO_NO_DOC,
            AccountingTransactionPartType.STORE_COST_AFFECTED,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Излишек по кассе
     */
    CASH_SURPLUS(
            "SURPL",
            "Излишек по кассе",
            "ИЗЛИШ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Недостача по кассе
     */
    CASH_SHORTAGE(
            "SHORT",
            "Недостача по кассе",
            "НЕДОСТ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Штраф
     */
    @TransactionTypeSettings(
            additionalGroups = TransactionTypeGroup.FRONT
    )
    PENALTY(
            "PENALT",
            "Штраф",
            "ШТРФ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Премия
     */
    @TransactionTypeSettings(
        additionalGroups = TransactionTypeGroup.FRONT
    )
    BONUS(
            "BONUS",
            "Премия",
            "ПРЕМ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Товарная накладная
     */
    INVOICE(
            "INVOIC",
            "Накладная",
            "НАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    ),
    /**
     * Возвратная накладная с покупателя
     */
    INCOMING_RETURNED_INVOICE(
            "IRINV",
            "Возврат от покупателя",
            "ВОЗВРПОК",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    ),
    /**
     * Возврат от покупателя по ингредиентам
     */
    INCOMING_RETURNED_INVOICE_RETURN_GOOD(
            "IRINVG",
            "Возврат от покупателя по ингредиентам",
            "ВОЗВРПОКИ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возврат выручки покупателю
     */
    INCOMING_RETURNED_INVOICE_REVENUE(
            "IRINVR",
            "Возврат выручки покупателю",
            "ВОЗВРПОКВ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Входящий НДС
     */
    NDS_INCOMING(
            "NDSINC",
            "НДС входящий",
            "НДСВХ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * НДС с продажи
     */
    NDS_SALES(
            "NDSSAL",
            "НДС с продаж",
            "НДСПР",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выручка от реализации
     */
    SALES_REVENUE(
            "SALREV",
            "Выручка от реализации",
            "ВЫРРЕАЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Расходная накладная
     */
    OUTGOING_INVOICE(
            "OUTINV",
            "Расходная накладная",
            "РАСХНАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выручка расходной накладной
     */
    OUTGOING_INVOICE_REVENUE(
            "OUTREV",
            "Выручка расходной накладной",
            "РАСХНАКЛВ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возвратная накладная по текущей себестоимости
     */
    RETURNED_INVOICE(
            "RETINV",
            "Возвратная накладная по текущей себестоимости",
            "ВОЗВРНАКЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возвратная накладная по себестоимости покупки
     */
    RETURNED_INVOICE_COST_AFFECTED(
            "RETICE",
            "Возвратная накладная по себестоимости покупки",
            "ВОЗВРНАКЛПР",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE_COST_AFFECTED,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выручка возвратной накладной
     */
    RETURNED_INVOICE_REVENUE(
            "RETREV",
            "Выручка возвратной накладной",
            "ВОЗВРНАКВ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Списание
     */
    WRITEOFF(
            "WROFF",
            "Списание",
            "СПИС",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Реализация товаров
     */
    SESSION_WRITEOFF(
            "SWROFF",
            "Реализация товаров",
            "РЕАЛИЗ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Перемещение
     */
    TRANSFER(
            "TRNSF",
            "Внутреннее перемещение",
            "ВНПЕРЕМ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    ),
    /**
     * Акт переработки
     */
    TRANSFORMATION(
            "TRANS",
            "Акт переработки",
            "ПЕРЕРАБ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    ),
    /**
     * Почасовая оплата
     */
    TARIFF_HOUR(
            "T_HOUR",
            "Почасовая оплата",
            "ПОЧАС",
            TransactionTypeGroup.AUTO_NO_DOC,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Оплата заказа за счет заведения
     */
    ON_THE_HOUSE(
            "OTH",
            "Оплата заказа за счет заведения",
            "ПЗАВЕД",
            TransactionTypeGroup.FRONT,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Аванс по зарплате
     */
    ADVANCE(
            "ADV",
            "Аванс по зарплате",
            "АВАНС",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Входящий сервис
     */
    INCOMING_SERVICE(
            "ISRV",
            "Входящий сервис",
            "ВХУСЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Исходящий сервис
     */
    OUTGOING_SERVICE(
            "OSRV",
            "Исходящий сервис",
            "ИСХУСЛ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Оплата входящей услуги
     */
    INCOMING_SERVICE_PAYMENT(
            "ISVP",
            "Оплата входящей услуги",
            "ВХУСЛОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Зачет оплаты получения услуг
     */
    INCOMING_SERVICE_PAYMENT_AUTO(
            "ISVPA",
            "Зачет оплаты получения услуг",
            "АОПЛВХУС",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Оплата исходящей услуги
     */
    OUTGOING_SERVICE_PAYMENT(
            "OSVP",
            "Оплата исходящей услуги",
            "ИСХУСЛОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Оплата поступления
     */
    INCOMING_SCHEDULED_PAYMENT(
            "ISCP",
            "Оплата поступления",
            "ПОСТОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ANY
    ),
    /**
     * Оплата платежа
     */
    OUTGOING_SCHEDULED_PAYMENT(
            "OSCP",
            "Оплата платежа",
            "ПЛОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ANY
    ),

    /**
     * Загрузка банковской выписки
     */
    IMPORTED_BANK_STATEMENT(
            "IBS",
            "Загрузка банковской выписки",
            "ВЫПИСКА",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Закрытие стола за счет сотрудника
     */
    @Deprecated
    CLOSE_AT_EMPLOYEE_EXPENSE(
            "CAEE",
            "Закрытие стола за счет сотрудника",
            "НЕЗАКР",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.COUNTERAGENT
    ),

    /**
     * Мотивационный бонус
     */
    @TransactionTypeSettings(
            replicated = BooleanEnum.TRUE
    )
    INCENTIVE_PAYMENT(
            "INCENT",
            "Мотивационный бонус",
            "МОТИВ",
            TransactionTypeGroup.AUTO_NO_DOC,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Процент с продаж
     */
    @Deprecated
    @TransactionTypeSettings(
            editable = BooleanEnum.TRUE
    )
    TARIFF_PERCENT(
            "T_PERC",
            "Процент с продаж",
            "ПРОЦ",
            TransactionTypeGroup.AUTO_NO_DOC,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Принятие смены
     */
    SESSION_ACCEPTANCE(
            "S_ACC",
            "Принятие смены",
            "ПРИН",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Выдача наличных сотрудникам
     */
    @Deprecated
    EMPLOYEE_CASH_PAYMENT(
            "EMCPAY",
            "Выдача наличных сотрудникам",
            "НАЛСОТР",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Начисление оклада
     */
    EMPLOYEE_PAYMENT(
            "EMPAY",
            "Начисление оклада",
            "ОКЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.COUNTERAGENT
    ),
    /**
     * Оплата накладной
     */
    INVOICE_PAYMENT(
            "IIPAY",
            "Оплата накладной",
            "НОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.COUNTERAGENT
    ),
    /**
     * Зачет оплаты накладной
     */
    INVOICE_PAYMENT_AUTO(
            "IIPAYA",
            "Зачет оплаты накладной",
            "АОПЛН",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.COUNTERAGENT
    ),
    /**
     * Принятие оплаты по исходящему документу
     */
    OUTGOING_DOCUMENT_PAYMENT(
            "ODPAY",
            "Принятие оплаты исходящего документа",
            "ИДОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.COUNTERAGENT,
            AccountingTransactionPartType.ACCOUNT
    ),

    /**
     * Принятие оплаты акта реализации
     */
    OUTGOING_SALES_DOCUMENT_PAYMENT(
            "OSDPAY",
            "Принятие оплаты акта реализации",
            "АРОПЛ",
            TransactionTypeGroup.MANUAL,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Акт приготовления
     */
    PRODUCTION(
            "PROD",
            "Акт приготовления",
            "ПРГТ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    ),
    /**
     * Оплата приема возврата
     */
    @Deprecated
    SALES_RETURN_PAYMENT(
            "SRPAY",
            "Оплата приема возврата",
            "ПРВОЗВР",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.ACCOUNT,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Возврат товаров
     */
    @Deprecated
    SALES_RETURN_WRITEOFF(
            "SRWRF",
            "Возврат товаров",
            "ВОЗВРТОВ",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.ACCOUNT
    ),
    /**
     * Акт разборки
     */
    DISASSEMBLE(
            "DASMBL",
            "Акт разборки",
            "РАЗБОР",
            TransactionTypeGroup.AUTO_DOC,
            AccountingTransactionPartType.STORE,
            AccountingTransactionPartType.STORE_COST_AFFECTED
    );

    /**
     * Logger used only by readProperty to report configured ids that match no constant. Like every
     * non-constant static field here, it is initialized only after all enum constants have been
     * constructed, so the constructor cannot use it.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Single monitor guarding the lazy loading of both property-driven caches. The loading body
     * runs only while the corresponding cache is still null, so after the first successful load
     * each getter returns without ever taking this lock.
     */
    private static final Object PROPERTIES_LOCK = new Object();

    /**
     * Upper bound on id length, enforced in the constructor. Being a compile-time constant it is
     * inlined there, so it is usable even though enum constants are built before other static
     * fields. For example, "OPNBAL" has 6 characters and passes, while a seven-character id would
     * abort class initialization.
     */
    public static final int MAX_ID_LENGTH = 6;

    /**
     * Lower bound on id length, also inlined into the constructor check. The shortest ids in the
     * table, such as "OTH" and "ADV", have exactly 3 characters.
     */
    public static final int MIN_ID_LENGTH = 3;

    /**
     * Index from id to constant, built once all constants exist. Guava's uniqueIndex throws on a
     * repeated key, so two constants sharing an id make class initialization fail instead of one
     * silently shadowing the other. getById reads this map.
     */
    public static final Map<String, TransactionType> ID_MAP =
            Maps.uniqueIndex(Arrays.asList(TransactionType.values()), TransactionType::getId);

    /**
     * Внутренний идентификатор
     */
    @NotNull
    private final String id;

    /**
     * Признак репликации на филиалы
     */
    private final boolean replicated;

    /**
     * Признак ручного редактирования проводки
     */
    private final boolean editable;

    /**
     * Поля, доступные для редактирования
     */
    @NotNull
    private final Set<String> editableFields;

    /**
     * Автоматически вводимые типы, которые входят в документы
     */
    private final boolean autoDoc;

    /**
     * Автоматически вводимые типы, которые не входят в документы
     */
    private final boolean autoNoDoc;

    /**
     * Может вводиться на фронт-энде
     */
    private final boolean front;

    /**
     * Относится к ручному вводу
     */
    private final boolean manual;

    /**
     * Тип участника проводки Дт
     */
    @NotNull
    private final AccountingTransactionPartType fromPartType;

    /**
     * Тип участника проводки Кт
     */
    @NotNull
    private final AccountingTransactionPartType toPartType;

    /**
     * Runs once per constant during class initialization. An exception thrown here leaves the
     * whole enum unloadable, so the checks below act as load-time assertions over the table of
     * constants above.
     */
    TransactionType(
            @NotNull String id,
            @NotNull String name,
            @NotNull String code,
            @NotNull TransactionTypeGroup mainGroup,
            @NotNull AccountingTransactionPartType fromPartType,
            @NotNull AccountingTransactionPartType toPartType) {
        // Rejects ids longer than MAX_ID_LENGTH. The message is built from the class's simple
        // name, the enum's own name() and the offending id, not from the name parameter.
        if (id.length() > MAX_ID_LENGTH) {
            throw Exceptions.illegalArgument("Type id is too long: %s.%s.id = %s",
                    getClass().getSimpleName(), name(), id);
        }
        // Rejects ids shorter than MIN_ID_LENGTH, using the same message layout as the
        // length-limit check above.
        if (id.length() < MIN_ID_LENGTH) {
            throw Exceptions.illegalArgument("Type id is too short: %s.%s.id = %s",
                    getClass().getSimpleName(), name(), id);
        }
        // A transaction may not write off stock on both its debit and its credit side. Which part
        // types count as a writeoff is decided by AccountingTransactionPartType itself.
        if (fromPartType.isStoreWriteoff() && toPartType.isStoreWriteoff()) {
            throw Exceptions.illegalArgument("Both debit and credit cannot be store writeoff");
        }
        // Likewise, both sides may not be stock income. Together with the previous check, a pair
        // passes only if neither predicate holds for both sides at once.
        if (fromPartType.isStoreIncome() && toPartType.isStoreIncome()) {
            throw Exceptions.illegalArgument("Both debit and credit cannot be store income");
        }

        // The debit side is stored as fromPartType and the credit side as toPartType, matching the
        // field comments; both getPartType overloads map their argument onto these two fields.
        this.fromPartType = fromPartType;
        this.toPartType = toPartType;
        this.id = id;

        // Looks up the constant's own declared field by its name() so that annotations placed on
        // the constant, such as TransactionTypeSettings here and @Deprecated in isDeprecated, can
        // be read. This works mid-construction because reflection reads the declaration, not the
        // field's value.
        Field field = ReflectionUtil.getDeclaredField(TransactionType.class, name());

        // metadata
        TransactionTypeSettings settings = field.isAnnotationPresent(TransactionTypeSettings.class)
                ? field.getAnnotation(TransactionTypeSettings.class)
                : null;
        // A settings value of TRUE or FALSE overrides the group. BooleanEnum.NULL, or the absence
        // of any annotation, means mainGroup.isReplicated() is inherited. For example,
        // INCENTIVE_PAYMENT sets replicated to TRUE, so it is replicated whatever its AUTO_NO_DOC
        // group would say.
        replicated = settings != null && settings.replicated() != BooleanEnum.NULL
                ? settings.replicated().getBoolean()
                : mainGroup.isReplicated();
        // Same override rule for editability. TARIFF_PERCENT forces TRUE, while PAYIN's annotation
        // leaves editable unset, so PAYIN takes MANUAL's default.
        editable = settings != null && settings.editable() != BooleanEnum.NULL
                ? settings.editable().getBoolean()
                : mainGroup.isEditable();
        // Three cases apply. With no annotation, or an empty editableFields array, the group's set
        // is used as it comes. An array holding only an empty string yields an empty unmodifiable
        // set. Otherwise the listed names become an unmodifiable set, so PAYIN and PAYOUT get
        // exactly comment, conception and cashFlowCategory.
        editableFields = settings != null && settings.editableFields().length != 0
                ? settings.editableFields().length == 1
                    && "".equals(settings.editableFields()[0])
                        ? unmodifiableSet(new HashSet<>())
                        : unmodifiableSet(new HashSet<>(Arrays.asList(settings.editableFields())))
                : mainGroup.getEditableFields();
        // EnumSet.of gives a mutable set, so additional groups can be merged into it. Duplicates
        // collapse, so repeating the main group in additionalGroups changes nothing.
        Set<TransactionTypeGroup> groups = EnumSet.of(mainGroup);
        // Without an annotation, the type belongs to its main group only.
        if (settings != null) {
            // For example, PAYIN has main group MANUAL and additional group FRONT, so both manual
            // and front come out true below.
            groups.addAll(Arrays.asList(settings.additionalGroups()));
        }
        // Each of the four flags is plain membership of one group in the merged set. A type may
        // therefore hold several of them at once, as PAYIN, PAYOUT, PENALTY and BONUS do.
        autoDoc = groups.stream().anyMatch(group -> group == TransactionTypeGroup.AUTO_DOC);
        autoNoDoc = groups.stream().anyMatch(group -> group == TransactionTypeGroup.AUTO_NO_DOC);
        front = groups.stream().anyMatch(group -> group == TransactionTypeGroup.FRONT);
        manual = groups.stream().anyMatch(group -> group == TransactionTypeGroup.MANUAL);
    }

    /**
     * Persistence hook from WithEnumDbString. The value written is the short id, not the
     * constant's name, so the id is what appears in stored data.
     */
    @Override
    public String getEnumDbString() {
        return getId();
    }

    /**
     * Возвращает внутренний идентификатор
     *
     * @return внутренний идентификатор типа проводки
     */
    @NotNull
    public String getId() {
        // Same string as the db string and as this constant's key in ID_MAP.
        return id;
    }

    /**
     * Builds the short-name message from a resource id that LocalizationUtil derives from this
     * constant and the "SHORTNAME" suffix. The displayed short name therefore comes from
     * localization resources, not from the constructor's arguments.
     */
    @Override
    public LocalizedMessage getShortNameLocalizedMessage() {
        return new LocalizedMessage(LocalizationUtil.getEnumResourceId(this, "SHORTNAME"));
    }

    /* *************************************************************************************************************

        Редактируемость

     ************************************************************************************************************* */

    /**
     * Возвращает признак ручного редактирования проводки
     * на основании только этого свойства enum-элемента
     *
     * @return признак ручного редактирования проводки
     */
    boolean isEditableRaw() {
        // Package-private view of the fixed flag only, set in the constructor from the annotation
        // or the group. Properties are ignored here; isEditableAdjusted is the method that also
        // consults configuration.
        return editable;
    }

    /**
     * Возвращает признак ручного редактирования проводки
     * с учетом настроек в ресто-пропертис, которые могут это разрешить для некоторых типов
     *
     * @return признак ручного редактирования проводки
     */
    public boolean isEditableAdjusted() {
        // True when either the constant itself is editable or its id is listed in the
        // editable-types property. Properties can only add editability, never remove it. The first
        // call anywhere may trigger loading the property cache.
        return editable || getEditableTypesDueToProperties().contains(this);
    }

    /**
     * Reports only the configuration part. It is true whenever the id is listed in the property,
     * even if the constant is already editable by itself.
     */
    public boolean isEditabilityPermittedInProperties() {
        return getEditableTypesDueToProperties().contains(this);
    }

    /**
     * Возвращает множество типов проводок, которые в Ресто-Пропертис разрешено сделать редактируемыми
     *
     * @return множество типов проводок, редактируемых по настройкам
     */
    @NotNull
    private static Set<TransactionType> getEditableTypesDueToProperties() {
        // Double-checked lazy initialization. The unsynchronized read serves every call after
        // loading, and because the field is volatile, a thread that sees a non-null value also
        // sees the fully built set.
        if (editableTypesDueToProperties == null) {
            synchronized (PROPERTIES_LOCK) {
                // Rechecked under the lock so that two threads racing past the first check do not
                // both load the property.
                if (editableTypesDueToProperties == null) {
                    // The properties service is looked up on the first call rather than during
                    // class initialization. Once the cache is filled, later changes to the
                    // property are not picked up by this enum.
                    RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                    // Passes a getter reference and the property key; the key is used only in
                    // readProperty's warning about unknown ids.
                    editableTypesDueToProperties = readProperty(properties::getAccountingTransactionEditableTypes,
                            "accounting-transaction-editable-types");
                }
            }
        }
        // Unmodifiable EnumSet produced by readProperty, shared by all callers.
        return editableTypesDueToProperties;
    }

    /* *************************************************************************************************************

        Участники проводок

     ************************************************************************************************************* */

    @NotNull
    public AccountingTransactionPartType getFromPartType() {
        // Debit-side participant type, fixed in the constructor.
        return fromPartType;
    }

    @NotNull
    public AccountingTransactionPartType getToPartType() {
        // Credit-side participant type, fixed in the constructor.
        return toPartType;
    }

    /**
     * true selects the credit (to) side and false the debit (from) side. For example,
     * INVOICE.getPartType(true) is STORE_COST_AFFECTED and INVOICE.getPartType(false) is ACCOUNT.
     */
    public AccountingTransactionPartType getPartType(boolean toFlag) {
        return toFlag ? toPartType : fromPartType;
    }

    /**
     * Only TO selects the credit side; any other value, including null, yields the debit side.
     */
    public AccountingTransactionPartType getPartType(AccountingTransaction.PartType partType) {
        return partType == AccountingTransaction.PartType.TO ? toPartType : fromPartType;
    }

    /* *************************************************************************************************************

        Разное

     ************************************************************************************************************* */

    /**
     * Находит элемент перечисления по его внутреннему идентификатору
     *
     * @param id внутренний идентификатор
     * @return тип проводки или {@code null}, если такого идентификатора нет
     */
    public static TransactionType getById(String id) {
        // Plain lookup in ID_MAP by the short id, not by constant name as valueOf would use. An id
        // no constant has returns null rather than throwing.
        return ID_MAP.get(id);
    }

    /**
     * Автоматически вводимые типы, которые входят в документы
     */
    public boolean isAutoDoc() {
        // Fixed flag, true when AUTO_DOC is the main group or one of the additional groups; no
        // property changes it.
        return autoDoc;
    }

    /**
     * Автоматически вводимые типы, которые не попадают в документы
     */
    public boolean isAutoNoDoc() {
        // Fixed flag, true when AUTO_NO_DOC is among the type's groups, for example
        // STORE_COST_CORRECTION, TARIFF_HOUR and INCENTIVE_PAYMENT.
        return autoNoDoc;
    }

    /* *************************************************************************************************************

        С фронт-энда

     ************************************************************************************************************* */

    /**
     * Возвращает признак, что данный тип проводки вводится с фронт-энда,
     * на основании только этого свойства enum-элемента
     *
     * @return признак ввода с фронт-энда
     */
    boolean isFrontRaw() {
        // Package-private fixed flag, ignoring properties; isFrontAdjusted also consults
        // configuration.
        return front;
    }

    /**
     * Возвращает признак, что данный тип проводки вводится с фронт-энда,
     * с учетом настроек в ресто-пропертис
     *
     * @return признак ввода с фронт-энда
     */
    public boolean isFrontAdjusted() {
        // PAYIN is front through its annotation. A MANUAL-only type such as ADVANCE becomes front
        // only if its id "ADV" is listed in the additional-front-types property. Properties can
        // add front entry but never remove it.
        return front || getFrontTypesDueToProperties().contains(this);
    }

    /**
     * Возвращает множество типов проводок, которые в Ресто-Пропертис разрешено сделать с фронта
     *
     * @return множество типов проводок, вводимых с фронта по настройкам
     */
    @NotNull
    private static Set<TransactionType> getFrontTypesDueToProperties() {
        // Same double-checked pattern as the editable cache, and it shares the same lock.
        if (frontTypesDueToProperties == null) {
            synchronized (PROPERTIES_LOCK) {
                if (frontTypesDueToProperties == null) {
                    // Resolved on first use; once the cache is filled, later property changes are
                    // not seen.
                    RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
                    // The property key passed here appears only in the warning for unrecognized
                    // ids.
                    frontTypesDueToProperties = readProperty(
                            properties::getAccountingTransactionAdditionalFrontTypes,
                            "accounting-transaction-additional-front-types");
                }
            }
        }
        return frontTypesDueToProperties;
    }

    /* *************************************************************************************************************

        Ввод оператором

     ************************************************************************************************************* */

    /**
     * Возвращает признак, относится ли данный тип проводки к ручному вводу
     *
     * @return признак, относится ли данный тип проводки к ручному вводу
     */
    public boolean isManual() {
        // Fixed flag, true when MANUAL is the main group or an additional group. No property
        // affects it.
        return manual;
    }

    /* *************************************************************************************************************

        Редактируемые поля

     ************************************************************************************************************* */

    /**
     * Возвращает множество полей, которые могут быть изменены в проводке данного типа.
     * Игнорирует возможность разрешить или добавить редактируемые поля настройками
     * в ресто-пропертис.
     *
     * @return множество полей, которые могут быть изменены в проводке данного типа.
     */
    @NotNull
    public Set<String> getEditableFields() {
        // For example, PAYIN returns comment, conception and cashFlowCategory. Making a type
        // editable through properties via isEditableAdjusted does not extend this set.
        return editableFields;
    }

    /* *************************************************************************************************************

        Репликация

     ************************************************************************************************************* */

    /**
     * Возвращает признак репликации на филиалы
     *
     * @return признак репликации на филиалы
     */
    public boolean isReplicated() {
        // Fixed at construction from the annotation or the group default; the same value feeds
        // REPLICATED_TYPES.
        return replicated;
    }

    /**
     * Built eagerly once the constants and their replicated flags exist. Collecting into an
     * EnumSet keeps declaration order, and the unmodifiable wrapper blocks mutation through the
     * returned reference.
     */
    private static final Set<TransactionType> REPLICATED_TYPES =
            Collections.unmodifiableSet(Arrays.stream(values())
                    .filter(TransactionType::isReplicated)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(TransactionType.class))));

    @NotNull
    public static Set<TransactionType> getReplicatedTypes() {
        // Returns the shared unmodifiable set; callers that need to change it must copy it first.
        return REPLICATED_TYPES;
    }

    /**
     * Возвращает признак того, что на этот тип проводки заведен @Deprecated
     *
     * @return признак того, что на этот тип проводки заведен @Deprecated
     */
    public boolean isDeprecated() {
        // Reflects on every call instead of caching, reading the same per-constant field that the
        // constructor inspects. For example, CASH_CORRECTION and TARIFF_PERCENT return true, while
        // CASH returns false.
        Field field = ReflectionUtil.getDeclaredField(TransactionType.class, name());
        // @Deprecated has runtime retention, so isAnnotationPresent can see it on the constant's
        // field.
        return field.isAnnotationPresent(Deprecated.class);
    }

    /* *************************************************************************************************************

        Загрузка настроек из ресто-пропертис

     ************************************************************************************************************* */

    /**
     * Кеш для проводок, вводимых с фронта, из property
     */
    private static volatile Set<TransactionType> frontTypesDueToProperties;

    /**
     * Кеш для редактируемых проводок из property
     */
    private static volatile Set<TransactionType> editableTypesDueToProperties;

    /**
     * Converts a configured set of ids into constants. It scans every constant in declaration
     * order, keeps those whose id the set contains, and removes each matched id from that set.
     * Whatever remains afterwards is an id that no constant has.
     */
    @NotNull
    private static Set<TransactionType> readProperty(@NotNull Supplier<Set<String>> restoPropertiesMethodRef,
                                                     @NotNull String propertyKey) {
        // The result is collected in an EnumSet so that iteration follows declaration order.
        Set<TransactionType> types = EnumSet.noneOf(TransactionType.class);
        // The supplier's set is used directly, and the removals below change it, so it must accept
        // remove.
        Set<String> typeIds = restoPropertiesMethodRef.get();
        // Iterating over the constants rather than over the ids ensures that each constant is
        // added at most once.
        for (TransactionType type : TransactionType.values()) {
            if (typeIds.contains(type.getId())) {
                types.add(type);
                // Removing each matched id leaves only unmatched entries for the warning below.
                typeIds.remove(type.getId());
            }
        }
        // For example, a property holding "CASH", "PAYIN" and "FOO" yields {CASH, PAYIN} and a
        // warning listing FOO. An empty property yields an empty set and no warning.
        if (!typeIds.isEmpty()) {
            // Unknown ids are only logged, not rejected, so a mistyped id just leaves that type's
            // flag unchanged.
            LOG.warn.format("Unknown transaction types are specified in property %s: %s",
                    propertyKey, typeIds);
        }
        // Wrapped unmodifiable before it is stored in a shared cache field.
        return unmodifiableSet(types);
    }
}
