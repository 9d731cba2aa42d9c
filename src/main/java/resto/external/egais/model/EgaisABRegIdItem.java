/*
 * Exposes the ARegId and BRegId values of an item; either may be null.
 */
package resto.external.egais.model;

import org.jetbrains.annotations.Nullable;

public interface EgaisABRegIdItem {

	@Nullable
	String getARegId();

	@Nullable
	String getBRegId();
}
