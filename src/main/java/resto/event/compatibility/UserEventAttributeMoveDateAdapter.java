/*
 * Converts stored UserEvent XML between two layouts. Upgrade moves each attribute's "date"
 * property under that attribute's "id" property, and downgrade moves it back onto the attribute
 * itself. Both directions walk the entity's "attributes" collection, copy the date value to the
 * new place, and then delete the property at the old place.
 */
package resto.event.compatibility;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class UserEventAttributeMoveDateAdapter implements ModelChangeAdapter {
	private static final Set<String> CLASSNAMES = Collections.unmodifiableSet(Sets.newHashSet(
			"UserEvent"));

	@NotNull
	@Override
	public Set<String> getDowngradeableClasses() {
		return CLASSNAMES;
	}

	@NotNull
	@Override
	public Set<String> getUpgradeableClasses() {
		return CLASSNAMES;
	}

	@Override
	public boolean upgrade(@NotNull XMLValue entity) {
		// Attributes with no top-level date are skipped. An entity that has already been upgraded
		// therefore passes through a second upgrade unchanged.
		for (final XMLValue attrVal: entity.getProperty("attributes").getCollectionValue()) {
			final XMLValue dateProperty = attrVal.tryGetProperty("date");
			if (dateProperty == null) {
				continue;
			}
			attrVal.getProperty("id").createProperty("date").setDateValue(dateProperty.getDateValue());
			dateProperty.deleteFromParent();
		}
		return true;
	}

	@Override
	public boolean downgrade(@NotNull XMLValue entity) {
		for (final XMLValue attrVal: entity.getProperty("attributes").getCollectionValue()) {
			// getOrCreateProperty means an attribute with no nested date still gets a top-level
			// date, written from the freshly created property, which is then deleted again.
			final XMLValue dateProperty = attrVal.getProperty("id").getOrCreateProperty("date");
			attrVal.createProperty("date").setDateValue(dateProperty.getDateValue());
			dateProperty.deleteFromParent();
		}
		return true;
	}

	@NotNull
	@Override
	public String getChangeId() {
		return "UserEventAttributeMoveDateAdapter";
	}
}
