/*
 * Carries a service call's outcome between server and client as XML. On the server, wrapResult or
 * wrapError builds an instance, and writeTo emits each field as a child element. On the client,
 * the converter from getConverter reads those elements back, and getResult either returns the
 * value or throws. The return value is written and read through the raw class of the method's
 * return type; that class is held in a transient field that writeTo never sends, so each side has
 * to supply it. An Iterator value is streamed item by item and read back as an iterator over a
 * list.
 */
package resto.rpc;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;
import resto.RestoRemoteException;
import resto.back.cache.EntitiesUpdate;
import resto.db.CompoundConverter;
import resto.db.EntitiesCutoffStrategies;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.licensing.LicenseInfoResult;
import resto.watchdog.CheckResult;

/**
 * Результат вызова метода сервиса, передаваемый клиенту: статус, возвращенное значение или
 * описание ошибки, а также сайд-эффекты вызова. Пишется в XML элементами с именами полей.
 */
public class ServiceResult {

    /**
     * Defaults to SUCCESS, which is kept by wrapResult and by a read response that has no
     * resultStatus element.
     */
    @NotNull
    private ServiceResultStatus resultStatus = ServiceResultStatus.SUCCESS;
    @Nullable
    private String errorString;
    @Nullable
    private String errorCode;
    @Nullable
    private String stackTrace;
    /**
     * If this is an Iterator, writeTo consumes it, so a second writeTo would emit an empty
     * returnValue element.
     */
    @Nullable
    private Object returnValue;
    @Nullable
    private EntitiesUpdate entitiesUpdate;
    @Nullable
    private LicenseInfoResult licenseInfo;
    /**
     * Kept as a raw Collection, so no element type is declared when it is written or read.
     */
    @Nullable
    private Collection<CheckResult> watchDogCheckResults;
    /** Класс возвращаемого значения метода: по нему значение пишется и читается. */
    @NotNull
    private transient Class<?> returnClass = Object.class;

    /**
     * Used by the factories and by the converter, which fill in the fields directly.
     */
    private ServiceResult() {
    }

    /**
     * Leaves errorCode null and returnClass as Object; the factories adjust them afterwards where
     * needed.
     */
    public ServiceResult(@Nullable String errorString, @Nullable String stackTrace, @NotNull ServiceResultStatus resultStatus) {
        this.errorString = errorString;
        this.stackTrace = stackTrace;
        this.resultStatus = resultStatus;
    }

    /**
     * Успешный результат метода с возвращаемым типом {@code resultType}.
     */
    @NotNull
    public static ServiceResult wrapResult(@NotNull Type resultType, @Nullable Object result,
                                           @NotNull ServiceResultSideEffectsInfo sideEffects) {
        final ServiceResult serviceResult = new ServiceResult();
        // TypeToken reduces a generic type to its raw class; for example, List of String becomes
        // List.
        serviceResult.returnClass = TypeToken.of(resultType).getRawType();
        serviceResult.returnValue = result;
        // Only the three side-effect parts are copied; the error fields stay null.
        serviceResult.entitiesUpdate = sideEffects.getEntitiesUpdate();
        serviceResult.licenseInfo = sideEffects.getLicenseInfo();
        serviceResult.watchDogCheckResults = sideEffects.getWatchDogCheckResults();
        return serviceResult;
    }

    /**
     * Ошибка вызова метода: отображаемая ({@link DisplayableException}; предупреждение —
     * {@link ServiceResultStatus#RECOVERABLE_WARNING}) или системная.
     */
    @NotNull
    public static ServiceResult wrapError(@NotNull Method method, @NotNull Throwable e) {
        final ServiceResult serviceResult;
        // A DisplayableException keeps its description and warning flag, whereas any other
        // throwable becomes a system error with its message.
        if (e instanceof DisplayableException) {
            final DisplayableException de = (DisplayableException) e;
            serviceResult = new ServiceResult(de.getDescription(), ExceptionUtils.getStackTrace(e),
                    de.isWarning() ? ServiceResultStatus.RECOVERABLE_WARNING : ServiceResultStatus.DISPLAYABLE_ERROR);
        } else {
            // Falls back to toString when the message is null; for example, a NullPointerException
            // without a message yields its class name.
            serviceResult = new ServiceResult(e.getMessage() != null ? e.getMessage() : e.toString(),
                    ExceptionUtils.getStackTrace(e), ServiceResultStatus.SYSTEM_ERROR);
        }
        // An error code is carried only for RestoException and its subclasses; for all others it
        // stays null.
        serviceResult.errorCode = e instanceof RestoException ? ((RestoException) e).getErrorCode() : null;
        // Uses the method's raw return type, which is the same class wrapResult would derive for
        // that method, even though returnValue stays null.
        serviceResult.returnClass = method.getReturnType();
        return serviceResult;
    }

    /**
     * Системная ошибка с сообщением и без стека.
     */
    @NotNull
    public static ServiceResult errorMessage(@NotNull String error) {
        // No error code and no stack trace; returnClass stays Object.
        return new ServiceResult(error, null, ServiceResultStatus.SYSTEM_ERROR);
    }

    /**
     * Конвертер для чтения результата метода с возвращаемым типом {@code resultType} из ответа сервера.
     */
    @NotNull
    public static CompoundConverter<ServiceResult> getConverter(@NotNull Type resultType) {
        // The expected return class is fixed when the converter is created, because the XML does
        // not name it.
        return new Converter(TypeToken.of(resultType).getRawType());
    }

    public boolean isSuccess() {
        return resultStatus == ServiceResultStatus.SUCCESS;
    }

    @NotNull
    public ServiceResultStatus getResultStatus() {
        return resultStatus;
    }

    @Nullable
    public String getErrorString() {
        return errorString;
    }

    @Nullable
    public String getStackTrace() {
        return stackTrace;
    }

    @Nullable
    public EntitiesUpdate getEntitiesUpdate() {
        return entitiesUpdate;
    }

    /**
     * Возвращенное методом значение; при ошибке бросает исключение с ее описанием
     * ({@link DisplayableException} для отображаемых ошибок).
     *
     * @param serviceUrl адрес вызванного сервиса, для описания ошибки
     */
    @Nullable
    public Object getResult(@NotNull String serviceUrl) {
        // On success the stored value is returned as it is, including null; no exception is
        // thrown.
        if (isSuccess()) {
            return returnValue;
        }
        // Built for every failure: either thrown directly or used as the cause of a displayable
        // exception.
        final RestoRemoteException remoteException = new RestoRemoteException(errorCode, errorString, stackTrace, serviceUrl);
        // System errors reach the caller as the remote exception itself.
        if (resultStatus == ServiceResultStatus.SYSTEM_ERROR) {
            throw remoteException;
        }
        final boolean warning = resultStatus == ServiceResultStatus.RECOVERABLE_WARNING;
        // String.valueOf turns a null error string into the text null rather than passing null on.
        final String description = String.valueOf(errorString);
        // The same description is given twice, and the warning flag is passed both to the error
        // group and to the exception, so a RECOVERABLE_WARNING status becomes a warning and
        // DISPLAYABLE_ERROR does not.
        throw new DisplayableException(Err.class, remoteException, ErrorGroup.of(warning), errorCode, null, warning,
                description, description);
    }

    /**
     * Пишет поля результата дочерними элементами текущего элемента.
     */
    public void writeTo(@NotNull XMLStreamWriter writer) {
        // One entity cache is shared by all the fields written below in this call.
        final InternalEntitiesCache cache = new InternalEntitiesCache();
        final EntitiesCutoffStrategies.Strategy strategy = ServiceMethodCaller.ENTITY_SERIALIZATION_STRATEGY;
        final XMLConverter converter = XMLConverter.INSTANCE;
        // Each field becomes a child element named after it; the converter below matches these
        // names in any order.
        converter.writeWithTag(ServiceResultStatus.class, writer, resultStatus, "resultStatus", cache, strategy);
        converter.writeWithTag(String.class, writer, errorString, "errorString", cache, strategy);
        converter.writeWithTag(String.class, writer, errorCode, "errorCode", cache, strategy);
        converter.writeWithTag(String.class, writer, stackTrace, "stackTrace", cache, strategy);
        // An Iterator value is streamed by its runtime type, regardless of returnClass.
        if (returnValue instanceof Iterator) {
            writeIterator(writer, (Iterator<?>) returnValue, cache, strategy);
        } else {
            converter.writeWithTag(returnClass, writer, returnValue, "returnValue", cache, strategy);
        }
        converter.writeWithTag(EntitiesUpdate.class, writer, entitiesUpdate, "entitiesUpdate", cache, strategy);
        converter.writeWithTag(LicenseInfoResult.class, writer, licenseInfo, "licenseInfo", cache, strategy);
        converter.writeWithTag(Collection.class, writer, watchDogCheckResults, "watchDogCheckResults", cache, strategy);
    }

    /**
     * Ленивый результат (итератор, читающий БД) пишется элементами списка по мере чтения.
     */
    private static void writeIterator(@NotNull XMLStreamWriter writer, @NotNull Iterator<?> iterator,
                                      @NotNull InternalEntitiesCache cache, @NotNull EntitiesCutoffStrategies.Strategy strategy) {
        try {
            // The wrapper element is written here by hand, because writeWithTag is not used for
            // the iterator as a whole.
            writer.writeStartElement("returnValue");
            while (iterator.hasNext()) {
                // Each item becomes a child element named i. For example, two items give
                // returnValue containing two i elements.
                XMLConverter.INSTANCE.writeWithTag(Object.class, writer, iterator.next(), "i", cache, strategy);
            }
            writer.writeEndElement();
        } catch (XMLStreamException e) {
            throw RestoException.rethrow(e);
        }
    }

    @Override
    public String toString() {
        // A success shows no details; a failure shows its status and error string.
        return isSuccess() ? "ServiceResult{SUCCESS}" : String.format("ServiceResult{%s: %s}", resultStatus, errorString);
    }

    /**
     * Читает элемент, записанный {@link #writeTo}; возвращаемое значение читается как значение
     * класса, возвращаемого методом.
     */
    private static final class Converter extends CompoundConverter<ServiceResult> {

        /**
         * Raw return class the caller expects; the response itself does not carry it.
         */
        @NotNull
        private final Class<?> returnClass;

        private Converter(@NotNull Class<?> returnClass) {
            super(ServiceResult.class);
            this.returnClass = returnClass;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ServiceResult read(@NotNull XMLStreamReader reader, @NotNull Map<Guid, Object> entities,
                                  @Nullable UpdatableConversionContext context,
                                  @NotNull EntitiesCutoffStrategies.Strategy strategy) {
            final XMLConverter converter = XMLConverter.INSTANCE;
            final ServiceResult result = new ServiceResult();
            // Set before reading so that the returnValue case below, and any later writeTo, use
            // the same class.
            result.returnClass = returnClass;
            try {
                // Positions the cursor on the result's own element before iterating its children,
                // in the same way ServiceParamsReader.read does.
                while (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                    reader.next();
                }
                while (ServiceParamsReader.nextChild(reader)) {
                    switch (reader.getLocalName()) {
                        case "resultStatus":
                            result.resultStatus = converter.read(ServiceResultStatus.class, reader, entities, context);
                            break;
                        case "errorString":
                            result.errorString = converter.read(String.class, reader, entities, context);
                            break;
                        case "errorCode":
                            result.errorCode = converter.read(String.class, reader, entities, context);
                            break;
                        case "stackTrace":
                            result.stackTrace = converter.read(String.class, reader, entities, context);
                            break;
                        case "returnValue":
                            // Iterator-typed results were streamed as a list of items, so the list
                            // is read back and its iterator returned.
                            result.returnValue = Iterator.class.isAssignableFrom(returnClass)
                                    ? converter.read(List.class, reader, entities, context).iterator()
                                    : converter.read(returnClass, reader, entities, context);
                            break;
                        case "entitiesUpdate":
                            result.entitiesUpdate = converter.read(EntitiesUpdate.class, reader, entities, context);
                            break;
                        case "licenseInfo":
                            result.licenseInfo = converter.read(LicenseInfoResult.class, reader, entities, context);
                            break;
                        case "watchDogCheckResults":
                            result.watchDogCheckResults = converter.read(Collection.class, reader, entities, context);
                            break;
                        default:
                            // Unknown elements are skipped with their subtree, so a response
                            // carrying extra fields can still be read.
                            ServiceParamsReader.skipElement(reader);
                            break;
                    }
                }
            } catch (XMLStreamException e) {
                // On a stream error, fields already read are discarded, and the failure is wrapped
                // with a generic message.
                throw RestoException.wrap(e).format("Cannot read service result");
            }
            // Fields missing from the response keep their defaults: SUCCESS status, and null for
            // the other fields.
            return result;
        }
    }
}
