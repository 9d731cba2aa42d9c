/*
 * Personal data of a card holder: name parts, birth date, identity document number, issuer, issue
 * date and photo, each null by default. Most fields can only be written; only the first and last
 * names have getters. getFullName joins the three name parts into one display string.
 */
package resto.front.order.discount;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.DateInfo;

/**
 * Владелец карты: ФИО, дата рождения, документ и фотография.
 */
@DataClass
public class CardHolderInfo {
    @DefaultNull @Nullable private String firstName;
    @DefaultNull @Nullable private String middleName;
    @DefaultNull @Nullable private String lastName;
    @DefaultNull @Nullable private DateInfo birthDate;
    /** Номер документа */
    @DefaultNull @Nullable private String number;
    @DefaultNull @Nullable private String issuedBy;
    @DefaultNull @Nullable private Date issueDate;
    /**
     * The array is stored as passed, with no copy, so later changes to the caller's array show
     * through here.
     */
    @DefaultNull @Nullable private byte[] photo;

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(@Nullable String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(@Nullable String middleName) {
        this.middleName = middleName;
    }

    @Nullable
    public String getLastName() {
        return lastName;
    }

    public void setLastName(@Nullable String lastName) {
        this.lastName = lastName;
    }

    public void setBirthDate(@Nullable DateInfo birthDate) {
        this.birthDate = birthDate;
    }

    public void setNumber(@Nullable String number) {
        this.number = number;
    }

    public void setIssuedBy(@Nullable String issuedBy) {
        this.issuedBy = issuedBy;
    }

    public void setIssueDate(@Nullable Date issueDate) {
        this.issueDate = issueDate;
    }

    public void setPhoto(@Nullable byte[] photo) {
        this.photo = photo;
    }

    /**
     * @return "Фамилия Имя Отчество" без пустых частей
     */
    public String getFullName() {
        // Missing parts become empty strings and joinWith puts a space between all three parts.
        // normalizeSpace then trims the result and collapses runs of whitespace. Example: last
        // name "Ivanov", first name "Ivan" and middle name null give "Ivanov Ivan " and then
        // "Ivanov Ivan". With all three parts null the result is an empty string, never null.
        return StringUtils.normalizeSpace(StringUtils.joinWith(" ",
                StringUtils.defaultString(lastName), StringUtils.defaultString(firstName), StringUtils.defaultString(middleName)));
    }
}
