/*
 * Enumerates the kinds of cheques and printed forms a template can be made for, such as bills,
 * service cheques, labels and delivery stickers, each with a Russian display label. The template
 * service compares types by identity when checking name clashes, so templates of different types
 * may share a name.
 */
package resto.front.print.cheque;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizationDuplicatesAllowed;

/**
 * Тип чека
 */
@LocalizationDuplicatesAllowed("NAME")
@DataClassEntityField
public enum ChequeType implements LocalizableName {
        BILL ("Пречек"),
        SERVICE("Сервисный чек"),
        CASH("Квитанция об оплате заказа"),
        CASH_MEMO("Товарный чек"),
        PRICE_TICKET("Этикетка"),
        IIKOCARD("Квитанция системы лояльности"),
        TABLES_RESERVE("Табличка резерва для стола"),
        DELIVERY_BILL("Накладная доставки"),
        DELIVERY_STICKER("Стикер"),

        /**
         * The RAZOR_ constants repeat several earlier display labels, which the duplicates
         * annotation on NAME permits.
         */
        RAZOR_BILL_CHEQUE("Пречек)"),
        RAZOR_CASH_MEMO_CHEQUE("Товарный чек"),
        RAZOR_CASH_REGISTER_CHEQUE_ADDITION("Дополнение к фискальному чеку"),
        RAZOR_COOKING_COMPLETE_CHEQUE("Чек окончания приготовления"),
        RAZOR_DELIVERY_BILL_CHEQUE("Накладная доставки"),
        RAZOR_DELIVERY_STICKER("Стикер доставки"),
        RAZOR_COOKING_COMPLETE_STICKER("Стикер окончания приготовления"),
        RAZOR_IIKO_CARD("Квитанция системы лояльности"),
        RAZOR_IIKO_CARD_SHORT("Краткая квитанция системы лояльности"),
        RAZOR_PAST_ORDER_CASH_MEMO_CHEQUE("Товарный чек заказа закрытой КС"),
        RAZOR_PAY_IN_OUT("Внесение/изъятие"),
        RAZOR_PREPAY_CHEQUE("Предоплата"),
        RAZOR_PRICE_TICKET("Этикетка"),
        RAZOR_RECEIPT_CHEQUE("Квитанция об оплате"),
        RAZOR_SERVICE_CHEQUE("Сервисный чек"),
        RAZOR_TABLES_RESERVE("Табличка резерва для стола"),
        RAZOR_BANQUET_PRELIMINARY_CHEQUE("Чек предварительного заказа на банкет"),
        RAZOR_COURIER_ROUTE_LIST("Маршрутный лист курьера"),
        RAZOR_VAT_INVOICE("Счет-фактура");
		
    private ChequeType(String name) {
    }
}
