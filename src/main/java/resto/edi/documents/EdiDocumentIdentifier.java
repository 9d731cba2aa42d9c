/*
 * An embeddable identifier made of a document number and a date. Both fields are final and
 * non-null whenever the public constructor is used. The constructor stores the date as returned by
 * DateUtils.copyDate. Equality and hash use both fields, and format and toString produce the same
 * text.
 */
package resto.edi.documents;

import java.util.Date;

import javax.persistence.Embeddable;

import org.hibernate.validator.NotNull;

import resto.utils.DateUtils;

/**
 * Идентификатор EDI-документа: номер и дата.
 */
@Embeddable
public class EdiDocumentIdentifier {
  @NotNull
  @org.jetbrains.annotations.NotNull
  private final String number;
  @NotNull
  @org.jetbrains.annotations.NotNull
  private final Date date;

  //Hibernate support
  protected EdiDocumentIdentifier() {
    // This Hibernate-only constructor leaves both fields null. equals and hashCode dereference
    // them, so they throw NullPointerException until the fields are populated.
    number = null;
    date = null;
  }

  public EdiDocumentIdentifier(@org.jetbrains.annotations.NotNull String number,
      @org.jetbrains.annotations.NotNull Date date) {
    super();
    this.number = number;
    this.date = DateUtils.copyDate(date);
  }

  @org.jetbrains.annotations.NotNull
  public String getNumber() {
    return number;
  }

  @org.jetbrains.annotations.NotNull
  public Date getDate() {
    // Returns the stored Date object itself. Date is mutable, so changes made by a caller reach
    // this identifier.
    return date;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EdiDocumentIdentifier that = (EdiDocumentIdentifier) o;

    return number.equals(that.number) && date.equals(that.date);

  }

  @Override
  public int hashCode() {
    int result = number.hashCode();
    // Combines the number and date hashes with the usual multiplier of 31, which matches the two
    // fields that equals checks.
    result = 31 * result + date.hashCode();
    return result;
  }

  @org.jetbrains.annotations.NotNull
  public String format() {
    // %tF prints the date as yyyy-MM-dd and %<tT reuses the same argument for HH:mm:ss, which
    // gives "#<number> on yyyy-MM-dd HH:mm:ss".
    return String.format("#%s on %tF %<tT", number, date);
  }

  /**
   * То же, что {@link #format()}.
   */
  @Override
  public String toString() {
    return String.format("#%s on %tF %<tT", number, date);
  }
}
