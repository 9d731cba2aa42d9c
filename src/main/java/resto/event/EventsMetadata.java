/*
 * Loads the event catalogue from a Spring XML context once, at construction, and serves localized
 * copies of it. The constructor keeps each group, registers every type once by id in group order,
 * and collects the attributes of those types plus each group's common attributes. Each public
 * getter builds fresh copies, names them from message resources with brand placeholders replaced,
 * and drops any item left without a name. Types are built on the localized attributes and groups
 * on both, so a dropped attribute also leaves every type and group that listed it. Nothing
 * localized is cached between calls.
 */
package resto.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.util.StringUtils;

import resto.RestoException;
import resto.brand.out.BrandInfo;
import resto.localization.MessageSourceAdapter;

/**
 * Поможет получить доступные атрибуты событий, обратите внимание на то, что названия для аттрибутов выбираются из ресурсов локализации
 */
public class EventsMetadata {

	/**
	 * Message keys are a prefix plus the item id; for example, attribute id amount is looked up as
	 * EventAttribute_amount.
	 */
	final static String EVENT_GROUP_PREFIX = "EventGroup_";
	
	final static String EVENT_TYPE_PREFIX = "EventType_";
	
    final static String EVENT_ATTRIBUTE_PREFIX = "EventAttribute_";

	/**
	 * Keyed by type id in registration order, and holds the original shared instances.
	 */
	private final LinkedHashMap<String, EventTypeMetadata> eventTypes = Maps.newLinkedHashMap();
    
    /**
     * The same instance listed by several types or groups is stored only once.
     */
    private final LinkedHashSet<EventAttributeMetadata> eventAttributes = Sets.newLinkedHashSet();

    private final List<EventGroupMetadata> eventGroups = Lists.newArrayList();
    
    @NotNull
	private final MessageSourceAdapter messageSourceAdapter;

    public EventsMetadata(@NotNull MessageSourceAdapter messageSourceAdapter) {
		this.messageSourceAdapter = messageSourceAdapter;
		// The refresh flag is true, so the context is started here and its beans are available
		// below.
		final ClassPathXmlApplicationContext eventsMetadataContext = new ClassPathXmlApplicationContext(new String[] { "/spring/events.xml" }, true);
		
		final Map<String, EventGroupMetadata> groups = eventsMetadataContext.getBeansOfType(EventGroupMetadata.class);
		eventGroups.addAll(groups.values());
		
		// A type listed by two groups is registered under the first group only, and its attributes
		// are collected at that point. Common attributes are collected for every group.
		for (EventGroupMetadata group : eventGroups) {
			for (EventTypeMetadata type : group.getEventTypes()) {
				if (!eventTypes.containsKey(type.getId())) {
					eventTypes.put(type.getId(), type);
					eventAttributes.addAll(type.getMandatoryAttributes());
					eventAttributes.addAll(type.getOptionalAttributes());
				}
			}
			eventAttributes.addAll(group.getCommonAttributes());
		}
		final Map<String, EventTypeMetadata> types = eventsMetadataContext.getBeansOfType(EventTypeMetadata.class);
		
		// An EventTypeMetadata bean that no group listed makes construction fail with a
		// RestoException naming its id.
		for(EventTypeMetadata eventTypeMetadata : types.values()) {
			if (!eventTypes.containsValue(eventTypeMetadata)) {
				throw RestoException.format("Type does not belong to any group: %s", eventTypeMetadata.getId());
			}
		}
	}

	@NotNull
	private Map<String, EventAttributeMetadata> getLocalizedAttributes() {
		final Map<String, EventAttributeMetadata> result = Maps.newHashMap();
		for (EventAttributeMetadata attr : eventAttributes) {
			// Each attribute is copied before naming, so the shared originals keep their
			// configured names.
			setNameAndFilter(EVENT_ATTRIBUTE_PREFIX, attr.getCopy(), result);
		}
		return result;
	}

	@NotNull
	private Map<String, EventTypeMetadata> getLocalizedTypes() {
		final Map<String, EventAttributeMetadata> localizedAttributes = getLocalizedAttributes();
		return getLocalizedTypes(localizedAttributes);
	}

	/**
	 * Types are copied against the given map, so their attribute lists point at the same localized
	 * copies the caller holds.
	 */
	private Map<String, EventTypeMetadata> getLocalizedTypes(@NotNull final Map<String, EventAttributeMetadata> localizedAttributes) {
		final Map<String, EventTypeMetadata> result = Maps.newHashMap();
		for (EventTypeMetadata type : Lists.<EventTypeMetadata> newArrayList(eventTypes.values())) {
			setNameAndFilter(EVENT_TYPE_PREFIX, type.getCopy(localizedAttributes), result);
		}
		return result;
	}

	@NotNull
	private Map<String, EventGroupMetadata> getLocalizedGroups() {
		final Map<String, EventGroupMetadata> result = Maps.newHashMap();
		final Map<String, EventAttributeMetadata> localizedAttributes = getLocalizedAttributes();
		final Map<String, EventTypeMetadata> localizedTypes = getLocalizedTypes(localizedAttributes);
		for (EventGroupMetadata group : eventGroups) {
			// The result map doubles as groupsCopy, so a parent copied while handling a child is
			// already in the result when later children look it up.
			setNameAndFilter(EVENT_GROUP_PREFIX, group.getCopy(localizedAttributes, localizedTypes, result), result);
		}
		return result;
	}
	
	/**
	 * Looks up prefix plus id, replaces ${...} brand placeholders, and stores the name on the
	 * given copy. The copy is added to the map only when that name has non-whitespace text, so a
	 * blank message hides the item.
	 */
	private <T extends EventMetadata> void setNameAndFilter(@NotNull final String prefix,
																@NotNull final T metadata,
																@NotNull final Map<String, T> filteredMetadata) {
		final String localizedName = messageSourceAdapter.getMessage(prefix + metadata.getId());
		final String brandedName = StrSubstitutor.replace(localizedName, BrandInfo.REPLACEMENT_MAP, "${", "}");
		metadata.setName(brandedName);
		if (StringUtils.hasText(metadata.getName())) {
			filteredMetadata.put(metadata.getId(), metadata);
		}
	}
	
	@NotNull
	public Collection<EventTypeMetadata> getAvailableEventTypes() {
		return Collections.unmodifiableCollection(getLocalizedTypes().values());
	}
	
	@NotNull
	public Collection<String> getAvailableEventTypeIds() {
		return Collections.unmodifiableCollection(getLocalizedTypes().keySet());
	}

	/**
	 * Keeps ids whose type severity is at least severity.getValue(). If that value is 1, a type
	 * left at the default 0 is excluded. A null severity throws NullPointerException.
	 */
	@NotNull
	public Collection<String> getAvailableEventTypeIds(UserEventSeverity severity) {
		Set<String> result = getLocalizedTypes()
				.entrySet()
				.stream()
				.filter(type -> type.getValue().getSeverity() >= severity.getValue())
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());

		return Collections.unmodifiableCollection(result);
	}

	@NotNull
	public Collection<EventAttributeMetadata> getAvailableEventAttributes() {
		return Collections.unmodifiableCollection(getLocalizedAttributes().values());
	}

	@NotNull
	public Collection<EventGroupMetadata> getAvailableEventGroups() {
		return Collections.unmodifiableCollection(getLocalizedGroups().values());
	}

	@Override
	public String toString() {
		return "events: " + eventTypes + " attributes: " + eventAttributes;
	}

	/**
	 * Returns the shared, unlocalized instance registered at construction, or null for an unknown
	 * id. It is not a copy, so changes to its severity or lists show up in later localized
	 * results.
	 */
	public EventTypeMetadata getEventType(final String eventType) {
		return eventTypes.get(eventType);
	}

	/**
	 * Replaces each original item with the map entry of the same id, in original order, and skips
	 * ids the map lacks. A duplicate in the original yields a duplicate in the new mutable list.
	 */
	static <T extends EventMetadata> List<T> getFilteredByIds(Collection<T> original, final Map<String, T> copy) {
		final List<T> result = Lists.newLinkedList();
		for (T metadata : original) {
			if (copy.containsKey(metadata.getId())) {
				result.add(copy.get(metadata.getId()));
			}
		}
		return result;
	}

}
