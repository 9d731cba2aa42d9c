/*
 * Holds the licensing snapshot: the installed online license, its status, the last server response
 * and the online validation state. It also keeps two fields that JPA does not persist and Java
 * serialization skips. The savingAllowed flag decides whether setLastResponse keeps a response
 * intact or masks it, so a caller that needs unmasked data must enable the flag before setting the
 * response.
 */
package resto.licensing;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.XMLConverter;
import resto.licensing.online.OnlineLicensingResponse;
import resto.licensing.online.OnlineLicensingState;

/**
 * Состояние лиценционирования.
 * <br>
 * Содержит в себе полную информацию об лицензии и
 * ответе сервлета онлайн-лицензирования.
 */
@DataClass
public class LicensingState {

    /**
     * Загруженная онлайн лицензия.
     */
    @DefaultNull
    @Nullable
    @ConverterProperties(createField = false, createGetter = false, createSetter = false)
    private License installedOnlineLicense =  null;
    /**
     * Состояние текущей лицензии.
     */
    @NotNull
    private LicenseStatus licenseStatus = LicenseStatus.MISSED;
    /**
     * Последний полученный результат от проверки лицензии
     * на сервере.
     */
    @NotNull
    private OnlineLicensingResponse lastResponse = new OnlineLicensingResponse(OnlineLicensingResponse.RESPONSE_OK);
    /**
     * Состояние сервиса онлайн-валидации.
     */
    @NotNull
    private OnlineLicensingState onlineState = new OnlineLicensingState();

    /**
     * Starts false, so by default every response passed to setLastResponse is masked;
     * getFilteredStateCopy also forces it to false on the copy.
     */
    @Transient
    private transient boolean savingAllowed = false;

    /**
     * Only stored and returned here; nothing in this class sets it besides its setter.
     */
    @Transient
    @Nullable
    private transient Exception lastSavingException = null;

    public LicensingState() {
    }

    /**
     * Возвращает отфильтрованную копию состояния лицензирования
     * Filtered means, sensitive fields of the license and the last response are masked.
     */
    public LicensingState getFilteredStateCopy() {
        // The masking below is applied to the object returned here rather than to this instance.
        final LicensingState filteredState = (LicensingState) XMLConverter.INSTANCE.deepClone(this, false);
        // Keeps the copy in masking mode, so a later setLastResponse on the copy masks as well.
        filteredState.savingAllowed = false;
        // The license may be absent, so it is masked only when present, while lastResponse is
        // masked unconditionally.
        if (filteredState.installedOnlineLicense != null)
            filteredState.installedOnlineLicense.maskFields();
        filteredState.lastResponse.maskFields();
        return filteredState;
    }

    @Nullable
    public License getInstalledOnlineLicense() {
        return installedOnlineLicense;
    }

    public void setInstalledOnlineLicense(@Nullable License installedOnlineLicense) {
        this.installedOnlineLicense = installedOnlineLicense;
    }

    @NotNull
    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(@NotNull LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    @NotNull
    public OnlineLicensingResponse getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(@NotNull OnlineLicensingResponse lastResponse) {
        this.lastResponse = lastResponse;
        // The object passed in is the one masked, so the caller's own reference sees the masked
        // fields too; with savingAllowed true it is stored untouched.
        if(!savingAllowed)
            this.lastResponse.maskFields();
    }

    @NotNull
    public OnlineLicensingState getOnlineState() {
        return onlineState;
    }

    public void setOnlineState(@NotNull OnlineLicensingState onlineState) {
        this.onlineState = onlineState;
    }

    public boolean isSavingAllowed() {
        return savingAllowed;
    }

    public void setSavingAllowed(boolean savingAllowed) {
        this.savingAllowed = savingAllowed;
    }

    @Nullable
    public Exception getLastSavingException() {
        return lastSavingException;
    }

    public void setLastSavingException(@Nullable Exception lastSavingException) {
        this.lastSavingException = lastSavingException;
    }

    @Override
    public String toString() {
        // The installed license, the saving flag and the saving exception are left out of the
        // text.
        return String.format("LicensingState[%s, %s, %s]", licenseStatus, lastResponse, onlineState);
    }
}
