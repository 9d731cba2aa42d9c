/*
 * Describes one event type: a severity and two lists of attributes, mandatory and optional.
 * getCopy builds a copy whose attribute lists hold the entries of a given id-keyed map instead of
 * the originals. This is how EventsMetadata attaches localized attribute copies to each type.
 */
package resto.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Тип события
 */
@DataClass
public class EventTypeMetadata extends EventMetadata {

	/**
	 * Defaults to 0. EventsMetadata keeps a type under a severity filter only when this value is
	 * at least the filter's value.
	 */
	private int severity = 0;
	
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<EventAttributeMetadata> mandatoryAttributes = new ArrayList<>();
	
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<EventAttributeMetadata> optionalAttributes = new ArrayList<>();
	
	@ConstructorWithoutArgs(publicInSharp = true)
	public EventTypeMetadata() {}

	public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    @org.jetbrains.annotations.NotNull
	public List<EventAttributeMetadata> getOptionalAttributes() {
		return optionalAttributes;
	}

	public void setOptionalAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> optionalAttributes) {
		this.optionalAttributes = optionalAttributes;
	}

	@org.jetbrains.annotations.NotNull
	public List<EventAttributeMetadata> getMandatoryAttributes() {
		return mandatoryAttributes;
	}

	public void setMandatoryAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> mandatoryAttributes) {
		this.mandatoryAttributes = mandatoryAttributes;
	}

	/**
	 * Attributes whose ids are absent from attributesSource vanish from the copy. For example, a
	 * type with mandatory attributes a and b, given a map that holds only a, gets a copy whose
	 * mandatory list holds just a's copy. The original lists are not changed.
	 */
	EventTypeMetadata getCopy(@org.jetbrains.annotations.NotNull final Map<String, EventAttributeMetadata> attributesSource) {
		final EventTypeMetadata result = new EventTypeMetadata();
		result.setId(getId());
		result.setName(getName());
		result.setSeverity(getSeverity());
		result.setMandatoryAttributes(EventsMetadata.getFilteredByIds(mandatoryAttributes, attributesSource));
		result.setOptionalAttributes(EventsMetadata.getFilteredByIds(optionalAttributes, attributesSource));
		return result;
	}
	
}
