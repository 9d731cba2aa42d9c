/*
 * Result of saving a document or changing its status, returned to the caller: valid and warning
 * flags, the document number and error texts. The constructors chain, so an error message always
 * makes the result invalid. DocumentGroupOperationService creates one from the document number
 * with true on success, or from the caught exception on failure.
 */
package resto.back.documents;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;

/**
 * Результат опроведения/сохранения документа
 */
@DataClass
@XmlRootElement
@XmlAccessorType(XmlAccessType.NONE)
public class DocumentValidationResult {

    /**
     * Флаг прохождения валидации
     */
    @XmlElement
    @DefaultBool(true)
    private final boolean valid;

    /**
     * Флаг наличия предупреждений
     */
    @XmlElement
    @DefaultBool(false)
    private boolean warning = false;

    @XmlElement
    @DefaultNull
    @Nullable
    private String documentNumber;

    /**
     * Другой номер документа, который фактически документ получит в случае сохранения без ошибок
     */
    @DefaultNull
    @Nullable
    private String otherSuggestedNumber;

    @XmlElement
    @DefaultNull
    @Nls
    private String errorMessage;

    //доп инфа об ошибке
    @DefaultNull
    @Nls
    private String additionalInfo;

    @SuppressWarnings("unused")
    protected DocumentValidationResult() {
        // valid is final, so this constructor must assign it as well; true matches the
        // @DefaultBool(true) default.
        this.valid = true;
    }

    public DocumentValidationResult(@Nullable String documentNumber, boolean valid) {
        this.documentNumber = documentNumber;
        this.valid = valid;
    }

    public DocumentValidationResult(@Nullable String documentNumber,
                                    String errorMessage) {
        // Passing false here means any result built with an error message is invalid, and warning
        // stays false until set.
        this(documentNumber, false);
        this.errorMessage = errorMessage;
    }

    /**
     * The exception's description becomes errorMessage and its message becomes additionalInfo. For
     * example, a warning-level DisplayableException gives valid false but warning true, so both
     * flags are needed to tell a warning from an error.
     */
    public DocumentValidationResult(@Nullable String documentNumber, DisplayableException e) {
        this(documentNumber, e.getDescription());
        this.warning = e.isWarning();
        this.additionalInfo = e.getMessage();
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    @Nullable
    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@Nullable String documentNumber) {
        this.documentNumber = documentNumber;
    }

    @Nullable
    public String getOtherSuggestedNumber() {
        return otherSuggestedNumber;
    }

    public void setOtherSuggestedNumber(@Nullable String otherSuggestedNumber) {
        this.otherSuggestedNumber = otherSuggestedNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("valid", valid)
                .add("warning", warning)
                .add("documentNumber", documentNumber)
                .add("otherSuggestedNumber", otherSuggestedNumber)
                .add("errorMessage", errorMessage)
                .add("additionalInfo", additionalInfo)
                .toString();
    }

}
