/*
 * Carries a cheque template reference plus a flag marking it as the main one, and its validate
 * method reports an error when a deleted template is submitted as main.
 */
package resto.front.print.cheque.dto;

import org.hibernate.validator.NotNull;

import resto.db.ByValue;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.print.cheque.ChequeTemplate;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class ChequeTemplateUpdateDto implements Validatable{
    /**
     * Whether the referenced template should become the main one; it is false when the object is
     * built through the no-argument constructor.
     */
    private boolean isMain;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private ByValue<ChequeTemplate> chequeTemplateByValue;

    /**
     * Used by the data-class machinery; chequeTemplateByValue stays null until a setter or
     * deserialization fills it.
     */
    @ConstructorWithoutArgs
    protected ChequeTemplateUpdateDto(){

    }

    public ChequeTemplateUpdateDto(boolean isMain, @org.jetbrains.annotations.NotNull ByValue<ChequeTemplate> chequeTemplateByValue) {
        this.isMain = isMain;
        this.chequeTemplateByValue = chequeTemplateByValue;
    }

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    @org.jetbrains.annotations.NotNull
    public ByValue<ChequeTemplate> getChequeTemplateByValue() {
        return chequeTemplateByValue;
    }

    public void setChequeTemplateByValue(@org.jetbrains.annotations.NotNull ByValue<ChequeTemplate> chequeTemplateByValue) {
        this.chequeTemplateByValue = chequeTemplateByValue;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // An error is added only when the main flag is set and the template is marked deleted, so
        // a deleted template that is not main passes. The localized message is formatted with the
        // template name as its only argument.
        if (isMain && chequeTemplateByValue.value().isDeleted()){
            info.error(String.format(LocalizationUtil.getMessage(RestoServerErrors.PatternIsBothRemoteAndMain),
                    chequeTemplateByValue.value().getName()));
        }
    }
}
