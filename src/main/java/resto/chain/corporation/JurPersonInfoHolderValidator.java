/*
 * Checks a JurPersonInfoHolder's codes against maximum lengths, and checks iban and SWIFT/BIC
 * against a pattern of uppercase letters and digits. Each failure adds a localized error to the
 * given ValidationInfo instead of throwing. Null values are never reported, and empty text passes
 * every check. The limit for the accounting reason code depends on whether the IT_EINVOICE
 * regional feature is enabled.
 */
package resto.chain.corporation;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.licensing.LicenseService;
import resto.licensing.RegionalFeatureId;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.ValidationInfo;

public class JurPersonInfoHolderValidator {

    @NotNull
    private final JurPersonInfoHolder jurPersonInfo;

    public JurPersonInfoHolderValidator(JurPersonInfoHolder jurPersonInfo) {
        this.jurPersonInfo = jurPersonInfo;
    }

    public void validate(@NotNull ValidationInfo validationInfo) {
        int codesMaxLength = 15;
        int italyFiscalCodeMaxLength = 16;
        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_OKDP),
                jurPersonInfo.getEconomicActivityClassificationCode(),
                codesMaxLength
        );
        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_OKPO),
                jurPersonInfo.getBusinessClassificationCode(),
                codesMaxLength
        );
        // With IT_EINVOICE enabled, a 16-character accounting reason code passes; otherwise the
        // limit is 15, and the same value produces an error.
        int maxLenght = LicenseService.isRegionalFeatureEnabled(RegionalFeatureId.IT_EINVOICE) ? italyFiscalCodeMaxLength : codesMaxLength;
        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_KPP),
                jurPersonInfo.getAccountingReasonCode(),
                maxLenght
        );
        int ibanMaxLength = 34;
        // Iban is checked for length and then for pattern, so a 40-character lowercase value adds
        // two errors, one from each check.
        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_IBAN),
                jurPersonInfo.getIban(),
                ibanMaxLength
        );
        validatePattern(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_IBAN),
                jurPersonInfo.getIban()
        );
        int swiftBicMaxLength = 11;
        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_SwiftBic),
                jurPersonInfo.getSwiftBic(),
                swiftBicMaxLength
        );
        validatePattern(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_SwiftBic),
                jurPersonInfo.getSwiftBic()
        );

        validateLength(
                validationInfo,
                LocalizationUtil.getMessage(RestoServerErrors.JurPersonInfo_RegistrationNumber),
                jurPersonInfo.getRegistrationNumber(),
                codesMaxLength
        );
    }

    /**
     * Only an overlong value fails: null returns early and an empty string passes. The message
     * template is formatted twice, first with maxLength and then with the field label. For
     * example, a 16-character code against a limit of 15 adds one error.
     */
    private static void validateLength(@NotNull ValidationInfo validationInfo, String name, @Nullable String stringToCheck, int maxLength) {
        if (stringToCheck == null) {
            return;
        }
        if (stringToCheck.length() > maxLength) {
            String codeErrorFormat = String.format(LocalizationUtil.getMessage(RestoServerErrors.ErrorCodesMaxLength), maxLength);
            validationInfo.error(String.format(codeErrorFormat, name));
        }
    }

    private static void validatePattern(@NotNull ValidationInfo validationInfo, String name, @Nullable String stringToCheck) {
        String digitsAndNumbers = "[A-Z0-9]+";
        if (stringToCheck == null || Objects.equals(stringToCheck, "")) {
            return;
        }
        // matches() requires the whole string to fit, so 'DE89 3704' fails on its space and 'de89'
        // fails on its lowercase letters. The pattern is compiled again on each call.
        Matcher matcher = Pattern.compile(digitsAndNumbers).matcher(stringToCheck);
        if (!matcher.matches()) {
            String errorMessage = String.format(LocalizationUtil.getMessage(RestoServerErrors.ErrorCodesPattern), name);
            validationInfo.error(errorMessage);
        }
    }
}
