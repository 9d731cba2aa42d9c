/*
 * Keeps VAT values integral for peers that accept only whole numbers. It does this in two ways. As
 * a model adapter for Product and ProductGroup XML, downgrade rewrites the "nds" property as an
 * int and fails on a fractional value, while upgrade changes nothing. As a data processor,
 * isReplicatable rejects any product tree entity whose VAT percent has a fractional part, with a
 * displayable error, before the base check runs.
 */
package resto.back.store.compatibility;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.store.ProductTreeEntity;
import resto.brand.out.BrandInfo;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.ProductHelper;

public class NDSAdapter extends AbstractDataProcessor<ProductTreeEntity> implements ModelChangeAdapter {
    /**
     * An immutable set that the upgrade and downgrade class lists both return.
     */
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of("Product", "ProductGroup");

    public NDSAdapter() {
        super(ProductTreeEntity.class);
    }

    @NotNull
    public Set<String> getDowngradeableClasses() {
        return NDSAdapter.APPLICABLE_CLASSES;
    }

    @NotNull
    public Set<String> getUpgradeableClasses() {
        return NDSAdapter.APPLICABLE_CLASSES;
    }

    /**
     * Incoming data needs no conversion, so the method always reports no change.
     */
    public boolean upgrade(@NotNull XMLValue jurPerson) {
        return false;
    }

    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue ndsProperty = entity.getProperty("nds");
        String stringValue = ndsProperty.getStringValue();
        // A missing value leaves the XML as is and reports no change.
        if (stringValue == null) {
            return false;
        }
        BigDecimal vat = ndsProperty.getBigDecimalValue();
        // РМС поддерживает только целые значения НДС: целое значение записываем как int, дробное приводит к ошибке.
        if (vat != null) {
            try {
                // intValueExact accepts 18.00 as 18 but throws for 18.5. The failure is wrapped
                // with the class name, id and full XML.
                ndsProperty.setIntValue(vat.intValueExact());
            } catch (ArithmeticException e) {
                throw new RuntimeException(String.format("VAT value (%s) of %s[%s] has fractional part, " +
                                "but RMS supports only integers. RMS should be upgraded. XML:\n%s",
                        vat, entity.getConcreteClassName("ProductTreeEntity"), entity.getId(), entity), e);
            }
        }
        // Reports a change only when the stored text differs after rewriting, comparing with the
        // text read before.
        return !stringValue.equals(ndsProperty.getStringValue());
    }

    public boolean isReplicatable(@NotNull ProductTreeEntity product) {
        final BigDecimal vat = ProductHelper.getVatPercent(product);
        // Нельзя реплицировать продукты с дробным НДС.
        final boolean integralVat = BigDecimal.valueOf(vat.intValue()).compareTo(vat) == 0;
        if (!integralVat) {
            // This throws rather than returning false, so replication stops with a message naming
            // the product, its number, its tax category (or "null") and the VAT.
            throw DisplayableException.message(RestoServerErrors.Replication_cant_send_fractional_VAT_title, BrandInfo.SERVER_INSTANCE, vat)
                    .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_fractional_VAT_text, product.getName(),
                            product.getNum(),
                            product.getTaxCategory() == null ? "null" :
                                    product.getTaxCategory().getName(), vat, BrandInfo.SERVER_INSTANCE))
                    .cause(null);
        }
        // Integral VAT alone does not decide the result; the base processor's rules still apply.
        return super.isReplicatable(product);
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "NDSAdapter";
    }
}
