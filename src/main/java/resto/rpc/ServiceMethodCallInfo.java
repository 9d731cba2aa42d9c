package resto.rpc;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;

/**
 * Сведения о выполняющемся вызове метода сервиса.
 */
public interface ServiceMethodCallInfo {

    /** Время начала вызова. */
    Date getBeginDate();

    /** Имя класса (или путь) вызываемого сервиса. */
    String getServiceClass();

    /** Имя вызываемого метода. */
    String getServiceMethod();

    /** Логин или код пользователя, от имени которого идет вызов. */
    @Nullable
    String getUserLoginOrCode();

    /** HTTP-запрос вызова. */
    @Nullable
    HttpServletRequest getRequest();

    /** Идентификатор процесса БД, обслуживающего вызов. */
    @Nullable
    Integer getDbProcessId();

    /** Статистика времени вызова. */
    ServiceMethodCallStatistic getCallStatistic();
}
