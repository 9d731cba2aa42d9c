/*
 * On downgrade only, turns the eventSettings child of a DeliverySmsSendingSettings entity, a map
 * keyed by event-type names, into a statusSettings map keyed by delivery status names and a
 * sumChangeSettings element. Both are read before eventSettings is removed, so an unknown or empty
 * key, which throws IllegalArgumentException, leaves the entity unchanged. The two new elements
 * are then added to the entity.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.front.delivery.DeliverySmsSendingEventType;
import resto.front.delivery.DeliveryStatus;

public class DeliverySmsSendingSettingsAdapter implements ModelChangeAdapter {
    private final static String DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME = "DeliverySmsSendingSettings";
    private final static String EVENT_SETTINGS_TAG_NAME = "eventSettings";
    private final static String STATUS_SETTINGS_TAG_NAME = "statusSettings";
    private final static String SUM_CHANGE_SETTINGS_TAG_NAME = "sumChangeSettings";

    /**
     * Built once per adapter instance and returned as is, so every caller shares this one set.
     */
    private final Set<String> downgradeableClasses = Sets.<String>newHashSet(DELIVERY_SMS_SENDING_SETTINGS_CLASS_NAME);

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return downgradeableClasses;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    public boolean upgrade(@NotNull final XMLValue entity) {
        return false;
    }

    @Override
    public boolean downgrade(@NotNull final XMLValue entity) {
        // Picks the first child named eventSettings, compared without case; an entity without one
        // is left as it is and reports false.
        XMLValue eventSettings = null;
        for(final XMLValue node : entity.getCollectionValue()) {
            if(EVENT_SETTINGS_TAG_NAME.equalsIgnoreCase(node.getElementName())) {
                eventSettings = node;
                break;
            }
        }
        if (eventSettings == null) {
            return false;
        }
        
        final Map<XMLValue, XMLValue> statusSettings = getStatusSettingsFromEventSettings(eventSettings);
        final XMLValue sumChangeSettings = getSumChangeSettingsFromEventSettings(eventSettings);
        
        // Пересоздаем xml дерево
        eventSettings.deleteFromParent();
        
        // The new statusSettings element is added first and sumChangeSettings second;
        // sumChangeSettings is added even when it was made null.
        final XMLValue statusSettingsTag = XMLEntity.newEmptyValue(STATUS_SETTINGS_TAG_NAME);
        statusSettingsTag.setMapValue(statusSettings);
        entity.getElement().add(statusSettingsTag.getElement());
        
        entity.getElement().add(sumChangeSettings.getElement());
        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DeliverySmsSendingSettingsAdapter";
    }

    /**
     * Event types tied to a delivery status map to that status name, for example
     * ON_DELIVERY_STATUS_SET_ON_WAY to ON_WAY. The two cooking events and ON_DELIVERY_SUM_CHANGED
     * map to null and are dropped here.
     */
    private static Map<XMLValue, XMLValue> getStatusSettingsFromEventSettings(XMLValue eventSettings) {
        final Map<String, String> statusConvertMap = new HashMap<String, String>();
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_ITEMS_COOKING_STARTED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_ITEMS_COOKING_COMPLETED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_SUM_CHANGED.name(), null);
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_NEW.name(), DeliveryStatus.NEW.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_WAITING.name(), DeliveryStatus.WAITING.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_ON_WAY.name(), DeliveryStatus.ON_WAY.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CLOSED.name(), DeliveryStatus.CLOSED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_CANCELLED.name(), DeliveryStatus.CANCELLED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_DELIVERED.name(), DeliveryStatus.DELIVERED.name());
        statusConvertMap.put(DeliverySmsSendingEventType.ON_DELIVERY_STATUS_SET_UNCONFIRMED.name(), DeliveryStatus.UNCONFIRMED.name());
        
        final Map<XMLValue, XMLValue> result = new HashMap<XMLValue, XMLValue>();
        
        for (final Map.Entry<XMLValue, XMLValue> entry : eventSettings.getMapValue().entrySet()) {
            // Keys are upper-cased with Locale.ROOT, so a name such as on_delivery_status_set_new
            // still matches whatever the default locale is.
            final String currStatusKey = entry.getKey().getStringValue().toUpperCase(Locale.ROOT);
            if (statusConvertMap.containsKey(currStatusKey)) {
                final String newStatusKey = statusConvertMap.get(currStatusKey);
                if (StringUtils.isEmpty(newStatusKey)) {
                    continue;
                }
                // Each kept entry gets a new string key element named k holding the status name,
                // paired with the entry's value element.
                XMLValue newKey = XMLValue.newStringValue("k", newStatusKey);
                result.put(newKey, entry.getValue());
            } else {
                throw new IllegalArgumentException("Unknown DeliveryStatus: " + entry.getKey().getStringValue());
            }
        }
        
        return result;
    }

    private static XMLValue getSumChangeSettingsFromEventSettings(@NotNull final XMLValue eventSettings) {
        final XMLValue result = XMLValue.newEmptyValue(SUM_CHANGE_SETTINGS_TAG_NAME);
                
        // An eventSettings without children yields a null sumChangeSettings straight away.
        if(eventSettings.getCollectionValue().isEmpty() ) {
            result.makeNull();
            return result;
        }
        
        boolean deliverySumChangedEventExists = false;
        // Children are scanned in order as k and v elements: a k whose trimmed text matches
        // ON_DELIVERY_SUM_CHANGED sets the flag, and the first v after it is copied, then the scan
        // stops. For example, k=ON_DELIVERY_STATUS_SET_NEW, v, k=ON_DELIVERY_SUM_CHANGED, v copies
        // only the second v.
        for(final XMLValue node : eventSettings.getCollectionValue()) {
            if("k".equalsIgnoreCase(node.getElementName())) {
                final String nodeValue = getNodeValue(node);
                if(DeliverySmsSendingEventType.ON_DELIVERY_SUM_CHANGED.name().equalsIgnoreCase(nodeValue)) {
                    deliverySumChangedEventExists = true;
                    continue;
                }
            }
            if(!"v".equalsIgnoreCase(node.getElementName()) || !deliverySumChangedEventExists) {
                continue;
            }
            for(final XMLValue childNode : node.getCollectionValue()) {
                // Each copy keeps only the child's element name and string value.
                final XMLValue clonedChildNode = XMLValue.newStringValue(childNode.getElementName(), childNode.getStringValue());
                result.getElement().add(clonedChildNode.getElement()); 
            }
            break;
        }
        
        // When no k named the sum event, the result is marked null rather than left empty.
        if(!deliverySumChangedEventExists) {
            result.makeNull();
        }
        
        return result;
    }

    /**
     * Throws on null or empty text before trimming; text of only spaces passes the check and comes
     * back as an empty string.
     */
    private static String getNodeValue(final XMLValue node) {
        final String nodeValue = node.getStringValue();
        if (StringUtils.isEmpty(nodeValue)) {
            throw new IllegalArgumentException("Key can't be null or empty.");
        }
        return StringUtils.trim(nodeValue);
    }
}
