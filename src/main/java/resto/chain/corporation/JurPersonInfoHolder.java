/*
 * Exposes the legal-entity codes and bank details as plain getter and setter pairs, so
 * JurPersonInfoHolderValidator can check them without depending on JurPerson, which implements
 * this interface.
 */
package resto.chain.corporation;

/**
 * Холдер дополнительной информации по юридическому лицу
 */
public interface JurPersonInfoHolder {

    /**
     * Values may be null, and the validator skips null fields rather than reporting them.
     */
    String getAccountingReasonCode();

    void setAccountingReasonCode(String accountingReasonCode);

    String getSettlementAccount();

    void setSettlementAccount(String settlementAccount);

    String getBik();

    void setBik(String bik);

    String getBank();

    void setBank(String bank);

    String getCorrespondentAccount();

    void setCorrespondentAccount(String correspondentAccount);

    String getBusinessClassificationCode();

    void setBusinessClassificationCode(String businessClassificationCode);

    String getEconomicActivityClassificationCode();

    void setEconomicActivityClassificationCode(String economicActivityClassificationCode);

    String getIban();

    void setIban(String iban);

    String getSwiftBic();

    void setSwiftBic(String swiftBic);

    String getRegistrationNumber();

    void setRegistrationNumber(String registrationNumber);
}
