/*
 * Describes a group of event types: an optional parent group, the event types it contains and the
 * attributes common to its events. getCopy rebuilds the group against maps of already-localized
 * attribute and type copies. The copied group therefore points only at those copies and omits
 * anything the maps lack, and parents are shared through the groupsCopy map.
 */
package resto.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.validator.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Концептуальные группы событий
 */
@DataClass
public class EventGroupMetadata extends EventMetadata {
	
	/**
	 * Null means the group has no parent, and getCopy then leaves the copy's parent null.
	 */
	private EventGroupMetadata parent;
	
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<EventTypeMetadata> eventTypes = new ArrayList<>();
	
	@NotNull
	@org.jetbrains.annotations.NotNull
	private List<EventAttributeMetadata> commonAttributes = new ArrayList<>();
	
	@ConstructorWithoutArgs(publicInSharp = true)
	public EventGroupMetadata() {}

	public EventGroupMetadata getParent() {
		return parent;
	}

	public void setParent(EventGroupMetadata parent) {
		this.parent = parent;
	}

	@org.jetbrains.annotations.NotNull
	public List<EventTypeMetadata> getEventTypes() {
		return eventTypes;
	}

	public void setEventTypes(@org.jetbrains.annotations.NotNull List<EventTypeMetadata> eventTypes) {
		this.eventTypes = eventTypes;
	}

	@org.jetbrains.annotations.NotNull
	public List<EventAttributeMetadata> getCommonAttributes() {
		return commonAttributes;
	}

	public void setCommonAttributes(@org.jetbrains.annotations.NotNull List<EventAttributeMetadata> commonAttributes) {
		this.commonAttributes = commonAttributes;
	}

	EventGroupMetadata getCopy(	final Map<String, EventAttributeMetadata> attrsCopy, 
								final Map<String, EventTypeMetadata> typesCopy,
								final Map<String, EventGroupMetadata> groupsCopy) {
		final EventGroupMetadata result = new EventGroupMetadata();
		result.setId(getId());
		result.setName(getName());
		
		// The parent is copied at most once per groupsCopy map. The first child that needs it
		// stores the copy under the parent's id, and every later child with the same parent links
		// to that stored copy.
		if (parent != null) {
			if (!groupsCopy.containsKey(parent.getId())) {
				EventGroupMetadata parentCopy = parent.getCopy(attrsCopy, typesCopy, groupsCopy);
				groupsCopy.put(parentCopy.getId(), parentCopy);
			}
			result.setParent(groupsCopy.get(parent.getId()));
		}
		
		// Items whose ids are missing from the maps are dropped, and the original list order is
		// kept.
		result.setCommonAttributes(EventsMetadata.getFilteredByIds(commonAttributes, attrsCopy));
		result.setEventTypes(EventsMetadata.getFilteredByIds(eventTypes, typesCopy));
		
		return result;
	}
	
}
