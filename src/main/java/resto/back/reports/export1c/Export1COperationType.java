/*
 * Enumerates the operations exported to 1C, each tied to a source document type and a default
 * debit/credit account pair. Several constants share a document type: two for incoming invoices,
 * six for sales documents and two for incoming inventory. Export1CMapping.createDefault puts these
 * defaults into a persisted mapping, and setDefault uses getDefaultMapping to restore one type's
 * entry.
 */
package resto.back.reports.export1c;

import javax.persistence.Transient;

import resto.back.documents.DocumentType;
import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum Export1COperationType implements LocalizableName {
    INCOMING_INVOICE_PRODUCTS(DocumentType.INCOMING_INVOICE,
            "Поступление товаров",
            new Export1COperationMapping("41.2", "60.1")),
    INCOMING_INVOICE_NDS(DocumentType.INCOMING_INVOICE,
            "Учет НДС от стоимости поступивших товаров",
            new Export1COperationMapping("19.3", "60.1")),

    /**
     * Default debit and credit are the same code, 41.2, here and in PRODUCTION_DOCUMENT.
     */
    INTERNAL_TRANSFER(DocumentType.INTERNAL_TRANSFER,
            "Перемещение товаров",
            new Export1COperationMapping("41.2", "41.2")),

    PRODUCTION_DOCUMENT(DocumentType.PRODUCTION_DOCUMENT,
            "Акт приготовления",
            new Export1COperationMapping("41.2", "41.2")),
    SALES_REVENUE_CASH(DocumentType.SALES_DOCUMENT,
            "Поступление наличной выручки в главную кассу",
            new Export1COperationMapping("50.1", "90.1.1")),
    SALES_REVENUE_CREDIT(DocumentType.SALES_DOCUMENT,
            "Учет выручки от продаж в кредит",
            new Export1COperationMapping("57.1", "90.1.1")),
    SALES_REVENUE_CARD(DocumentType.SALES_DOCUMENT,
            "Учет выручки по кредитным картам",
            new Export1COperationMapping("62.1", "90.1.1")),
    /**
     * Same default accounts as SALES_REVENUE_CARD, 62.1 against 90.1.1, so by default the two
     * differ only in operation type.
     */
    SALES_REVENUE_PREPAY(DocumentType.SALES_DOCUMENT,
            "Учет предоплаты за проведение мероприятия (банкета)",
            new Export1COperationMapping("62.1", "90.1.1")),
    SALES_NDS(DocumentType.SALES_DOCUMENT,
            "Начисление НДС на выручку",
            new Export1COperationMapping("68.2", "90.3")),
    SALES_PRODUCTS(DocumentType.SALES_DOCUMENT,
            "Списание проданных товаров",
            new Export1COperationMapping("90.2.1", "41.2")),

    INVENTORY_SURPLUS(DocumentType.INCOMING_INVENTORY,
            "Оприходование излишков товаров",
            new Export1COperationMapping("41.2", "91.1")),
    INVENTORY_SHORTAGE(DocumentType.INCOMING_INVENTORY,
            "Списание недостачи товаров",
            new Export1COperationMapping("94", "41.2")),

    PRODUCTS_WRITEOFF(DocumentType.WRITEOFF_DOCUMENT,
            "Списание товаров",
            new Export1COperationMapping("91.2", "41.2"));


    Export1COperationType(DocumentType documentType, String name, Export1COperationMapping defaultMapping) {
        this.documentType = documentType;
        this.defaultMapping = defaultMapping;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public Export1COperationMapping getDefaultMapping() {
        return defaultMapping;
    }

    private DocumentType documentType;

    /**
     * Marked transient so the default stays out of persistence; the single instance per constant
     * is what createDefault and setDefault put into Export1CMapping, so every stored default for a
     * type is that same object.
     */
    @Transient
    private Export1COperationMapping defaultMapping;
}
