/*
 * Lists the outcomes of an online licensing request, each with a numeric code, a problem severity
 * and a flag marking it as temporary. Codes received from the service are mapped back to these
 * constants through getByCode.
 */
package resto.licensing.online;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;
import resto.watchdog.ProblemSeverity;

@DataClass
public enum OnlineLicensingStatus implements LocalizableName {
   OK(200, ProblemSeverity.NORMAL, false, "Получен лицензионный ключ."),
   UNKNOWN(480, ProblemSeverity.ERROR, false, "При получении лицензии произошла ошибка."),
   CRMID_HWID_NOT_MATCH(481, ProblemSeverity.ERROR, false, "Вы уже устанавливали систему на другом компьютере. Отмените привязку в личном кабинете и попробуйте снова."),
   INCORRECT_REQUEST_TOKEN(482, ProblemSeverity.ERROR, false, "Вы уже использовали лицензию для этого CRMID на другом компьютере."),
   CLIENT_MISSING(483, ProblemSeverity.ERROR, false, "Клиент не зарегистрирован."),
   LICENSE_MISSING(484, ProblemSeverity.ERROR, false, "Нет действующих лицензий."),
   /**
    * Only this and CANNOT_CONNECT are marked temporary, and CANNOT_CONNECT is the only constant
    * with WARNING severity.
    */
   INTERNAL_ERROR(500, ProblemSeverity.ERROR, true, "При получении лицензии произошла неизвестная ошибка. Сообщите о проблеме в поддержку Dinerix."),
   CANNOT_CONNECT(580, ProblemSeverity.WARNING, true, "Не удалось подключиться к серверу лицензий.");

   private int code;
   private ProblemSeverity problemSeverity;
   private boolean temporary;

   private OnlineLicensingStatus(int code, ProblemSeverity problemSeverity, boolean temporary, String name) {
      this.code = code;
      this.problemSeverity = problemSeverity;
      this.temporary = temporary;
   }

   /**
    * Scans the values in declaration order and returns the first one with the same code; every
    * code is distinct, so at most one matches. Any unlisted code, such as 404, yields UNKNOWN,
    * which cannot be told apart from a real 480.
    */
   public static OnlineLicensingStatus getByCode(int code) {
      OnlineLicensingStatus[] statuses = values();
      int count = statuses.length;

      for(int i = 0; i < count; ++i) {
         OnlineLicensingStatus status = statuses[i];
         if (status.code == code) {
            return status;
         }
      }

      return UNKNOWN;
   }

   public int getCode() {
      return this.code;
   }

   public ProblemSeverity getProblemSeverity() {
      return this.problemSeverity;
   }

   public boolean isTemporary() {
      return this.temporary;
   }
}
