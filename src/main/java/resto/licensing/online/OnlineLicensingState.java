/*
 * Keeps the schedule of online license checks: the hardware id and service URL chosen, the license
 * expiration, when the last check and the last successful check ran, and when the next one is due.
 * computeNextCheckDate is called after each check attempt to update these dates. The random
 * generator and chosen service URL are both Transient and transient, so they are neither persisted
 * nor serialized. The date setters store copies made by DateUtils.copyDate.
 */
package resto.licensing.online;

import java.util.Date;
import java.util.Random;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.DateUtils;
import resto.utils.RandomUtils;

@DataClass
public class OnlineLicensingState {
   /**
    * 3600000 ms is one hour, the same delay that a failed check uses below.
    */
   public static final long DAILY_CHECKING_INTERVAL_MSEC = 3600000L;
   /**
    * Seeded once from a secure source; setRandom can replace it, which makes the check time
    * predictable.
    */
   @Transient
   @NotNull
   private transient Random random = new Random(RandomUtils.NON_BLOCKING_SECURE_RANDOM.nextLong());
   @Transient
   @Nullable
   private transient String chosenServiceUrl;
   @DefaultNull
   @Nullable
   private String chosenHardwareId;
   @DefaultNull
   @Nullable
   private Date expirationDate;
   @DefaultNull
   @Nullable
   private Date lastSuccessfulCheckDate;
   @DefaultNull
   @Nullable
   private Date lastCheckDate;
   @DefaultNull
   @Nullable
   private Date nextCheckDate;

   /**
    * lastCheckDate is set on every call, but lastSuccessfulCheckDate only on success, so the two
    * differ after a run of failures.
    */
   public void computeNextCheckDate(boolean lastCheckWasSuccessful) {
      Date now = new Date();
      LocalDate today = new LocalDate(now.getTime());
      if (lastCheckWasSuccessful) {
         this.lastSuccessfulCheckDate = now;
      }

      this.lastCheckDate = now;
      if (lastCheckWasSuccessful) {
         // The remainder lies strictly between minus and plus one day, so Math.abs gives a valid
         // millisecond of day; for example a remainder of -3600000 becomes 3600000, so the check
         // runs at 01:00 tomorrow.
         this.nextCheckDate = today.plusDays(1).toLocalDateTime(LocalTime.fromMillisOfDay(Math.abs(this.random.nextLong() % DateUtils.MILLIS_PER_DAY))).toDate();
      } else {
         // After a failure the check is retried one hour from now.
         this.nextCheckDate = new Date(now.getTime() + 3600000L);
      }

   }

   public void setRandom(@NotNull Random random) {
      this.random = random;
   }

   @Nullable
   public String getChosenServiceUrl() {
      return this.chosenServiceUrl;
   }

   public void setChosenServiceUrl(@Nullable String chosenServiceUrl) {
      this.chosenServiceUrl = chosenServiceUrl;
   }

   @Nullable
   public String getChosenHardwareId() {
      return this.chosenHardwareId;
   }

   public void setChosenHardwareId(@Nullable String chosenHardwareId) {
      this.chosenHardwareId = chosenHardwareId;
   }

   @Nullable
   public Date getExpirationDate() {
      return this.expirationDate;
   }

   /**
    * Storing a copy keeps later changes to the caller's Date from altering this state.
    */
   public void setExpirationDate(@Nullable Date expirationDate) {
      this.expirationDate = DateUtils.copyDate(expirationDate);
   }

   @Nullable
   public Date getLastSuccessfulCheckDate() {
      return this.lastSuccessfulCheckDate;
   }

   public void setLastSuccessfulCheckDate(@Nullable Date lastSuccessfulCheckDate) {
      this.lastSuccessfulCheckDate = DateUtils.copyDate(lastSuccessfulCheckDate);
   }

   @Nullable
   public Date getLastCheckDate() {
      return this.lastCheckDate;
   }

   public void setLastCheckDate(@Nullable Date lastCheckDate) {
      this.lastCheckDate = DateUtils.copyDate(lastCheckDate);
   }

   @Nullable
   public Date getNextCheckDate() {
      return this.nextCheckDate;
   }

   public void setNextCheckDate(@Nullable Date nextCheckDate) {
      this.nextCheckDate = DateUtils.copyDate(nextCheckDate);
   }

   @Override
   public String toString() {
      // Each %<tT reuses the preceding argument, so every date prints as date plus time, and a
      // null date prints as "null".
      return String.format("OnlineLicensingState[hwId: %s, success: %tF %<tT, check: %tF %<tT, next: %tF %<tT]", this.chosenHardwareId, this.lastSuccessfulCheckDate, this.lastCheckDate, this.nextCheckDate);
   }
}
