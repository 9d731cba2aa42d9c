/*
 * Holds a document's default time of day together with its DocumentTimeType, and is stored as a
 * data-class field of an entity.
 */
package resto.back.store;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class DefaultDocumentTime {

  /**
   * Starts at DayTime.ZERO, but the constructor and setter accept null, and then
   * getDefaultDocumentTime returns null instead of converting to a LocalTime.
   */
  private DayTime documentTime = DayTime.ZERO;

  @NotNull
  @org.jetbrains.annotations.NotNull
  private DocumentTimeType timeType;

  @ConstructorWithoutArgs
  public DefaultDocumentTime() {

  }

  public DefaultDocumentTime(DayTime documentTime, @org.jetbrains.annotations.NotNull DocumentTimeType timeType) {
    this.documentTime = documentTime;
    this.timeType = timeType;
  }

  @Nullable
  public LocalTime getDefaultDocumentTime() {
    return documentTime == null ? null : documentTime.toLocalTime();
  }

  public void setDefaultDocumentTime(DayTime documentTime) {
    this.documentTime = documentTime;
  }

  @org.jetbrains.annotations.NotNull
  public DocumentTimeType getTimeType() {
    return timeType;
  }

}
