/*
 * Converts the CafeSetup prepay VAT setting between two XML forms during replication. Upgrade
 * replaces the numeric "prepayNds" rate with a "prepayTaxCategory" reference to the category that
 * ProductHelper.getOrCreateTaxCategory returns for that rate. Downgrade turns the reference back
 * into a rate, taking the VAT percent from the stored TaxCategory. Each direction acts only when
 * its source property exists, deletes that property after filling the target, and always returns
 * true.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.TaxCategory;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.ProductHelper;

/**
 * Поменяли настройку в CafeSetup, хранится ссылка на ставку НДС,
 * а не сама ставка НДС
 *
 */
public class CafeSetupPrepayNdsToTaxCategoryAdapter implements ModelChangeAdapter {

    /**
     * Only CafeSetup entities are handled, and this one set serves as both the upgradeable and the
     * downgradeable class list.
     */
    private static final Set<String> CLASSES = Sets.newHashSet("CafeSetup");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // Without "prepayNds" the entity is left as it is, and the call still reports success.
        XMLValue prepayNdsProperty = entity.tryGetProperty("prepayNds");
        if (prepayNdsProperty != null) {
            XMLValue prepayTaxCategory = entity.createProperty("prepayTaxCategory");
            BigDecimal prepayNds = prepayNdsProperty.getBigDecimalValue();
            // A null rate becomes an explicit null reference rather than a missing property.
            if (prepayNds == null) {
                prepayTaxCategory.makeNull();
            } else {
                TaxCategory taxCategory = ProductHelper.getOrCreateTaxCategory(prepayNds);
                // If no category comes back for the rate, the reference is nulled as well.
                if (taxCategory != null) {
                    prepayTaxCategory.setGuidValue(taxCategory.getId());
                } else {
                    prepayTaxCategory.makeNull();
                }
            }
            // The old property is removed only after the new one is filled, so one form of the
            // setting remains.
            prepayNdsProperty.deleteFromParent();
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue prepayTaxCategory = entity.tryGetProperty("prepayTaxCategory");
        if (prepayTaxCategory != null) {
            // If a "prepayNds" node already exists, it is reused rather than duplicated.
            XMLValue prepayNdsProperty = entity.getOrCreateProperty("prepayNds");
            Guid taxCategoryId = prepayTaxCategory.getGuidValue();
            // A null reference, or one whose category the entity manager cannot find, downgrades
            // to a rate of zero, never null. Example: a reference to a deleted category gives
            // prepayNds = 0.
            if (taxCategoryId != null) {
                EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
                TaxCategory taxCategory = entityManager.get(TaxCategory.class, taxCategoryId);
                if (taxCategory != null) {
                    prepayNdsProperty.setBigDecimalValue(taxCategory.getVatPercent());
                }
                else {
                    prepayNdsProperty.setBigDecimalValue(BigDecimal.ZERO);
                }
            } else {
                prepayNdsProperty.setBigDecimalValue(BigDecimal.ZERO);
            }
            prepayTaxCategory.deleteFromParent();
        }

        return true;
    }

    @Override
    @NotNull
    public String getChangeId() {
        return "CafeSetupPrepayNdsToTaxCategoryAdapter";
    }
}
