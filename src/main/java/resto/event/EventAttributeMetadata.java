/*
 * Describes one event attribute: its inherited id and name, plus a type, a format, a summary type
 * and format, an optional flag and a value type. It can also make a detached copy of itself.
 * EventsMetadata copies each attribute before giving it a localized name, so the shared instance
 * loaded at startup keeps the name it was configured with.
 */
package resto.event;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class EventAttributeMetadata extends EventMetadata {
	
    @DataClass
    public enum EventValueType {
    	COMMON, CURRENCY
    }

    private String type;
	
    private String format;

    private String summaryType;
    
    private String summaryFormat;

	/**
	 * An attribute is optional and COMMON until a setter changes it, and getCopy carries both
	 * values over.
	 */
	private boolean optional = true;
	
	private EventValueType valueType = EventValueType.COMMON;

	@ConstructorWithoutArgs(publicInSharp = true)
	public EventAttributeMetadata() {
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSummaryType() {
        return summaryType;
    }
    
    public void setSummaryType(String summaryType) {
        this.summaryType = summaryType;
    }

    public String getSummaryFormat() {
        return summaryFormat;
    }
    
    public void setSummaryFormat(String summaryFormat) {
        this.summaryFormat = summaryFormat;
    }

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(final boolean optional) {
		this.optional = optional;
	}

	public EventValueType getValueType() {
		return valueType;
	}

	public void setValueType(final EventValueType valueType) {
		this.valueType = valueType;
	}

	/**
	 * Copies every field, including the inherited id and name, into a new instance. Since all the
	 * copied values are Strings, a boolean and an enum, renaming the copy leaves this instance
	 * untouched.
	 */
	EventAttributeMetadata getCopy() {
		final EventAttributeMetadata result = new EventAttributeMetadata();
		result.setId(getId());
		result.setName(getName());
		result.setType(type);
		result.setOptional(optional);
        result.setFormat(format);
        result.setSummaryFormat(summaryFormat);
        result.setSummaryType(summaryType);
		result.setValueType(valueType);
		return result;
	}

}
