/*
 * Wraps a resource id and resolves it to localized text on demand. The class is marked deprecated.
 * Equality, hashing and ordering use the id alone, so two instances with the same id behave as one
 * in sets, maps and sorted collections.
 */
package resto.localization;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
@Deprecated
public class LocalizedMessage implements Comparable<LocalizedMessage>, Serializable, Validatable
{
    /**
     * The no-argument constructor leaves this null. In that state equals, hashCode and compareTo
     * throw NullPointerException, getResId throws IllegalStateException, and validate fails.
     */
    @NotNull
    private final String resId;

    protected LocalizedMessage()
    {
        this.resId = null;
    }

    public LocalizedMessage(@NotNull String resId)
    {
        if (resId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "resId", "resto/localization/LocalizedMessage", "<init>"));
        } else {
            this.resId = resId;
        }
    }

    public String getMessage()
    {
        return LocalizationUtil.getMessage(resId);
    }

    public String getMessage(Object... args)
    {
        return LocalizationUtil.getMessage(resId, args);
    }

    @NotNull
    public String getResId()
    {
        final String resId = this.resId;
        if (resId == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/localization/LocalizedMessage", "getResId"));
        } else {
            return resId;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof LocalizedMessage))
            return false;

        LocalizedMessage that = (LocalizedMessage) o;
        // The instanceof test also admits subclasses, so a subclass instance with the same id is
        // equal to this one.
        return this.resId.equals(that.resId);
    }

    @Override
    public int hashCode()
    {
        return this.resId.hashCode();
    }

    @Override
    public String toString()
    {
        // The service is looked up on every call and queried through tryGetMessage, unlike
        // getMessage, which resolves through LocalizationUtil.
        MessageSourceAdapter messageSource = RestoServiceLocator.get(MessageSourceAdapter.class);
        String message = messageSource.tryGetMessage(resId);
        // String.valueOf turns a null message into the text "null" instead of returning null.
        return String.valueOf(message);
    }

    @Override
    public int compareTo(@NotNull LocalizedMessage that)
    {
        if (that == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "that", "resto/localization/LocalizedMessage", "compareTo"));
        } else {
            return this.resId.compareTo(that.resId);
        }
    }

	@Override
	public void validate(@NotNull ValidationInfo info) {
		if (info == null) {
			throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "info", "resto/localization/LocalizedMessage", "validate"));
		} else {
			// Validate.notEmpty throws NullPointerException for a null id and
			// IllegalArgumentException for an empty one.
			Validate.notEmpty(this.resId);
		}
	}
}
