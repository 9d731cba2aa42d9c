/*
 * Catalogues every kind of document the back office handles. Each one is bound to its document
 * entity class and item class, an optional regional licence feature, an optional record builder
 * and numbers loader, and the accounting transaction types it produces. As the enum loads, the
 * constructor normalises each entry: it puts the manual and automatic payment types in front of
 * the other transaction types, refuses a missing record builder unless the document class is a
 * StubDocument, and reads @Deprecated on the constant by reflection to set the obsolete flag. Once
 * all constants exist, static blocks derive a cached set of non-obsolete types and a reverse map
 * from transaction type to document type. Licence filtering starts from that cached set, and the
 * sorted query passes the filtered result through the grouping comparator.
 */
package resto.back.documents;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.IncomingCashOrder;
import resto.back.accounting.OutgoingCashOrder;
import resto.back.accounting.TransactionType;
import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.back.documents.services.IncomingServiceDocumentRecordBuilder;
import resto.back.documents.stub.StubDocument;
import resto.back.documents.stub.StubDocumentItem;
import resto.back.employees.payroll.Payroll;
import resto.back.employees.payroll.PayrollDocumentListRecordBuilder;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.IncomingScheduledPaymentOrderStubDocument;
import resto.back.payments.schedule.OutgoingScheduledPaymentOrderStubDocument;
import resto.back.payments.schedule.ScheduledIncomingStubDocument;
import resto.back.payments.schedule.ScheduledPaymentStubDocument;
import resto.back.sales.ClosedSessionDocument;
import resto.back.sales.ClosedSessionDocumentItem;
import resto.back.store.CostDocumentRecordBuilder;
import resto.back.store.DefaultDocumentRecordBuilder;
import resto.back.store.DisassembleDocument;
import resto.back.store.DisassembleDocumentItem;
import resto.back.store.DocumentRecordBuilder;
import resto.back.store.IncomingInventory;
import resto.back.store.IncomingInventoryItem;
import resto.back.store.IncomingInvoice;
import resto.back.store.IncomingInvoiceItem;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.IncomingReturnedInvoiceItem;
import resto.back.store.InternalTransfer;
import resto.back.store.InternalTransferItem;
import resto.back.store.InventoryDocumentRecordBuilder;
import resto.back.store.OutgoingDocumentRecordBuilder;
import resto.back.store.OutgoingInvoice;
import resto.back.store.OutgoingInvoiceItem;
import resto.back.store.ProductReplacementDocument;
import resto.back.store.ProductReplacementItem;
import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.back.store.ReturnedInvoice;
import resto.back.store.ReturnedInvoiceItem;
import resto.back.store.SalesDocument;
import resto.back.store.SalesDocumentItem;
import resto.back.store.SalesDocumentRecordBuilder;
import resto.back.store.TransformationDocument;
import resto.back.store.TransformationDocumentItem;
import resto.back.store.WriteoffDocument;
import resto.back.store.WriteoffDocumentItem;
import resto.back.store.services.IncomingService;
import resto.back.store.services.IncomingServiceItem;
import resto.back.store.services.OutgoingService;
import resto.back.store.services.OutgoingServiceItem;
import resto.back.vatinvoice.model.AbstractVatInvoice;
import resto.back.vatinvoice.model.AbstractVatInvoiceItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.chain.production.ConsolidatedOrderDocument;
import resto.chain.production.ConsolidatedOrderItem;
import resto.chain.production.PreparedRegisterDocument;
import resto.chain.production.PreparedRegisterItem;
import resto.chain.production.ProductionOrderDocument;
import resto.chain.production.ProductionOrderItem;
import resto.db.DataClassEntityField;
import resto.db.hibernate.type.WithEnumDbString;
import resto.edi.documents.EdiOrderDocument;
import resto.edi.documents.EdiOrderItem;
import resto.external.ExternalDocumentNumbersLoader;
import resto.external.egais.model.balance.EgaisBalanceStubDocument;
import resto.external.egais.model.entities.EgaisQueryFormAStubDocument;
import resto.external.egais.model.entities.EgaisQueryOrganizationStubDocument;
import resto.external.egais.model.entities.EgaisQueryProductStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkFixStubDocument;
import resto.external.egais.model.markinfo.EgaisMarkUnFixStubDocument;
import resto.external.egais.model.outgoing.EgaisOutgoingInvoiceStubDocument;
import resto.external.egais.model.shop.EgaisRequestRepealStubDocument;
import resto.external.egais.model.shop.EgaisSalesDocumentStub;
import resto.external.egais.model.shop.EgaisShopIncomingStubDocument;
import resto.external.egais.model.shop.EgaisShopTransferStubDocument;
import resto.external.egais.model.shop.EgaisShopWriteoffStubDocument;
import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;

/**
 * Each constant takes its arguments in this order: document class, item class, two name strings,
 * regional feature, record builder, numbers loader, manual payment type, automatic payment type,
 * and the remaining transaction types. The helpers manualPaymentTransactionTypes,
 * autoPaymentTransactionTypes and transactionTypes only label the last three arguments.
 */
@DataClassEntityField
public enum DocumentType implements LocalizableName, LocalizableShortName, WithEnumDbString {
    /**
     * Payment types go first, so the stored list becomes [INVOICE_PAYMENT, INVOICE_PAYMENT_AUTO,
     * INVOICE, NDS_INCOMING]. getPaymentTransactionTypesStrict yields [INVOICE_PAYMENT,
     * INVOICE_PAYMENT_AUTO, IMPORTED_BANK_STATEMENT].
     */
    INCOMING_INVOICE                    (IncomingInvoice.class,                             IncomingInvoiceItem.class,              "Приходная накладная",                  "п/н",      null,   new IncomingInvoiceDocumentRecordBuilder(), null,
                                                                                            manualPaymentTransactionTypes(TransactionType.INVOICE_PAYMENT),
                                                                                            autoPaymentTransactionTypes(TransactionType.INVOICE_PAYMENT_AUTO),
                                                                                            transactionTypes(TransactionType.INVOICE, TransactionType.NDS_INCOMING)),

    /**
     * With no payment types the stored list is just [INVENTORY_CORRECTION, PENALTY], and
     * getPaymentTransactionTypesStrict throws for this type. PENALTY appears in no other entry, so
     * fromTransactionType(PENALTY) returns INCOMING_INVENTORY.
     */
    INCOMING_INVENTORY                  (IncomingInventory.class,                           IncomingInventoryItem.class,            "Инвентаризация",                       "инв",      null,   new InventoryDocumentRecordBuilder(),       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.INVENTORY_CORRECTION, TransactionType.PENALTY)),

    /**
     * Both payment types are given, so the stored list is [INCOMING_SERVICE_PAYMENT,
     * INCOMING_SERVICE_PAYMENT_AUTO, INCOMING_SERVICE], and all three map back to this constant.
     */
    INCOMING_SERVICE (IncomingService.class,
                      IncomingServiceItem.class,
                      "Акт приема услуг",
                      "в/с",
                      null,
                      new IncomingServiceDocumentRecordBuilder(),
                      null,
                      manualPaymentTransactionTypes(TransactionType.INCOMING_SERVICE_PAYMENT),
                      autoPaymentTransactionTypes(TransactionType.INCOMING_SERVICE_PAYMENT_AUTO),
                      transactionTypes(TransactionType.INCOMING_SERVICE)),

    /**
     * Only a manual payment type is set, so the stored list is [OUTGOING_SERVICE_PAYMENT,
     * OUTGOING_SERVICE, CREDIT, CARD, DISCOUNT]. CREDIT and CARD occur nowhere else, so they map
     * back here. DISCOUNT is listed again by later constants, and the reverse map keeps the last
     * of those.
     */
    OUTGOING_SERVICE (OutgoingService.class,
                      OutgoingServiceItem.class,
                      "Акт оказания услуг",
                      "в/с",
                      null,
                      new IncomingServiceDocumentRecordBuilder(),
                      null,
                      manualPaymentTransactionTypes(TransactionType.OUTGOING_SERVICE_PAYMENT),
                      autoPaymentTransactionTypes(),
                      transactionTypes(TransactionType.OUTGOING_SERVICE, TransactionType.CREDIT, TransactionType.CARD, TransactionType.DISCOUNT)),
    /**
     * The record builder gets the same WRITEOFF type that the transaction list names. The other
     * CostDocumentRecordBuilder entries below keep the same pairing with TRANSFER, PRODUCTION,
     * TRANSFORMATION and DISASSEMBLE.
     */
    WRITEOFF_DOCUMENT (WriteoffDocument.class, WriteoffDocumentItem.class, "Акт списания", "а/с", null, new CostDocumentRecordBuilder<>(TransactionType.WRITEOFF), null,
                                                                                    manualPaymentTransactionTypes(),
                                                                                    autoPaymentTransactionTypes(),
                                                                                    transactionTypes(TransactionType.WRITEOFF)),

    /**
     * SESSION_WRITEOFF is both passed to the record builder and listed, so the stored list is
     * [OUTGOING_SALES_DOCUMENT_PAYMENT, SALES_REVENUE, SESSION_WRITEOFF, NDS_SALES, DISCOUNT].
     * Later constants overwrite NDS_SALES and DISCOUNT in the reverse map.
     */
    SALES_DOCUMENT                      (SalesDocument.class,                               SalesDocumentItem.class,               "Акт реализации",                       "а/р",      null,   new SalesDocumentRecordBuilder(TransactionType.SESSION_WRITEOFF),            null,
                                                                                            manualPaymentTransactionTypes(TransactionType.OUTGOING_SALES_DOCUMENT_PAYMENT),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.SALES_REVENUE, TransactionType.SESSION_WRITEOFF, TransactionType.NDS_SALES, TransactionType.DISCOUNT)),

    /**
     * fromTransactionType(TransactionType.SESSION_ACCEPTANCE) returns this constant, the only one
     * that lists that type.
     */
    SESSION_ACCEPTANCE                  (ClosedSessionDocument.class,                       ClosedSessionDocumentItem.class,       "Принятие смены",                       "п/с",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.SESSION_ACCEPTANCE)),

    INTERNAL_TRANSFER                   (InternalTransfer.class,                            InternalTransferItem.class,            "Внутреннее перемещение",               "в/п",      null,   new CostDocumentRecordBuilder<>(TransactionType.TRANSFER),                  null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.TRANSFER)),

    /**
     * No automatic payment type is set, so getPaymentTransactionTypesStrict gives
     * [OUTGOING_DOCUMENT_PAYMENT, IMPORTED_BANK_STATEMENT].
     */
    OUTGOING_INVOICE                    (OutgoingInvoice.class,                             OutgoingInvoiceItem.class,             "Расходная накладная",                  "р/н",      null,   new OutgoingDocumentRecordBuilder<>(TransactionType.OUTGOING_INVOICE),     null,
                                                                                            manualPaymentTransactionTypes(TransactionType.OUTGOING_DOCUMENT_PAYMENT),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.OUTGOING_INVOICE, TransactionType.OUTGOING_INVOICE_REVENUE, TransactionType.NDS_SALES, TransactionType.DISCOUNT)),

    /**
     * Three non-payment transaction types and no payment types, so the strict payment query throws
     * for this type.
     */
    RETURNED_INVOICE                    (ReturnedInvoice.class,                             ReturnedInvoiceItem.class,             "Возвратная накладная",                 "в/н",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.RETURNED_INVOICE, TransactionType.RETURNED_INVOICE_COST_AFFECTED, TransactionType.RETURNED_INVOICE_REVENUE)),

    /**
     * SALES_DOCUMENT, OUTGOING_INVOICE and SALES_RETURN_DOCUMENT also list NDS_SALES. The reverse
     * map keeps the last writer in declaration order, so NDS_SALES resolves to
     * SALES_RETURN_DOCUMENT, not to this type.
     */
    INCOMING_RETURNED_INVOICE           (IncomingReturnedInvoice.class,                     IncomingReturnedInvoiceItem.class,     "Возврат от покупателя",                "взв/пок",  null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.INCOMING_RETURNED_INVOICE, TransactionType.INCOMING_RETURNED_INVOICE_RETURN_GOOD, TransactionType.INCOMING_RETURNED_INVOICE_REVENUE, TransactionType.NDS_SALES)),

    PRODUCTION_DOCUMENT                 (ProductionDocument.class,                          ProductionDocumentItem.class,          "Акт приготовления",                    "а/пр",     null,   new CostDocumentRecordBuilder<>(TransactionType.PRODUCTION),                null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.PRODUCTION)),

    TRANSFORMATION_DOCUMENT             (TransformationDocument.class,                      TransformationDocumentItem.class,      "Акт переработки",                      "а/пб",     null,   new CostDocumentRecordBuilder<>(TransactionType.TRANSFORMATION),            null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.TRANSFORMATION)),

    /**
     * This entry and the next four list no transaction types at all. They add nothing to the
     * reverse map, and fromTransactionType never returns them.
     */
    PRODUCTION_ORDER                    (ProductionOrderDocument.class,                     ProductionOrderItem.class,             "Заказ в производство",                 "з/п",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    CONSOLIDATED_ORDER                  (ConsolidatedOrderDocument.class,                   ConsolidatedOrderItem.class,           "Консолидированный заказ",              "к/з",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    PREPARED_REGISTER                   (PreparedRegisterDocument.class,                    PreparedRegisterItem.class,            "Ведомость полуфабрикатов",             "в/пф",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    MENU_CHANGE                         (TreeMenuChangeDocument.class,                      TreeMenuChangeDocumentItem.class, "Приказ об изменении прейскуранта",                   "п/м",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    PRODUCT_REPLACEMENT                 (ProductReplacementDocument.class,                  ProductReplacementItem.class,          "Замена товаров",                       "з/т",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    @Deprecated
    SALES_RETURN_DOCUMENT               (StubDocument.class,                                StubDocumentItem.class,                "Акт приема возврата",                  "п/в",      null,   new SalesDocumentRecordBuilder(TransactionType.SALES_RETURN_WRITEOFF),      null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.SALES_RETURN_PAYMENT, TransactionType.SALES_RETURN_WRITEOFF, TransactionType.NDS_SALES, TransactionType.DISCOUNT)),

    DISASSEMBLE_DOCUMENT                (DisassembleDocument.class,                         DisassembleDocumentItem.class,         "Акт разбора",                           "а/рб",     null,   new CostDocumentRecordBuilder<>(TransactionType.DISASSEMBLE),               null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.DISASSEMBLE)),

    @Deprecated
    FUEL_ACCEPTANCE                     (PetroleumStubDocument.class,                       StubDocumentItem.class,                "Акт приема топлива",                   "п/тпл",    null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    @Deprecated
    FUEL_GAGING_DOCUMENT                (PetroleumStubDocument.class,                       StubDocumentItem.class,                 "Акт замера топлива",                    "з/тпл",   null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    /**
     * The item class is DocumentItem.None. ADVANCE and PAYOUT map back to PAYROLL through
     * fromTransactionType, and with no payment types the strict payment query throws.
     */
    PAYROLL                             (Payroll.class,                                     DocumentItem.None.class,                "Платёжная ведомость",                  "з/в",      null,   new PayrollDocumentListRecordBuilder(),                     null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes(TransactionType.ADVANCE, TransactionType.PAYOUT)),

    /**
     * This entry and SCHEDULED_INCOMING_REQUEST share one document class, so
     * getAllDocumentTypesAssignableFrom(AbstractScheduledPaymentRequest.class) returns at least
     * both of them. Code that must tell the two apart cannot do it by document class alone.
     */
    SCHEDULED_PAYMENT_REQUEST           (AbstractScheduledPaymentRequest.class,             DocumentItem.None.class,                "Заявка на запланированный платеж",     "з/пл",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),
    SCHEDULED_INCOMING_REQUEST          (AbstractScheduledPaymentRequest.class,             DocumentItem.None.class,                "Заявка на запланированное поступление","з/по",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    // --ЕГАИС--
    EGAIS_BALANCE_QUERY                 (EgaisBalanceStubDocument.class,                     StubDocumentItem.class,                 "Запрос остатков ЕГАИС",                "з/ое",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisBalanceStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    /**
     * The EGAIS entries are the only ones with a regional feature, so checkAllowedByLicense asks
     * LicenseService about them, and they drop out of checkActiveValues when the feature is off.
     * They pass a null record builder, which the constructor accepts only when the document class
     * extends StubDocument, so each of these classes has to keep that supertype. Each entry gets
     * an ExternalDocumentNumbersLoader built for its own document class.
     */
    EGAIS_QUERY_ORGANIZATION            (EgaisQueryOrganizationStubDocument.class,          StubDocumentItem.class,                 "Запрос справочника организаций ЕГАИС", "з/оре",    RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisQueryOrganizationStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_QUERY_PRODUCT                 (EgaisQueryProductStubDocument.class,               StubDocumentItem.class,                 "Запрос справочника продукции ЕГАИС",   "з/пе",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisQueryProductStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_QUERY_FORM_A                  (EgaisQueryFormAStubDocument.class,                 StubDocumentItem.class,                 "Запрос справки 1 ЕГАИС",               "з/ае",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisQueryFormAStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_OUTGOING_INVOICE              (EgaisOutgoingInvoiceStubDocument.class,            StubDocumentItem.class,                 "Исходящая накладная ЕГАИС",            "и/не",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisOutgoingInvoiceStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_SHOP_INCOMING                 (EgaisShopIncomingStubDocument.class,               StubDocumentItem.class,                 "Постановка на баланс ЕГАИС",           "п/бе",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisShopIncomingStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_SHOP_TRANSFER                 (EgaisShopTransferStubDocument.class,               StubDocumentItem.class,                 "Перемещение ЕГАИС",                    "п/е",      RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisShopTransferStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_SHOP_WRITEOFF                 (EgaisShopWriteoffStubDocument.class,               StubDocumentItem.class,                 "Акт списания ЕГАИС",                   "а/се",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisShopWriteoffStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_SALES_DOCUMENT                (EgaisSalesDocumentStub.class,                      StubDocumentItem.class,                 "Продажа чистых порций",                "п/чп",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisSalesDocumentStub.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_REQUEST_REPEAL                (EgaisRequestRepealStubDocument.class,              StubDocumentItem.class,                 "Запрос на отмену документа ЕГАИС",     "з/од",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisRequestRepealStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_MARK_FIX                      (EgaisMarkFixStubDocument.class,                    StubDocumentItem.class,                 "Акт фиксации штрихкодов ЕГАИС",        "а/фе",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisMarkFixStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    EGAIS_MARK_UNFIX                    (EgaisMarkUnFixStubDocument.class,                  StubDocumentItem.class,                 "Акт отмены фиксации штрихкодов ЕГАИС", "а/ое",     RegionalFeatureId.EGAIS, null, new ExternalDocumentNumbersLoader(EgaisMarkUnFixStubDocument.class), manualPaymentTransactionTypes(), autoPaymentTransactionTypes(), transactionTypes()),
    // --/ЕГАИС--

    // --ЭЛЕКТРОННЫЕ ЗАКАЗЫ (EDI)--
    EDI_ORDER                           (EdiOrderDocument.class,                            EdiOrderItem.class,                     "Внешний заказ EDI",                     "з/ктр",    null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    VAT_INVOICE                         (AbstractVatInvoice.class,                          AbstractVatInvoiceItem.class,           "VAT Invoice",                          "c/ф",      null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    /**
     * This entry and the next three scheduled entries supply a DefaultDocumentRecordBuilder, so
     * getRecordBuilder returns a builder for them, and they carry no payment or other transaction
     * types.
     */
    SCHEDULED_PAYMENT                   (ScheduledPaymentStubDocument.class,                StubDocumentItem.class,                 "Запланированный платеж",               "плат",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),
    SCHEDULED_INCOMING                  (ScheduledIncomingStubDocument.class,               StubDocumentItem.class,                 "Запланированное поступление",          "пост",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    OUTGOING_SCHEDULED_PAYMENT_ORDER    (OutgoingScheduledPaymentOrderStubDocument.class,   StubDocumentItem.class,                 "Расходный платежный ордер",            "р/по",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    INCOMING_SCHEDULED_PAYMENT_ORDER    (IncomingScheduledPaymentOrderStubDocument.class,   StubDocumentItem.class,                 "Приходный платежный ордер",            "п/по",     null,   new DefaultDocumentRecordBuilder<>(),                       null,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    // у этих двух документов нет record builder`ов
    OUTGOING_CASH_ORDER                 (OutgoingCashOrder.class,                           StubDocumentItem.class,                 "Расходный кассовый ордер",             "р/ко",     null,   null,   OutgoingCashOrder.NUMBERS_LOADER,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes()),

    /**
     * As with OUTGOING_CASH_ORDER, the record builder is null, so getRecordBuilder returns null
     * and the constructor accepts the entry only because IncomingCashOrder extends StubDocument.
     * Numbering comes from the loader the document class itself exposes.
     */
    INCOMING_CASH_ORDER                 (IncomingCashOrder.class,                           StubDocumentItem.class,                 "Приходный кассовый ордер",             "п/ко",     null,   null,   IncomingCashOrder.NUMBERS_LOADER,
                                                                                            manualPaymentTransactionTypes(),
                                                                                            autoPaymentTransactionTypes(),
                                                                                            transactionTypes());

    /**
     * Sorts non-obsolete before obsolete, because Boolean false comes first. Next come types with
     * no regional feature, ahead of those with one, ordered by getIndex. Last is the value
     * LocalizationUtil.getEnumName gives. For example, INCOMING_INVOICE (no feature) sorts before
     * EGAIS_BALANCE_QUERY whatever their names. The comparator is assigned only after all
     * constants exist, so the constructors must not use it.
     */
    public static final Comparator<DocumentType> COMPARATOR_GROUPED_LOCALIZED =
            Comparator.comparing(DocumentType::isObsolete)
                    // regional feature id may be null -> use `nullsFirst`
                    .thenComparing(DocumentType::getRegionalFeatureId,
                                   Comparator.nullsFirst(
                                           Comparator.comparing(RegionalFeatureId::getIndex)
                                   ))
                    .thenComparing(LocalizationUtil::getEnumName);

    /**
     * Computed once at class load and shared. The obsolete flags are final, so the set cannot go
     * stale.
     */
    private static final Set<DocumentType> NON_OBSOLETE_VALUES;

    static {
        // The EnumSet keeps declaration order. values() is complete here because static
        // initialisers run only after every constant has been built.
        Set<DocumentType> result = EnumSet.noneOf(DocumentType.class);
        for (DocumentType value : DocumentType.values()) {
            if (!value.isObsolete()) {
                result.add(value);
            }
        }
        // Wrapped as unmodifiable because getNonObsoleteValues hands out this very instance.
        // Callers that need to change it must copy it first.
        NON_OBSOLETE_VALUES = Collections.unmodifiableSet(result);
    }

    /**
     * documentClass is the field that getAllDocumentTypesAssignableFrom tests against. The item
     * class may be a shared placeholder such as StubDocumentItem or DocumentItem.None.
     */
    @Transient
    @NotNull
    private final Class<? extends AbstractDocument<?>> documentClass;
    @Transient
    @NotNull
    private final Class<? extends DocumentItem> documentItemClass;
    /**
     * Null for every entry outside the EGAIS group. A null here lets checkAllowedByLicense pass
     * without consulting the licence.
     */
    @Nullable
    private final RegionalFeatureId regionalFeatureId;

    /** Тип транзакции ручной оплаты документа */
    @Nullable
    private final TransactionType manualPaymentTransactionsType;

    /** Тип транзакции автоматической оплаты документа */
    @Nullable
    private final TransactionType autoPaymentTransactionsType;

    /** Транзакции документа, включая платежные */
    @NotNull
    private final List<TransactionType> transactionTypes;

    /**
     * Строитель записей для этого документа.
     * Может отсутствовать только у стаб-документов.
     */
    @Transient
    private final DocumentRecordBuilder<?,?> recordBuilder;

    /**
     * Non-null only for the EGAIS entries and the two cash orders; every other constant passes
     * null.
     */
    @Transient
    private final DocumentNumbersLoader numbersLoader;

    // true, если константа помечена @Deprecated
    private final boolean obsolete;

    /**
     * Runs once per constant during enum class initialisation, before any static field of this
     * enum is assigned. It may call the static helper methods, but reading
     * COMPARATOR_GROUPED_LOCALIZED, NON_OBSOLETE_VALUES or TRANSACTION_TO_DOCUMENT_TYPES here
     * would see null.
     */
    DocumentType(@NotNull Class<? extends AbstractDocument> documentClass,
                 @NotNull Class<? extends DocumentItem> documentItemClass,
                 @NotNull String name,
                 @NotNull String shortName,
                 @Nullable RegionalFeatureId regionalFeatureId,
                 @Nullable DocumentRecordBuilder<?,?> recordBuilder,
                 @Nullable DocumentNumbersLoader numbersLoader,
                 @Nullable TransactionType manualPaymentTransactionsType,
                 @Nullable TransactionType autoPaymentTransactionsType,
                 @NotNull List<TransactionType> transactionTypes) {
        // A null builder is accepted only for StubDocument classes. Otherwise the unchecked
        // RestoException escapes the enum's static initialisation, the JVM reports it as
        // ExceptionInInitializerError, and the whole enum is unusable. Giving INCOMING_INVOICE a
        // null builder, for instance, would make the first use of DocumentType fail.
        if (Objects.isNull(recordBuilder) && !StubDocument.class.isAssignableFrom(documentClass)) {
            throw RestoException.format("recordBuilder == null");
        }

        // The parameter uses the raw AbstractDocument bound so that class literals such as
        // IncomingInvoice.class fit. This unchecked cast narrows it to the wildcard form that
        // getDocumentClass returns, with no runtime check.
        this.documentClass                  = (Class<? extends AbstractDocument<?>>) documentClass;
        this.documentItemClass              = documentItemClass;
        this.regionalFeatureId              = regionalFeatureId;
        this.recordBuilder                  = recordBuilder;
        this.numbersLoader                  = numbersLoader;

        this.manualPaymentTransactionsType  = manualPaymentTransactionsType;
        this.autoPaymentTransactionsType    = autoPaymentTransactionsType;

        // Builds the merged list in a fixed order: manual payment type, then automatic payment
        // type, then the listed types. For OUTGOING_SERVICE that is OUTGOING_SERVICE_PAYMENT
        // followed by the four listed types. A null payment type is skipped rather than stored.
        List<TransactionType> tempTransactionTypes = new ArrayList<>();
        if (!Objects.isNull(manualPaymentTransactionsType)) {
            tempTransactionTypes.add(manualPaymentTransactionsType);
        }
        if (!Objects.isNull(autoPaymentTransactionsType)) {
            tempTransactionTypes.add(autoPaymentTransactionsType);
        }
        // The listed types are copied, so the fixed-size list from transactionTypes(...) is not
        // retained. A type given both as a payment type and in the list would appear twice.
        tempTransactionTypes.addAll(transactionTypes);

        // A read-only view over a list that only this constant holds, so getTransactionTypes can
        // return it directly without callers being able to change it.
        this.transactionTypes               = Collections.unmodifiableList(tempTransactionTypes);


        // The obsolete status is derived rather than passed in. The constant's public static field
        // is looked up by its own name and checked for @Deprecated, which is visible at run time
        // because that annotation has runtime retention. name() is already valid here because the
        // Enum superclass constructor has stored it.
        boolean isObsolete;
        try {
            Field field = this.getClass().getField(name());
            isObsolete = field.isAnnotationPresent(Deprecated.class);
        } catch (NoSuchFieldException e) {
            // no such public field
            isObsolete = false;
        }
        this.obsolete =  isObsolete;
    }

    /**
     * An identity helper. With its no-argument overload returning null, it lets each constant show
     * which argument is the manual payment type; the auto pair below works the same way.
     */
    @NotNull
    private static TransactionType manualPaymentTransactionTypes(@NotNull TransactionType transactionType) {
        return transactionType;
    }

    @Nullable
    private static TransactionType manualPaymentTransactionTypes() {
        return null;
    }
    @NotNull
    private static TransactionType autoPaymentTransactionTypes(@NotNull TransactionType transactionType) {
        return transactionType;
    }

    @Nullable
    private static TransactionType autoPaymentTransactionTypes() {
        return null;
    }

    /**
     * Returns the arguments as a fixed-size list, and an empty call yields an empty list. The
     * constructor copies the contents, so no constant keeps this list.
     */
    @NotNull
    private static List<TransactionType> transactionTypes(TransactionType... transactionTypes)
    {
        return Arrays.asList(transactionTypes);
    }

    /**
     * Always returns the same unmodifiable instance built at class load, in declaration order. It
     * still includes EGAIS entries whose feature is not licensed; checkActiveValues applies that
     * filter.
     */
    @NotNull
    public static Set<DocumentType> getNonObsoleteValues() {
        return NON_OBSOLETE_VALUES;
    }

    /**
     * Assigned by the static block below, which runs after the non-obsolete set. A transaction
     * type listed by several constants keeps only one of them here.
     */
    private static final Map<TransactionType, DocumentType> TRANSACTION_TO_DOCUMENT_TYPES;

    static {
        Map<TransactionType, DocumentType> map = new EnumMap<>(TransactionType.class);

        // Iterates in declaration order, obsolete constants included, so a later constant that
        // lists the same transaction type replaces an earlier one.
        for (DocumentType type: DocumentType.values()) {
            // Constants with an empty list, such as PRODUCTION_ORDER or the EGAIS entries, add
            // nothing.
            if ((type.getTransactionTypes() != null) && !type.getTransactionTypes().isEmpty()) {
                for (TransactionType trType : type.getTransactionTypes()) {
                    // put overwrites. NDS_SALES is stored for SALES_DOCUMENT, then
                    // OUTGOING_INVOICE, then INCOMING_RETURNED_INVOICE, and finally
                    // SALES_RETURN_DOCUMENT, which remains. Payment types become keys too, because
                    // the merged list includes them.
                    map.put(trType, type);
                }
            }
        }

        TRANSACTION_TO_DOCUMENT_TYPES = Collections.unmodifiableMap(map);
    }

    /**
     * @param transactionType - тип транзакции
     * @return Возвращает DocumentType, чьи транзакции (в том числе платежные) включают
     *         переданный аргументом тип транзакции; null, если документ не найден
     */
    @Nullable
    public static DocumentType fromTransactionType(@Nullable TransactionType transactionType) {
        // Reads the reverse map built at class load. A transaction type that no constant lists, or
        // a null argument, finds no entry and yields null, since EnumMap answers null for keys it
        // cannot hold. For example, CARD returns OUTGOING_SERVICE, and IMPORTED_BANK_STATEMENT,
        // which no constant lists, returns null.
        return TRANSACTION_TO_DOCUMENT_TYPES.get(transactionType);
    }

    /**
     * Возвращает все типы документов, чей класс документа является подклассом documentClass.
     */
    @NotNull
    public static Collection<DocumentType> getAllDocumentTypesAssignableFrom(@NotNull Class<? extends AbstractDocument> documentClass) {
        // A fresh mutable HashSet on every call, with no defined iteration order.
        final Collection<DocumentType> documentTypes = Sets.newHashSet();
        for(DocumentType documentType : DocumentType.values()) {
            // The test runs from the argument toward each constant's class, so a constant matches
            // when its class equals or extends the argument. Passing AbstractDocument.class
            // therefore returns every constant. Passing StubDocument.class returns at least
            // SALES_RETURN_DOCUMENT, whose class is StubDocument itself.
            if (documentClass.isAssignableFrom(documentType.getDocumentClass())) {
                documentTypes.add(documentType);
            }
        }
        return documentTypes;
    }

    /**
     * Returns the non-obsolete document types allowed by the license.
     *
     * @return set of active DocumentType.
     */
    @NotNull
    public static Set<DocumentType> checkActiveValues() {
        // Recomputed on each call rather than cached, so the result follows whatever
        // LicenseService reports at the moment of the call. Starting from the non-obsolete set
        // means deprecated constants never appear, and iteration follows declaration order.
        final Set<DocumentType> result = EnumSet.noneOf(DocumentType.class);
        for (DocumentType docType : DocumentType.getNonObsoleteValues()) {
            // With the current entries only EGAIS types can be filtered out here, because every
            // other type has no regional feature.
            if (docType.checkAllowedByLicense()) {
                result.add(docType);
            }
        }
        return result;
    }

    @NotNull
    public static SortedSet<DocumentType> checkOrderedActiveDocumentTypes() {
        // The TreeSet orders by COMPARATOR_GROUPED_LOCALIZED and also uses it to detect
        // duplicates. Two types with the same obsolete flag, the same regional feature and the
        // same getEnumName value count as equal, and addAll keeps only the first.
        final SortedSet<DocumentType> result = new TreeSet<>(COMPARATOR_GROUPED_LOCALIZED);
        result.addAll(DocumentType.checkActiveValues());
        return result;
    }

    @NotNull
    public List<TransactionType> getPaymentTransactionTypesStrict() {
        // Guava's newArrayList accepts null elements. The list always starts with two slots, and
        // removeIf drops the unset ones, leaving zero, one or two payment types in
        // manual-then-auto order.
        final List<TransactionType> result = Lists.newArrayList(manualPaymentTransactionsType, autoPaymentTransactionsType);
        result.removeIf(Objects::isNull);
        // Only INCOMING_INVOICE, INCOMING_SERVICE, OUTGOING_SERVICE, SALES_DOCUMENT and
        // OUTGOING_INVOICE set any payment type. Calling this on any other constant, such as
        // WRITEOFF_DOCUMENT, throws with the constant and its document class's simple name in the
        // message.
        if (result.isEmpty()) {
            throw RestoException.format("At least one payment type must be specified for invoice document type %s (document class: %s)", this, this.getDocumentClass().getSimpleName());
        }
        // IMPORTED_BANK_STATEMENT is appended last to every result that gets this far.
        // INCOMING_SERVICE therefore yields [INCOMING_SERVICE_PAYMENT,
        // INCOMING_SERVICE_PAYMENT_AUTO, IMPORTED_BANK_STATEMENT]. The list is new on each call.
        result.add(TransactionType.IMPORTED_BANK_STATEMENT);
        return result;
    }

    /**
     * @return whether the document type has no regional feature or its regional feature is enabled by the license.
     */
    public boolean checkAllowedByLicense() {
        // Short-circuits on a null feature, so LicenseService is consulted only for regional
        // types. The feature is read twice, but the field is final, so both reads agree.
        return null == this.getRegionalFeatureId() ||
               LicenseService.isRegionalFeatureEnabled(this.getRegionalFeatureId());
    }

    @NotNull
    @Override
    public String getEnumDbString() {
        // The storage string is simply the constant name. Renaming a constant changes the value
        // reported for it; reordering constants does not.
        return name();
    }

    @NotNull
    public Class<? extends AbstractDocument<?>> getDocumentClass() {
        return documentClass;
    }

    @NotNull
    public Class<? extends DocumentItem> getDocumentItemClass() {
        return documentItemClass;
    }

    @Nullable
    public RegionalFeatureId getRegionalFeatureId() {
        return regionalFeatureId;
    }

    /**
     * Null when the entry passed the no-argument helper. This value and the automatic one lead
     * getTransactionTypes and feed getPaymentTransactionTypesStrict.
     */
    @Nullable
    public TransactionType getManualPaymentTransactionsType() {
        return manualPaymentTransactionsType;
    }

    @Nullable
    public TransactionType getAutoPaymentTransactionsType() {
        return autoPaymentTransactionsType;
    }

    @NotNull
    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     * Returned as a raw DocumentRecordBuilder. It is null for the two cash orders and every EGAIS
     * entry, which the constructor allowed because their classes are stubs, so callers must check
     * for null before use.
     */
    @Nullable
    public DocumentRecordBuilder getRecordBuilder() {
        return recordBuilder;
    }

    @Nullable
    public DocumentNumbersLoader getNumbersLoader() {
        return numbersLoader;
    }

    public boolean isObsolete() {
        return obsolete;
    }
}
