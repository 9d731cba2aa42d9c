/*
 * Holds the settings for processing guests' personal data. These are whether consent is required,
 * the default consent for new guests, the customer data transfer type, and four integer periods
 * and sizes with fixed defaults. It is a mutable value object whose equals and hashCode cover all
 * seven fields, so two instances with the same values compare equal regardless of identity.
 * Setters store their argument without checks, so zero or negative periods and batch sizes are
 * kept as given.
 */
package resto.chain.corporation;

import java.util.Objects;

import org.hibernate.validator.NotNull;

import resto.db.DataClassEntityField;
import resto.db.Updatable;

/**
 * Настройки обработки персональных данных
 */
@DataClassEntityField
public class PersonalDataProcessingSettings {

    @Updatable
    @NotNull
    private boolean isPdpConsentRequired = false;

    @Updatable
    @NotNull
    private boolean newCustomersConsentToAllByDefault = true;

    /**
     * Defaults to SEND and is declared non-null. The setter does not reject null, so callers must
     * pass a non-null value to keep the getter's promise.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CustomerDataTransferType customerDataTransferType = CustomerDataTransferType.SEND;

    /**
     * The default, 10950 days, equals 30 years of 365 days each, with no leap days counted.
     */
    @Updatable
    private int consentPeriodDays = 10950; // 30 лет

    private int processingPeriodDays = 180;

    private int anonymizePeriodDays = 30;

    private int customerUpdateBatchSize = 50000;

    /**
     * Требуется ли по умолчанию получение согласия гостей на обработку персональных данных
     *
     * @return {@code true} если необходимо получить согласие гостей на обработку их персональных данных
     */
    public boolean isPdpConsentRequired() {
        return isPdpConsentRequired;
    }

    public void setIsPdpConsentRequired(boolean isPdpConsentRequired) {
        this.isPdpConsentRequired = isPdpConsentRequired;
    }

    /**
     * Для новых добавляемых гостей галочкой "Согласие на обработку персональных данных"
     * по умолчанию выдается (либо нет) указанное согласие всем категориям
     *
     * @return {@code true} если "Согласие на обработку персональных данных" выдается всем категориям
     */
    public boolean isNewCustomersConsentToAllByDefault() {
        return newCustomersConsentToAllByDefault;
    }

    public void setNewCustomersConsentToAllByDefault(boolean newCustomersConsentToAllByDefault) {
        this.newCustomersConsentToAllByDefault = newCustomersConsentToAllByDefault;
    }

    @org.jetbrains.annotations.NotNull
    public CustomerDataTransferType getCustomerDataTransferType() {
        return customerDataTransferType;
    }

    public void setCustomerDataTransferType(@org.jetbrains.annotations.NotNull CustomerDataTransferType customerDataTransferType) {
        this.customerDataTransferType = customerDataTransferType;
    }

    /**
     * Получение срока действия согласия гостя на обработку его персональных данных
     *
     * @return срок действия согласия в днях
     */
    public int getConsentPeriodDays() {
        return consentPeriodDays;
    }

    public void setConsentPeriodDays(int consentPeriodDays) {
        this.consentPeriodDays = consentPeriodDays;
    }

    public int getProcessingPeriodDays() {
        return processingPeriodDays;
    }

    public void setProcessingPeriodDays(int processingPeriodDays) {
        this.processingPeriodDays = processingPeriodDays;
    }

    public int getAnonymizePeriodDays() {
        return anonymizePeriodDays;
    }

    public void setAnonymizePeriodDays(int anonymizePeriodDays) {
        this.anonymizePeriodDays = anonymizePeriodDays;
    }

    public int getCustomerUpdateBatchSize() {
        return customerUpdateBatchSize;
    }

    public void setCustomerUpdateBatchSize(int customerUpdateBatchSize) {
        this.customerUpdateBatchSize = customerUpdateBatchSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PersonalDataProcessingSettings)) return false;
        PersonalDataProcessingSettings that = (PersonalDataProcessingSettings) o;
        // Objects.equals boxes the primitive fields and compares their values, so the result
        // matches plain == on each int and boolean. Every field takes part, including the three
        // not marked @Updatable.
        return Objects.equals(isPdpConsentRequired, that.isPdpConsentRequired) &&
                Objects.equals(newCustomersConsentToAllByDefault, that.newCustomersConsentToAllByDefault) &&
                Objects.equals(customerDataTransferType, that.customerDataTransferType) &&
                Objects.equals(consentPeriodDays, that.consentPeriodDays) &&
                Objects.equals(processingPeriodDays, that.processingPeriodDays) &&
                Objects.equals(anonymizePeriodDays, that.anonymizePeriodDays) &&
                Objects.equals(customerUpdateBatchSize, that.customerUpdateBatchSize);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances always give equal
        // hashes.
        return Objects.hash(isPdpConsentRequired, newCustomersConsentToAllByDefault, customerDataTransferType, consentPeriodDays, processingPeriodDays, anonymizePeriodDays, customerUpdateBatchSize);
    }
}
