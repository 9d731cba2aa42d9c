/*
 * Lists the placeholders a document number template can contain. Each one carries its literal
 * symbol and a regex, compiled once per constant, that finds it in a template. Most match the
 * quoted symbol, case-insensitively unless the constant is flagged case-sensitive. AUTOINCREMENT
 * instead matches a run of '#'.
 */
package resto.back.documents.numbering;

import java.util.regex.Pattern;

import javax.persistence.Transient;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

/**
 * Класс, описывающий плейсхолдер номера документа
 *
 */
@DataClass
public enum DocumentNumberTemplateElement implements LocalizableName {
    /**
     * The regex "#+" is not quoted, so "###" in a template matches as one counter element rather
     * than three.
     */
    AUTOINCREMENT("#", "Автоматический счётчик", "#+"),
    /**
     * The true flag makes the match case-sensitive, so "{d}" does not match this placeholder.
     */
    DEPARTMENT_ID("{D}", "Код подразделения", true),

    YEAR_SHORT("{yy}", "Год (две цифры)"),
    YEAR_LONG("{yyyy}", "Год (четыре цифры)"),

    MONTH_SHORT("{m}", "Месяц (без ведущего нуля)"),
    MONTH("{mm}", "Месяц (с ведущим нулём)"),

    DAY_SHORT("{d}", "День (без ведущего нуля)", true),
    DAY("{dd}", "День (с ведущим нулём)"),
    CASH_NUMBER("{cashNum}", "Номер кассы (только для счетов-фактур)", true),
    SESSION_NUMBER("{sessionNum}", "Номер кассовой смены (только для счетов-фактур)", true),
    ORDER_NUMBER("{orderNum}", "Номер заказа (только для счетов-фактур)", true),
    DELIVERY_NUMBER("{deliveryNum}", "Номер доставки (только для безналичной оплаты контрагентом)", true),

    INVOICE_NUMBER("{invoiceNumber}", "Номер счета-фактуры", true);

    private final String symbol;

    /**
     * Marked transient so the compiled pattern is kept out of persistence.
     */
    @Transient
    private final Pattern regexpPattern;

    DocumentNumberTemplateElement(String symbol, String name) {
        // Pattern.quote makes braces and other symbol characters match literally.
        this(symbol, name, Pattern.quote(symbol));
    }

    DocumentNumberTemplateElement(String symbol, String name, boolean caseSensitive) {
        this(symbol, name, Pattern.quote(symbol), caseSensitive);
    }

    DocumentNumberTemplateElement(String symbol, String name, String regexp) {
        this(symbol, name, regexp, false);
    }

    DocumentNumberTemplateElement(String symbol, String name, String regexp, boolean caseSensitive) {
        this.symbol = symbol;
        // The Pattern.CASE_INSENSITIVE flag is added unless caseSensitive is set. This is why
        // "{YY}" matches YEAR_SHORT.
        this.regexpPattern = caseSensitive ? Pattern.compile(regexp) : Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
    }

    public String getSymbol() {
        return symbol;
    }

    public Pattern getRegexpPattern() {
        return regexpPattern;
    }
}
